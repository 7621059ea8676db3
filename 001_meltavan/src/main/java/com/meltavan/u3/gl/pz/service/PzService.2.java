package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.gl.pz.manager.PzManager;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class PzService implements U3GeneralLedge { 
	private PzManager PzManager;
	private String product_num;// 产品号

	public Map getZyByCodeOrHelpCode(Map params) {
		String cVoutype = params.get("Code") == null ? "" : params.get("Code").toString();
		return PzManager.getZyByCodeOrHelpCode(cVoutype);
	}

	public Map getKmById(Map params) {
		String cGUID = (params.get("cGUID") == null ? "" : params.get("cGUID").toString());
		String kmCode = params.get("kmCode").toString();
		String dVouDate = params.get("dVouDate").toString();
		String thisYearFlag = params.get("ftc") == null ? "false" : params.get("ftc").toString();
		List temp = new ArrayList();
		if (cGUID != null && cGUID.trim().length() > 0)
			temp = PzManager.getKmByGUID(cGUID);
		else if ("false".equals(thisYearFlag))
			temp = PzManager.getKmById(kmCode);
		else
			temp = PzManager.getSsKmById(kmCode);
		return doKmOper(temp, dVouDate, thisYearFlag);
	}

	private Map doKmOper(List temp, String dVouDate, String thisYearFlag) {
		Map result = new HashMap();
		result.put("msg", "");
		if (temp == null)
			result.put("msg", "无此科目");
		else {
			if (temp.size() == 0) {
				if ("true".equals(thisYearFlag)) {
					result.put("msg", "无此涉税科目");
				} else {
					result.put("msg", "无此科目");
				}
				return result;
			} else {
				if (temp.size() > 1) {
					Map pl = PzManager.getAccState("TX");
					if (pl == null || "".equals(MapUtils.getString(pl, "cGUID", ""))) {
						// 允许多个科目对应同一代码
					} else {
						result.put("msg", "该代码对应了多个科目,请先进行维护");
						return result;
					}
				}
				Map km = (Map) temp.get(0);
				int iLeaf = Integer.parseInt(km.get("iLeaf").toString());
				if (iLeaf != 1) {
					result.put("msg", "该科目不是明细科目，不能引用");
					return result;
				}
				int iStatus = Integer.parseInt(km.get("iStatus").toString());
				if (iStatus != 1) {
					result.put("msg", km.get("cName") + " 是禁用科目，不能引用");
					return result;
				}

				if (dVouDate == null)
					km.put("iCurRate", 1);
				else {
					if (km.get("cCurGUID") != null && km.get("cCurGUID").toString().length() > 0) {
						String cCurGUID = km.get("cCurGUID").toString();
						int iFix = -1;
						if (km.get("Cur_iFix") != null)
							iFix = Integer.parseInt(km.get("Cur_iFix").toString());
						Double iCurRate = PzManager.getDqhl(cCurGUID, iFix, dVouDate);
						if (iCurRate == null || iCurRate.equals("")) {
							result.put("msg", "该科目有外币核算,目前没有汇率,请先进行维护");
							return result;
						}
						km.put("iCurRate", iCurRate);
						String cCurName = "";
						Map curmap = PzManager.getCurMapByGUID(cCurGUID);
						if (curmap != null && curmap.get("cName") != null)
							cCurName = curmap.get("cName").toString().trim();
						km.put("cCurName", cCurName);
					}
				}
				List fzhs = PzManager.getFzhsByKmGUID((String) km.get("cGUID"));
				km.put("FZHS", fzhs);

				if (km.get("iBank") != null && "1".equals(km.get("iBank").toString())) {
					km.put("iBankR", 1);
				} else {
					km.put("iBankR", 0);
				}

				// 该科目是否包含了职员,包含时标记 iBank
				int staffFlag = 0;
				for (Object obj : fzhs) {
					if (((Map) obj).get("cAcctItemTypeName") != null
							&& "职员".equals(((Map) obj).get("cAcctItemTypeName"))) {
						staffFlag = 1;
					}
				}
				if (staffFlag == 1) {
					km.put("iBank", 1);
				}
				result.put("KM", km);
			}
		}
		return result;
	}

	public Map getOneFzhsItemByGUID(Map params) {
		String fzhsTableName = params.get("fzhsTableName").toString();
		String fzhsGUID = params.get("fzhsGUID").toString();
		return PzManager.getOneFzhsItemByGUID(fzhsTableName, fzhsGUID);
	}

	public Map getOneFzhsItemByCode(Map params) {
		String cGUID = params.get("cGUID").toString();
		String value = params.get("value") != null ? params.get("value").toString() : "";
		String SQLTableName = null;
		Map map = PzManager.getFzhsType(cGUID);
		if (map != null)
			SQLTableName = map.get("cSQLTableName").toString();
		return PzManager.getOneFzhsItemByCode(SQLTableName, value);
	}

	public Map getACFzhsItem(Map params) {
		String cGUID = params.get("cGUID").toString();
		String value = params.get("value").toString();
		String SQLTableName = null;
		String cRemark = null;
		Map map = PzManager.getFzhsType(cGUID);
		if (map != null) {
			SQLTableName = map.get("cSQLTableName").toString();
			cRemark = map.get("cRemark") == null ? null : map.get("cRemark").toString();
		}
		List list = PzManager.getACFzhsItem(SQLTableName, cRemark, value);
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACKmItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACKmItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACCustItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACCustItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACSupItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACSupItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACDeptItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACDeptItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACEmpItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACEmpItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACMateItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACMateItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map getACStorItem(Map params) {
		String value = params.get("value").toString();
		String bListShowStop = params.get("showDisable").toString();
		String bListShowNotFinalNode = params.get("showNoLeaf").toString();
		List list = PzManager.getACStorItem(value, bListShowStop, bListShowNotFinalNode, "false");
		Map result = new HashMap();
		result.put("list", list);
		return result;
	}

	public Map xjllInit(Map params) {
		Map result = new HashMap();
		result.put("GL_IsCashFItemNotNull", getCS("GL_IsCashFItemNotNull"));
		result.put("GL_IsCashFAtItemNotNull", getCS("GL_IsCashFAtItemNotNull"));
		return result;
	}

	public Map getZbList(Map params) {
		Map result = new HashMap();
		int iPeriod = Integer.parseInt(params.get("flowDir").toString());
		int year = Integer.parseInt(params.get("yxFlag").toString());
		List list = PzManager.getZbList(iPeriod, year);
		result.put("zbList", list);
		return result;
	}

	public Map getFbList(Map params) {
		Map result = new HashMap();
		int year = Integer.parseInt(params.get("yxFlag").toString());
		List list = PzManager.getFbList(year);
		result.put("fbList", list);
		return result;
	}

	public Map getPeriod(Map params) {
		String dVouDate = params.get("dVouDate").toString();
		return this.getPeriod(dVouDate);
	}

	private Map getPeriod(String dVouDate) {
		Map result = new HashMap();
		Map d = PzManager.getPeriodM(dVouDate);
		String msg = "";
		if (d == null)
			msg = "凭证日期对应的期间没有初始化，请先维护会计期间！";
		else {
			result.put("iYear", d.get("iYear"));
			result.put("iMonth", d.get("iMonth"));
		}
		result.put("msg", msg);
		return result;
	}

	public Map savePz(Map params) {
		Map result = new HashMap();
		Map voucher = (Map) params.get("voucher");
		String saveWhat = voucher.get("saveWhat").toString();
		String cCreatorGUID = params.get("userId").toString();
		if (saveWhat.equals("save") || saveWhat.equals("tempSave")) {
			// 获取单据信息
			if (voucher.get("pzTempGUID") != null && voucher.get("pzTempGUID").toString().length() > 0) {
				Map tempbill = PzManager.getTempVoucherByGUID(voucher.get("pzTempGUID").toString());
				if (tempbill != null && tempbill.get("cBills") != null && tempbill.get("cBills").toString().length() > 0) {
					Document document = null;
					try {
						SAXReader reader = new SAXReader();
						reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						document = reader.read(new StringReader(tempbill.get("cBills").toString()));
					} catch (DocumentException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					}
					List nodes = document.selectNodes("bills/bill");
					List list = new ArrayList();
					for (int i = 0; i < nodes.size(); i++) {
						Element e = (Element) nodes.get(i);
						Map m = new HashMap();
						m.put("billGUID", e.getText());
						m.put("billStamp", e.attribute("timeStamp").getValue());
						if ("A3".equalsIgnoreCase(product_num)) {
							m.put("billTypeCode", e.attribute("type").getValue());
						}
						m.put("iTranType", tempbill.get("iTranType"));
						list.add(m);
					}
					if (list.size() > 0) {
						voucher.put("billList", list);
					}

				}
			}
			for (Map map : (List<Map>) voucher.get("voucherLine")) {
				if (map.get("cTempGUID") != null && map.get("cTempGUID").toString().length() > 0) {
					Map temp = PzManager.getTempVoucherLine(map.get("cTempGUID").toString());
					if (temp != null && temp.get("cBillLines") != null
							&& temp.get("cBillLines").toString().length() > 0) {
						Document doc = null;
						try {
							SAXReader reader = new SAXReader();
							reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							doc = reader.read(new StringReader(temp.get("cBillLines").toString()));
						} catch (DocumentException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						}
						List nodes = doc.selectNodes("bill_lines/bill_line");
						List list = new ArrayList();
						for (int i = 0; i < nodes.size(); i++) {
							Node n = (Node) nodes.get(i);
							Map m = new HashMap();
							Node n1 = n.selectSingleNode("bill_guid");
							m.put("bill_guid", n1.getText());
							n1 = n.selectSingleNode("bill_line_guid");
							m.put("bill_line_guid", n1.getText());
							list.add(m);
						}
						if (list.size() > 0) {
							map.put("bill_line", list);
						}
					}
				}
			}
		}
		String msg = checkVoucher(voucher);
		if (msg != null && msg.length() > 0) {
			result.put("msg", msg);
			return result;
		}
		if (saveWhat.equals("save") || saveWhat.equals("tempSave")) {
			String DBACT = "update";
			String cGUID = voucher.get("cGUID") == null ? "" : voucher.get("cGUID").toString();
			if (cGUID.trim().length() == 0) {
				cGUID = SimpleKey.getInstance().genKey();
				voucher.put("cGUID", cGUID);
				DBACT = "insert";
			}
			voucher.put("DbAct", DBACT);
			List voucherLine = (List) voucher.get("voucherLine");
			List nGUID_List = new ArrayList();
			boolean isHasXjll = false;
			for (Object obj : voucherLine) {
				Map item = (Map) obj;
				String nGUID = item.get("cGUID") == null ? "" : item.get("cGUID").toString();
				String nDBACT = "update";
				if (nGUID.length() == 0) {
					nGUID = SimpleKey.getInstance().genKey();
					item.put("cGUID", nGUID);
					nDBACT = "insert";
				}
				item.put("DbAct", nDBACT);
				item.put("cVouGUID", cGUID);
				nGUID_List.add(nGUID);

				if (!isHasXjll && item.get("XJLL") != null && item.get("XJLL") instanceof List
						&& ((List) item.get("XJLL")).size() > 0)
					isHasXjll = true;
			}

			result.put("hasXJLL", isHasXjll);

			voucher.put("cCreatorGUID", cCreatorGUID);

			String sAuto = this.getCS("U3_GL_AutoMark");
			if (sAuto != null && ("n".equalsIgnoreCase(sAuto) || "false".equalsIgnoreCase(sAuto))) {// 不自动编号
				String strCode = "";
				String strVouType = "";
				String strYear = "";
				String strMonth = "";
				if (voucher.get("cCode") != null)
					strCode = voucher.get("cCode").toString();
				if (voucher.get("cVouTypeGUID") != null)
					strVouType = voucher.get("cVouTypeGUID").toString();
				if (voucher.get("iYear") != null && voucher.get("iMonth") != null) {
					strYear = voucher.get("iYear").toString();
					strMonth = voucher.get("iMonth").toString();
				}
				if (!"".equals(strCode) && !"".equals(strVouType) && !"".equals(strYear) && !"".equals(strMonth)) {
					Map cMap = PzManager.getVoucherCode(strVouType, strYear, strMonth, strCode);
					if (cMap != null) {
						if (params.get("DbAct") != null && "insert".equalsIgnoreCase(params.get("DbAct").toString())) {
							msg = "凭证号" + strCode + "重复";
							result.put("msg", msg);
							return result;
						}
					}
				}
			}
			PzManager.savePz(voucher);
			if (saveWhat.equals("save")) {
				// 若需要自动审核或自动记账,则进行处理
				try {
					String sAutoCHK = this.getCS("U3_GL_AutoCheck");
					String sAutoPOS = this.getCS("GL_IsAutoPos");
					int iTranType = Integer.parseInt(voucher.get("iTranType").toString());
					if (sAutoCHK.equals("y") || sAutoCHK.equals("true")) {// 自动审核
						Map map = importPZ(cGUID, true);
						msg = checkAuditVoucher(map, "system", true);
						if (msg != null) {
							result.put("othermsg_autoaudit", msg);
						} else {
							auditOneVoucher(cGUID, "审核通过", 1, "system", true, iTranType);
						}
					} else if (sAutoPOS.equals("y") || sAutoPOS.equals("true")) {
						if ((iTranType == 101 || iTranType == 102 || iTranType == 103 || iTranType == 105
								|| iTranType == 106)) {// 自动记账

							msg = checkPostVoucher(PzManager.getVoucherByGUID(cGUID));
							if (!msg.equals("")) {
								result.put("othermsg", msg);
							} else {
								postOneVoucher(cGUID, "system");
							}
						}
					}
				} catch (Exception e) {
					if (e instanceof CodeException)
						result.put("othermsg", e.getMessage());
					else if (e instanceof BusinessException)
						result.put("othermsg", e.getMessage());
					else
						try {
							throw e;
						} catch (Exception e1) {
							e1.printStackTrace();
						}
				}
			}
			Map map = importPZ(cGUID, true);
			fillVouMap(map.get("cGUID").toString(), map);
			result.put("voucher", map);
			result.put("vlGUIDList", nGUID_List);
		} else if (saveWhat.equals("saveTpl")) {
			String cGUID = SimpleKey.getInstance().genKey();
			voucher.put("cGUID", cGUID);
			List voucherLine = (List) voucher.get("voucherLine");
			for (Object obj : voucherLine) {
				Map item = (Map) obj;
				item.put("cGUID", SimpleKey.getInstance().genKey());
				item.put("cVouGUID", cGUID);
			}
			PzManager.savePzTpl(voucher);
		}
		return result;
	}

	private void fillVouMap(String cGUID, Map map) {
		for (Object obj : (List) map.get("voucherLine")) {
			Map item = (Map) obj;
			if (item.get("cAcctGUID") == null || item.get("cAcctGUID").toString().trim().length() <= 0)
				continue;
			Map km = PzManager.getKmByGUID_Map(item.get("cAcctGUID").toString());
			if (km == null) {
				continue;
			}
			List fzhs = PzManager.getFzhsByKmGUID(km.get("cGUID").toString());
			km.put("FZHS", fzhs);

			if (km.get("iBank") != null && "1".equals(km.get("iBank").toString())) {
				km.put("iBankR", 1);
			} else {
				km.put("iBankR", 0);
			}

			// 该科目是否包含了职员,包含时标记 iBank
			int staffFlag = 0;
			for (Object obj2 : fzhs) {
				if (((Map) obj2).get("cAcctItemTypeName") != null
						&& "职员".equals(((Map) obj2).get("cAcctItemTypeName"))) {
					staffFlag = 1;
				}
			}
			if (staffFlag == 1) {
				km.put("iBank", 1);
			}

			item.put("KM", km);
			Map fm = new HashMap();
			boolean flag1 = false;
			if (km.get("iBank").toString().equals("1")) {
				flag1 = true;
				fm.put("cSettleTypeGUID", item.get("cSettleTypeGUID"));
				fm.put("cSettleTypeName", item.get("cSettleTypeName"));
				fm.put("cSettleNo", item.get("cSettleNo"));
			}
			boolean flag2 = false;
			if (km.get("iContact").toString().equals("1")) {
				flag2 = true;
				fm.put("cTranNo", item.get("cTranNo"));
			}
			if (km.get("iBank").toString().equals("1") || km.get("iContact").toString().equals("1")) {
				fm.put("dTranDate_Tran", item.get("dTranDate"));
			}
			boolean flag3 = false;
			List fzhs_fk_list = new ArrayList();
			fzhs = (List) km.get("FZHS");
			for (Object obj2 : fzhs) {
				Map tMap = (Map) obj2;
				Map m = new HashMap();
				String col = tMap.get("cIDFieldName").toString();
				String tbl = tMap.get("cSQLTableName").toString();
				if (item.get(col) != null && item.get(col).toString().trim().length() > 0) {
					Map h = PzManager.getOneFzhsItemByGUID(tbl, item.get(col).toString());
					m.put("cGUID", tMap.get("cAcctItemTypeGUID"));
					m.put("fk_cGUID", h.get("cGUID"));
					m.put("fk_cCode", h.get("cCode"));
					String sShowMatSpec = this.getCS("GL_ShowVouMatSpec");
					String sSname = h.get("cSName") == null ? "" : h.get("cSName").toString();
					String sName = h.get("cName") == null ? "" : h.get("cName").toString();
					if (sShowMatSpec != null && "y".equalsIgnoreCase(sShowMatSpec)) {
						if ("".equals(sSname)) {
							sSname = sName;
						}
						sSname = sSname
								+ ((h.get("cSpec") != null && !"".equals(h.get("cSpec"))) ? ("(" + h.get("cSpec").toString()
								+ ")") : "");
						sName = sName
								+ ((h.get("cSpec") != null && !"".equals(h.get("cSpec"))) ? ("(" + h.get("cSpec").toString()
								+ ")") : "");
					}
					m.put("fk_cSName", sSname);
					m.put("fk_cName", sName);
					m.put("cIDFieldName", col);
					fzhs_fk_list.add(m);
					flag3 = true;
				}
			}
			if (fzhs_fk_list != null && fzhs_fk_list.size() > 0) {
				fm.put("fzhs_fk", fzhs_fk_list);
			}
			if (flag1 || flag2 || flag3) {
				item.put("FZHS", fm);
			}

		}
		// 凭证状态为1且启用了凭证日期控制时,标识到前台
		if (map.get("iStatus").toString().equals("1")
				&& getCS("GL_VCVoucherControl").equalsIgnoreCase("y")) {
			map.put("control_dVouDate", true);
		}
	}

	public Map importPZ(Map params) {
		String cGuid = params.get("cGUID").toString();
		Map voucher = this.importPZ(cGuid, true);
		if (voucher == null) {// 判断是否该凭证已被删除
			Map msg = new HashMap();
			msg.put("msg", "凭证已经被删除！");
			return msg;
		}
		fillVouMap(cGuid, voucher);
		return voucher;
	}

}
