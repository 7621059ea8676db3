package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.u3.U3C;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.platform.view.servlet.FileServlet;
import com.meltavan.u3.gl.pz.manager.PzManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class PzService implements U3GeneralLedge {
	private PzManager PzManager;

	private String simpleCheckVou(Map vouMap, Map vouTypeMap, Map cashItemMap, Map accMap,
			Map xtReqConfigMap) {
		String IsSettleTypeNotNull = xtReqConfigMap.get("GL_IsSettleTypeNotNull")
				.toString();
		String IsCheckCodeNotNull = xtReqConfigMap.get("GL_IsCheckCodeNotNull")
				.toString();
		String IsCashFItemNotNull = xtReqConfigMap.get("GL_IsCashFItemNotNull")
				.toString();
		String IsCashFAtItemNotNull = xtReqConfigMap.get("GL_IsCashFAtItemNotNull")
				.toString();
		List voucherLine = (List) vouMap.get("voucherLine");

		if (voucherLine == null) {
			System.out.println(vouMap);
		}

		Map acctLineMap = new HashMap();
		Map vouTypeMap1 = null;

		if (vouMap.get("vouTypeMap") != null)
			vouTypeMap1 = (Map) vouMap.get("vouTypeMap");
		else
			vouTypeMap1 = (Map) vouTypeMap.get(vouMap.get("cVouTypeGUID").toString());

		for (Iterator localIterator1 = voucherLine.iterator(); localIterator1
				.hasNext();) {
			Map voucherLine1 = (Map) localIterator1.next();
			String msg = voucherLine1.get("cAcctName") == null ? " " : voucherLine1
					.get("cAcctName").toString() + " ";

			if ((voucherLine1.get("assist") != null)
					&& (voucherLine1.get("assist").toString().length() > 0)) {
				List acctAssistCol = (List) cashItemMap.get(voucherLine1
						.get("cAcctGUID").toString());
				if ((acctAssistCol != null) && (acctAssistCol.size() > 0)) {
					for (Iterator localIterator2 = acctAssistCol.iterator(); localIterator2
							.hasNext();) {
						Map acctAssist = (Map) localIterator2.next();
						String cidFieldName = acctAssist.get("cIDFieldName")
								.toString();
						if ((voucherLine1.get(cidFieldName) != null)
								&& (voucherLine1.get(cidFieldName).toString().length() != 0)) {
							continue;
						}
						return msg
								+ acctAssist.get("cAcctItemTypeName").toString()
								+ " 为空";
					}
				}

			}

			boolean cashAcct = false;
			if ((voucherLine1.get("iBank").toString().equals("1"))
					&& (voucherLine1.get("cAcctGUID") != null)
					&& (accMap.get(voucherLine1.get("cAcctGUID")) != null)
					&& (((Map) accMap.get(voucherLine1.get("cAcctGUID")))
							.get("cGUID") != null)
					&& (((Map) accMap.get(voucherLine1.get("cAcctGUID")))
							.get("iBank") != null))

				if ("1".equals(((Map) accMap.get(voucherLine1.get("cAcctGUID")))
						.get("iBank").toString()))
					cashAcct = true;

			if ((IsSettleTypeNotNull.equals("2")) && (cashAcct)
					&& ((voucherLine1.get("cSettleNo") == null) || (voucherLine1
							.get("cSettleNo").toString().length() == 0)))
				return msg + " 结算号为空";

			if (voucherLine1.get("iContact").toString().equals("1"))
				if (((IsCheckCodeNotNull.equals("y")) || (IsCheckCodeNotNull
						.equals("true")))
						&& ((voucherLine1.get("cTranNo") == null) || (voucherLine1
								.get("cTranNo").toString().length() == 0))) {
					return msg + " 往来业务号为空";
				}
			if (((IsCashFItemNotNull.equals("y")) || (IsCashFItemNotNull
					.equals("true")))
					|| ((IsCashFAtItemNotNull.equals("y")) || (IsCashFAtItemNotNull
							.equals("true")))) {
				if ((voucherLine1.get("iCash").equals("1"))
						|| (voucherLine1.get("iCashFlow").equals("1"))) {
					List XJLL = (List) voucherLine1.get("XJLL");
					if (XJLL == null)
						return msg + " 现金流量为空";

					for (int i = 0; i < XJLL.size(); i++) {
						Map xjll = (Map) XJLL.get(i);

						String cCashItemGUID = xjll.get("cCashItemGUID").toString()
								.trim();

						if ((((IsCashFItemNotNull.equals("y")) || (IsCashFItemNotNull
								.equals("true")))
								|| ((IsCashFAtItemNotNull.equals("y")) || (IsCashFAtItemNotNull
								.equals("true")))) && (cCashItemGUID.length() == 0))
							return msg + " 现金流量 主表项目 为空";

						String cCashSubItemGUID = xjll.get("cCashSubItemGUID")
								.toString().trim();

						if (((IsCashFAtItemNotNull.equals("y")) || (IsCashFAtItemNotNull
								.equals("true"))) && (cCashSubItemGUID.length() == 0))
							return msg + " 现金流量 附表项目 为空";
					}
				}
			}
		}
		int iVoucherLimit = Integer.parseInt(vouTypeMap1.get("iVoucherLimit")
				.toString());
		String cAcctLimit = vouTypeMap1.get("cAcctLimit") == null ? null : vouTypeMap1
				.get("cAcctLimit").toString();
		if (cAcctLimit != null) {
			String cAcctLimitMsg = checkPzlxLimit(iVoucherLimit, cAcctLimit,
					voucherLine, accMap);
			if (cAcctLimitMsg != null) {
				return cAcctLimitMsg;
			}
		}

		return null;
	}



	public void djrjz(String msg, String posterCode, List<Map> cashLineids,
			int ackMode) {
		if (posterCode == null)
			posterCode = "";
		Map setttleCashParam = djrjzCheck(posterCode, cashLineids);

		this.PzManager.djrjz(msg, posterCode, setttleCashParam, cashLineids,
				ackMode);
	}

	public void unDjrjz(String xmlParam) {
		if (xmlParam == null)
			xmlParam = "";
		this.PzManager.unDjrjz(xmlParam);
	}

	public Map djrjzCheck(String xmlParam, List<Map> cashLineids)
			throws BusinessException {
		if (xmlParam == null)
			xmlParam = "";

		Map paramMap = this.PzManager.getAccState("GL");
		Map paramMap2 = this.PzManager.getAccState("CA");

		if (paramMap == null) {
			throw new BusinessException("出纳日记账失败，总账系统未启用");
		}

		if (paramMap2 == null) {
			throw new BusinessException("出纳日记账失败，出纳系统未启用");
		}
		String glYear = paramMap.get("iYear").toString();
		String glMonth = paramMap.get("iMonth").toString();
		String caYear = paramMap2.get("iYear").toString();
		String caMonth = paramMap2.get("iMonth").toString();

		Map voucherParam = importPZ(xmlParam, false);
		if (cashLineids == null)
			cashLineids = (List) voucherParam.get("voucherLine");
		else {
			voucherParam.put("voucherLine", cashLineids);
		}

		int xjOrYh = 0;

		for (Iterator localIterator = cashLineids.iterator(); localIterator
				.hasNext();) {
			Map voucherLine = (Map) localIterator.next();
			if (voucherLine.get("iCash").toString().equals("1")) {
				xjOrYh = 1;
				break;
			}

			if (voucherLine.get("iBank").toString().equals("1")) {
				xjOrYh = 2;
				break;
			}
		}

		if ((xjOrYh != 0)
				&& ((!glYear.equals(caYear)) || (!glMonth.equals(caMonth)))) {
			throw new BusinessException(
					"出纳系统的期间与总账不一致，不能进行"
							+ (xjOrYh == 1 ? "现金" : "银行存款")
							+ "日记账的复核登帐！");
		}

		String voucherYear = voucherParam.get("iYear").toString();
		String voucherMonth = voucherParam.get("iMonth").toString();

		if ((!glYear.equals(voucherYear)) || (!glMonth.equals(voucherMonth))) {
			throw new BusinessException("该凭证不是当前期间凭证，不能进行日记账的复核登帐！");
		}

		if ((voucherParam.get("cPosterGUID") != null)
				&& (voucherParam.get("cPosterGUID").toString().length() > 0)) {
			throw new BusinessException("凭证已经记账，不能进行日记账的复核登帐！");
		}

		return voucherParam;
	}

	public Map doTest(Map params) {
		Map m = new HashMap();
		this.PzManager.doTest(params);
		return m;
	}

	public Map getAMTControlFromTranType(Map m) {
		Map resultMap = new HashMap();
		String iTranType = m.get("iTranType") == null ? null : m.get("iTranType")
				.toString();
		if ((iTranType == null) || (iTranType.length() <= 0))
			return resultMap;
		// escape quotes so the code value cannot break out of the SQL literal
		String sql = "select amtControl from GL_TranType where cCode='"
				+ iTranType.replace("'", "''") + "'";
		Map tmpMap = this.PzManager.getMap(sql);
		if (tmpMap != null) {
			String amtControl = tmpMap.get("amtControl") == null ? null : tmpMap
					.get("amtControl").toString();
			System.out.println(amtControl);
			resultMap.put("amtControl", amtControl);
		}

		return resultMap;
	}

	public void checkResource(Map param) {
	}

	public void checkResource() {
	}

	public Map getVoucherPostStatus(Map param) {
		Map resultMap = new HashMap();
		String pzGUID = param.get("pzGUID").toString();

		Map voucher = this.PzManager.getVoucherByGUID(pzGUID);
		String eMsg = "";
		if ((voucher.get("cPosterGUID") != null)
				&& (voucher.get("cPosterGUID").toString().length() != 0)) {
			eMsg = "凭证已记账！";
		}

		resultMap.put("msg", eMsg);
		String eMsg_White = "";
		String eMsg_Coin = "";
		String kmCGUID = param.get("kmCGUID").toString();
		Map kmMap = this.PzManager.getKmByGUID_Map(kmCGUID);

		String cCurGUID = kmMap.get("cCurGUID") == null ? null : kmMap.get(
				"cCurGUID").toString();
		if ((cCurGUID != null) && (!"".equals(cCurGUID))) {
			eMsg_White = "该科目有外币辅助核算";
		}

		String cUOMGUID = kmMap.get("cUOMGUID") == null ? null : kmMap.get(
				"cUOMGUID").toString();
		if ((cUOMGUID != null) && (!"".equals(cUOMGUID))) {
			eMsg_Coin = "该科目有物品数量辅助核算";
		}

		resultMap.put("msg2", eMsg_White);
		resultMap.put("msg3", eMsg_Coin);
		return resultMap;
	}

	public Map getKMAssitStatus(Map param) {
		Map resultMap = new HashMap();

		String eMsg_White = "";
		String eMsg_Coin = "";
		String kmCGUID = param.get("kmCGUID").toString();
		Map kmMap = this.PzManager.getKmByGUID_Map(kmCGUID);

		String cCurGUID = kmMap.get("cCurGUID") == null ? null : kmMap.get(
				"cCurGUID").toString();
		if ((cCurGUID != null) && (!"".equals(cCurGUID))) {
			eMsg_White = "该科目有外币辅助核算";
		}

		String cUOMGUID = kmMap.get("cUOMGUID") == null ? null : kmMap.get(
				"cUOMGUID").toString();
		if ((cUOMGUID != null) && (!"".equals(cUOMGUID))) {
			eMsg_Coin = "该科目有物品数量辅助核算";
		}

		resultMap.put("msg2", eMsg_White);
		resultMap.put("msg3", eMsg_Coin);
		return resultMap;
	}

	public Map getDetailAcct(Map param) {
		Map resultMap = new HashMap();
		String vouGUID_temp = "";
		String vouDetailGUID_temp = "";

		String cAcctCode_temp = "";
		String date_temp = "";

		String TABLE_VOUCHER_temp = "gl_voucher";
		String TABLE_VOUCHERLINE_temp = "gl_voucherline";

		String ly = param.get("ly") == null ? "" : param.get("ly").toString();

		if ((!"".equals(ly)) && (!"GL".equalsIgnoreCase(ly))
				&& (param.get("pzTempGUID") != null)) {
			TABLE_VOUCHER_temp = "gl_voucher_temp";
			TABLE_VOUCHERLINE_temp = "gl_voucherline_temp";
		}

		vouGUID_temp = param.get("pzGUID") == null ? "" : param.get("pzGUID")
				.toString();

		vouDetailGUID_temp = param.get("pzLineGUID") == null ? "" : param.get(
				"pzLineGUID").toString();

		Map pzMap = this.PzManager.getVoucherInfoForDetailAcctByGUID(
				vouGUID_temp, vouDetailGUID_temp, TABLE_VOUCHER_temp,
				TABLE_VOUCHERLINE_temp);

		cAcctCode_temp = pzMap.get("cAcctCode").toString();

		date_temp = pzMap.get("dVouDate").toString().trim().substring(0, 10);

		Map periodMap = this.PzManager.getPeriodM(date_temp);

		String iYear_temp = periodMap.get("iYear").toString();
		String iMonth_temp = periodMap.get("iMonth").toString();

		resultMap.put("msg", "选择的凭证行GUID为" + vouDetailGUID_temp);
		resultMap.put("iYear", iYear_temp);
		resultMap.put("iMonth", iMonth_temp);
		resultMap.put("cAcctCode", cAcctCode_temp);

		return resultMap;
	}

	public Map getPeriodM(Map m) {
		Map periodMap = null;
		String dVouDate = m.get("dVouDate_temp") == null ? "" : m
				.get("dVouDate_temp").toString().trim();
		if (!"".equals(dVouDate))
			periodMap = this.PzManager.getPeriodM(dVouDate);
		return periodMap;
	}

	public Map getAssistAcct(Map param) {
		Map resultMap = new HashMap();
		String sysID = EditionService.getCode();
		List<Map> result = this.PzManager.getAssistAcctListMap(sysID);

		// every assist account starts as disabled; those of this edition map to their GUID
		List<Map> result2 = this.PzManager.getAllAssistAcctListMap();
		for (Map ele : result2) {
			resultMap.put(ele.get("cSearchUIName"), "禁用");
		}

		for (Map ele : result) {
			resultMap.remove(ele.get("cSearchUIName"));
			resultMap.put(ele.get("cSearchUIName"), ele.get("cGUID"));
		}

		return resultMap;
	}

	public Map getZdyAcctDetail(Map param) {
		String sysID = EditionService.getCode();
		Map resultMap = new HashMap();
		Map result = new HashMap();
		String zdyxm_selected = "";
		List zdyAcctDetailLmList = new ArrayList();

		zdyxm_selected = param.get("zdyxm_selected") == null ? "" : param.get(
				"zdyxm_selected").toString();

		result = this.PzManager.getCSQLTableNameForZdyAcct(zdyxm_selected,
				sysID);

		String tableName = "";
		tableName = (result == null) || (result.get("cSQLTableName") == null) ? ""
				: result.get("cSQLTableName").toString();

		if (("".equals(tableName)) || (tableName.length() == 0)) {
			return null;
		}

		zdyAcctDetailLmList = this.PzManager.getZdyAcctDetailLm(tableName);

		resultMap.put("zdyAcctDetaiLm", zdyAcctDetailLmList);

		return resultMap;
	}

	public Map getAllZdyxmList(Map param) {
		String sysID = EditionService.getCode();
		Map resultMap = new HashMap();
		List zdyxmList = this.PzManager.getAllZdyxmList(sysID);

		resultMap.put("zdyAcctDetaiLm", zdyxmList);
		return resultMap;
	}

	public Map getProductVersion(Map param) {
		Map result = new HashMap();
		result = this.PzManager.getProductVerInfo(param);

		return result;
	}

	public Map getXjllItems(Map param) {
		Map resultMap = new HashMap();

		resultMap = this.PzManager.getXjllItems();

		return resultMap;
	}

	public Map updateVouAffixNum(Map param) {
		Map resultMap = new HashMap();
		if ((param.get("cVouGUID") == null)
				|| (param.get("cVouGUID").toString().trim().length() == 0)) {
			return null;
		}
		if ((param.get("affixNum") == null)
				|| (param.get("affixNum").toString().trim().length() == 0)) {
			return null;
		}

		String vouGUID = param.get("cVouGUID").toString().trim();
		long affixNum = Long.parseLong(param.get("affixNum").toString());

		this.PzManager.updateVouAffixNum(vouGUID, affixNum);
		resultMap.put("affixNum", this.PzManager.getVouAffixDbNum(vouGUID));

		return resultMap;
	}

	public Map<String, Long> getVouAffixRealNum(Map param) {
		if ((param == null) || (param.get("cVouGUID") == null)
				|| ("".equals(param.get("cVouGUID").toString().trim()))) {
			return null;
		}
		Map resultMap = new HashMap();
		long cnt = 0L;
		String vouGUID = param.get("cVouGUID").toString();

		String account_id = U3C.getCurrentAccountId();
		String baseDir = FileServlet.getWebRootAbsolutePath()
				+ "gl\\pz\\affixUploaded\\" + account_id + "\\";

		if (isPlainFileName(vouGUID)) {
			String realPath = baseDir + vouGUID;
			File realDir = new File(realPath);
			if (realDir.isDirectory()) {
				cnt = realDir.listFiles().length;
			}
		}

		resultMap.put("affixRealNum", Long.valueOf(cnt));

		return resultMap;
	}

	private static boolean isPlainFileName(String name) {
		return (name.length() > 0) && (!".".equals(name))
				&& (!"..".equals(name)) && (name.indexOf('/') < 0)
				&& (name.indexOf('\\') < 0)
				&& new File(name).getName().equals(name);
	}

	public Map<String, Long> getVouAffixDbNum(Map param) {
		Map resultMap = new HashMap();
		long cnt = -1L;
		if ((param == null) || (param.get("cVouGUID") == null)) {
			resultMap.put("affixNum", Long.valueOf(cnt));
			return resultMap;
		}

		String vouGUID = param.get("cVouGUID").toString();
		resultMap.put("affixNum", this.PzManager.getVouAffixDbNum(vouGUID));
		return resultMap;
	}

	public Map<String, String> isPeriodChecked(Map param) {
		Map res = new HashMap();
		if (param.get("cVouGUID") == null) {
			res.put("msg", "原始凭证不存在，请检查相关数据。");
			return res;
		}
		String vouGUID = param.get("cVouGUID").toString();
		Map vouMap = this.PzManager.getVoucherByGUID(vouGUID);
		if ((vouMap == null) || (vouMap.get("cGUID") == null)) {
			res.put("msg", "原始凭证已删除，不能在它之前插入凭证。请检查相关数据。");
			return res;
		}
		String iYear = vouMap.get("iYear").toString();
		String iMonth = vouMap.get("iMonth").toString();
		Map acc_state = this.PzManager.getAccCloseState(iYear, iMonth, "GL");
		if (acc_state != null) {
			res.put("msg", iYear + "." + iMonth + " 期间已经月结，不能插入凭证。");
			return res;
		}
		return null;
	}

	public Map<String, Map<String, String>> getAllAssistTypeInfo(Map param) {
		Map all = new HashMap();
		List<Map> allFzhs = this.PzManager.getAllFzhs();
		if ((allFzhs != null) && (allFzhs.size() > 0)) {
			for (Map fzhs : allFzhs) {
				if (!"".equals(MapUtils.getString(fzhs, "cGUID", ""))) {
					all.put("a" + MapUtils.getString(fzhs, "cGUID"), fzhs);
				}
			}
		}
		return all;
	}
}
