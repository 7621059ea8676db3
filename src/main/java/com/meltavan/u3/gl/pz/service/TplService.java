/*
 * Serves voucher-template screens: it builds XML for a template tree and for one template's entry
 * rows, turns a template into a voucher draft with a default date, exchange rates and
 * auxiliary-accounting data, and deletes or name-checks templates. Each public method takes a
 * request map and returns a response map. All data reads and writes go through the injected
 * PzManager, so setManager must run before any call. importTpl calls getPeriod and getCS to pick
 * the voucher date before it fills in each template line, and stops early with a message when the
 * template or a rate is missing.
 */
package com.meltavan.u3.gl.pz.service;

import com.meltavan.platform.exception.BusinessException;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.MapUtils;
import org.codehaus.xfire.transport.http.XFireServletController;

public class TplService {

	/**
	 * Every public method dereferences this, so it must be set through setManager first.
	 */
	private PzManager pzManager;

	public void setManager(PzManager pzManager) {
		this.pzManager = pzManager;
	}

	/**
	 * 凭证模板导入的初始化数据：模板树、模板类型、凭证类型
	 * @param busMsg
	 */
	public Map getTplImportInit(Map busMsg) {
		Map retMsg = new HashMap();
		// 获取凭证模板
		StringBuffer xml = new StringBuffer();
		// A fixed root item wraps one child item per template, keyed by its cGUID, so the tree has
		// two levels.
		xml.append("<?xml version='1.0' encoding='UTF-8'?><tree id='0'>");
		xml.append("<item id='").append("****").append("' text='凭证模板'>");
		List list = pzManager.getTplList();
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			// Only the name goes through escapeAttr, because it is free text placed inside a
			// single-quoted attribute.
			xml.append("<item id='").append(map.get("cGUID")).append("' text='").append(
					escapeAttr(map.get("cName"))).append("'></item>");
		}
		xml.append("</item>");
		xml.append("</tree>");

		retMsg.put("xml", xml.toString());
		retMsg.put("tplTypeList", pzManager.getTplTypeList());
		retMsg.put("pzlx", pzManager.getPzlx());
		return retMsg;
	}

	/**
	 * 获取单个凭证模板及其分录
	 * @param busMsg
	 */
	public Map getOneTpl(Map busMsg) {
		Map retMsg = new HashMap();
		// A missing cGUID key makes toString throw, so callers must always send it.
		String cGUID = busMsg.get("cGUID").toString();

		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		List list = pzManager.getTplLineByGUID(cGUID);
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			String iCurRate = map.get("iCurRate") == null ? "" : Util
					.deleteNumStrZero(map.get("iCurRate").toString(), true);// 汇率
			// Null amounts default to zero so the later cells never see null; non-numeric text
			// makes parseDouble throw.
			Double dDebitAmt = map.get("iDebitAMT") == null ? 0.0
					: Double.parseDouble(map.get("iDebitAMT").toString());// 借方金额
			Double dCreditAmt = map.get("iCreditAMT") == null ? 0.0
					: Double.parseDouble(map.get("iCreditAMT").toString());// 贷方金额
			BigDecimal iDebitAMT_F = map.get("iDebitAMT_F") == null ? new BigDecimal(
					"0.0")
					: new BigDecimal(map.get("iDebitAMT_F").toString());// 借方外币
			BigDecimal iCreditAMT_F = map.get("iCreditAMT_F") == null ? new BigDecimal(
					"0.0")
					: new BigDecimal(map.get("iCreditAMT_F").toString());// 贷方外币
			BigDecimal iDebitQTY = map.get("iDebitQTY") == null ? new BigDecimal(
					"0.0")
					: new BigDecimal(map.get("iDebitQTY").toString());// 借方数量
			BigDecimal iCreditQTY = map.get("iCreditQTY") == null ? new BigDecimal(
					"0.0")
					: new BigDecimal(map.get("iCreditQTY").toString());// 贷方数量

			xml
					.append("<row id=\"").append(map.get("cGUID").toString())
					.append("\">");
			xml.append(Util.getXML("cell", map.get("iRowNumber")));// 行号
			xml.append(Util.getXML("cell", map.get("cSummary")));// 摘要
			xml.append(Util.getXML("cell", map.get("cAcctCode") + "-"
					+ map.get("cAcctName")));// 科目
			xml.append(Util.getXML("cell", map.get("cCurName")));// 币种
			xml
					.append(Util.getXML("cell", Util.deleteNumStrZero(iCurRate,
							true)));// 汇率
			xml.append(Util.getNumXML("cell", dDebitAmt, 2));// 借方金额
			xml.append(Util.getNumXML("cell", dCreditAmt, 2));// 贷方金额
			// The foreign-amount cell shows debit plus credit, since a line normally holds only
			// one side: debit 100 and credit 0 display as 100.
			xml.append(Util.getNumXML("cell", iDebitAMT_F.add(iCreditAMT_F),// 外币
					2));
			// Quantity is combined the same way as the foreign amount before it is formatted.
			xml.append(Util.getXML("cell", Util.getDecimalStrNoZero(iDebitQTY
					.add(iCreditQTY), true)));// 数量
			xml.append(Util.getXML("cell", map.get("cUomName")));// 计量单位
			xml.append(Util.getXML("cell", map.get("cSettleTypeName")));// 结算方式
			xml.append(Util.getXML("cell", map.get("cSettleNo")));// 结算票号
			xml.append("</row>");
		}
		xml.append("</rows>");

		retMsg.put("xml", xml.toString());
		// The header record goes back next to the row XML so the client can show both together.
		retMsg.put("tpl", pzManager.getTplByGUID(cGUID));
		return retMsg;
	}

	/**
	 *  根据参数KEY获取参数值
	 */
	@SuppressWarnings("unchecked")
	private String getCS(String key) {
		String ret = null;
		// The request comes from the XFire servlet thread, and it is null outside a web call, so
		// the session check guards against that.
		HttpServletRequest request1 = XFireServletController.getRequest();
		HttpSession session = request1 != null ? request1.getSession() : null;
		if (session != null && session.getAttribute("accountID") != null) {
			ret = pzManager.getCS(key);
		} else {
			ret = pzManager.getCS(key);
		}
		return ret;
	}

	/**
	 * 转义XML属性值中的特殊字符
	 */
	private static String escapeAttr(Object value) {
		String s = String.valueOf(value);
		// "&" is replaced first so the entities added afterwards are not escaped again; for
		// example, "A&<b" becomes "A&amp;&lt;b". A null value turns into the text "null".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	/**
	 * 总账会计期间：年、月
	 */
	private Map getPeriod(){
		// Returns null when the GL module has no state record, and importTpl then treats the
		// ledger as not started.
		Map m = pzManager.getAccState("GL");// 总账启用状态
        if(m != null ){
        	Map mInFoM = new HashMap();
        	mInFoM.put("iYear", m.get("iYear").toString());
        	mInFoM.put("iMonth", m.get("iMonth").toString());
        	return mInFoM;
        }
		return null;
	}

	/**
	 * 导入凭证模板
	 * @param busMsg
	 */
	public Map importTpl(Map busMsg) {
		Map retMap = null;
		// "true" in ftc switches both the header and the line lookups to the Tx template tables;
		// any other value or absence uses the normal ones.
		String ftc = busMsg.get("ftc") == null ? "false"
				: busMsg.get("ftc").toString();
		String cGUID = busMsg.get("cGUID").toString();// 要导入的模板的GUID
		String dVouDate = busMsg.get("dVouDate").toString();// 选择的凭证日期：yyyy-mm-dd
		if ("true".equals(ftc)) {
			retMap = pzManager.getTxTplByGUID(cGUID);
		} else {
			retMap = pzManager.getTplByGUID(cGUID);
		}
		// An unknown GUID returns a fresh map holding only msg, not an exception.
		if (retMap == null) {
			Map m = new HashMap();
			m.put("msg", "无此凭证模板");
			return m;
		}
		String cVouTypeGUID = MapUtils.getString(retMap, "cVouTypeGUID", "");// 凭证类别

		/* 总账会计期间：年、月 */
		Map mInFoM = getPeriod();
		if(mInFoM == null ){
			throw new BusinessException("总账尚未启用");
		}
		String iYear = (String) mInFoM.get("iYear");
		String iMonth = (String) mInFoM.get("iMonth");

		// The login date is the fallback voucher date; it stays in place when no rule below
		// matches or when the chosen lookup finds nothing.
		String dVouDate__ = busMsg.get("loginDate") == null ? "" : busMsg.get(
				"loginDate").toString();// 选择的login凭证日期：yyyy-mm-dd

		// 设置凭证的默认日期
		if ("lastDate".equals(this.getCS("GL_VVoucherDateRegule"))) {
			// 与上次录入同日期
			String lastDate = pzManager.getLastVouDate(iYear, iMonth,
					cVouTypeGUID);
			if (lastDate != null)
				dVouDate__ = lastDate;
			else {
				// With no earlier voucher in the current GL period, the first day of that period
				// is used instead.
				String firstDate = pzManager.getFirstDateOfPeriod(iYear, iMonth);// 初始化期间的第一天
				if (firstDate != null)
					dVouDate__ = firstDate;
			}
		} else if ("lastDate2".equals(this.getCS("GL_VVoucherDateRegule"))) {
			// This rule uses the period of the login date, not the GL period, so the login date
			// must be one that getPeriodM can resolve.
			Map map = pzManager.getPeriodM(dVouDate__);// 选择的凭证日期的年、月
			String iYear_ = map.get("iYear").toString();
			String iMonth_ = map.get("iMonth").toString();
			String lastDate = pzManager
					.getLastVouDate(iYear_, iMonth_, cVouTypeGUID);
			if (lastDate != null)
				dVouDate__ = lastDate;
		} else if ("lastVDate".equalsIgnoreCase(this
				.getCS("GL_VVoucherDateRegule"))) {
			// This rule takes the last voucher date across the system for this voucher type, and
			// it is matched without regard to case.
			String lastDate = pzManager.getLastVDateOfSsystem(cVouTypeGUID);
			if (lastDate != null)
				dVouDate__ = lastDate;
			else {
				String firstDate = pzManager.getFirstDateOfPeriod(iYear, iMonth);// 初始化期间的第一天
				if (firstDate != null)
					dVouDate__ = firstDate;
			}
		}
		retMap.put("dVouDate", dVouDate__);
		List list = null;
		if ("true".equals(ftc)) {
			list = pzManager.getTxTplLineByGUID(cGUID);
		} else {
			list = pzManager.getTplLineByGUID(cGUID);
		}
		for (Object comp1 : list) {
			Map mLine = (Map) comp1;
			// Lines without an account are passed through unchanged.
			if (mLine.get("cAcctGUID") != null
					&& mLine.get("cAcctGUID").toString().trim().length() > 0) {
				Map km = pzManager.getKmByGUID_Map(mLine.get("cAcctGUID")
						.toString());
				if (km != null) {
					if (dVouDate__ != null) {
						if (km.get("cCurGUID") != null
								&& km.get("cCurGUID").toString().length() > 0) {
							String cCurGUID = km.get("cCurGUID").toString();// 科目币种id
							// -1 stands for an absent Cur_iFix and is passed to the rate lookup as
							// it is.
							int Cur_iFix = -1;
							if (km.get("Cur_iFix") != null)
								Cur_iFix = Integer.parseInt(km.get("Cur_iFix")
										.toString());
							Double hl = pzManager.getDqhl(cCurGUID, Cur_iFix,
									dVouDate__);// 当前汇率
							if (hl == null || hl.equals("")) {
								// The early return gives back the header without voucherLine, so
								// the client gets only the message.
								retMap.put("msg", "该科目有外币核算,目前没有汇率,请先进行维护");
								return retMap;
							}
							km.put("iCurRate", hl);
						}
					} else
						km.put("iCurRate", 1);

					List l = pzManager.getFzhsByKmGUID(km.get("cGUID")
							.toString());
					mLine.put("KM", km);

					Map mFz = new HashMap();
					int q = 0;
					// km must carry iBank and iContact, or toString throws; a "1" in either copies
					// that line's settlement or contact fields into the auxiliary map.
					if (km.get("iBank").toString().equals("1")) {// 银行科目：结算方式、票号、交易日期
						q = 1;
						mFz.put("cSettleTypeGUID", mLine.get("cSettleTypeGUID"));// 结算方式
						mFz.put("cSettleTypeName", mLine.get("cSettleTypeName"));// 结算方式
						mFz.put("cSettleNo", mLine.get("cSettleNo"));// 结算票号
						// Bank and contact data both read the line's dTranDate, stored under two
						// different keys.
						mFz.put("dTranDate_Bank", mLine.get("dTranDate"));// 交易日期
					}

					int p = 0;
					if (km.get("iContact").toString().equals("1")) {// 往来科目：往来单号、往来日期
						p = 1;
						mFz.put("cTranNo", mLine.get("cTranNo"));// 往来单号
						mFz.put("dTranDate_Tran", mLine.get("dTranDate"));// 往来日期
					}

					int t = 0;
					List fzhs_fk = new ArrayList();
					for (Object comp : l) {
						Map oneFz = new HashMap();
						Map mFZ = (Map) comp;// 辅助核算项的定义
						// Each auxiliary item definition names the line column that holds its GUID
						// and the table holding its master records.
						String cIDFieldName = mFZ.get("cIDFieldName")
								.toString();
						String cSQLTableName = mFZ.get("cSQLTableName")
								.toString();
						if (mLine.get(cIDFieldName) != null
								&& mLine.get(cIDFieldName).toString().trim()
										.length() > 0) {
							Map mFOne = pzManager.getOneFzhsItemByGUID(
									cSQLTableName, mLine.get(cIDFieldName)
											.toString());// 辅助核算项档案
							oneFz.put("cGUID", mFZ.get("cAcctItemTypeGUID"));
							oneFz.put("fk_cGUID", mFOne.get("cGUID"));
							oneFz.put("fk_cCode", mFOne.get("cCode"));
							oneFz.put("fk_cSName", mFOne.get("cSName"));
							oneFz.put("fk_cName", mFOne.get("cName"));
							oneFz.put("cIDFieldName", cIDFieldName);
							fzhs_fk.add(oneFz);
							t = 1;
						}
					}

					if (fzhs_fk != null && fzhs_fk.size() > 0)
						mFz.put("fzhs_fk", fzhs_fk);
					// FZHS is attached only when bank, contact or auxiliary data exists: with
					// iBank 1, iContact 0 and no item values, it holds only the four settlement
					// keys.
					if (q == 1 || p == 1 || t == 1) {// 有银行、往来或辅助核算信息
						mLine.put("FZHS", mFz);
					}
				}
			}
		}
		// The line maps were updated in place, so the list returned here carries the KM and FZHS
		// entries.
		retMap.put("voucherLine", list);
		return retMap;
	}

	/**
	 * 删除凭证模板
	 * @param busMsg
	 */
	public Map deleteTpl(Map busMsg) {
		Map retMsg = new HashMap();
		String cGUID = busMsg.get("cGUID").toString();

		// Always answers with an empty map; errors from the manager propagate.
		pzManager.deleteTpl(cGUID);

		return retMsg;
	}

	/**
	 * 检查凭证模板名称是否已存在
	 * @param busMsg
	 */
	public Map checkTplName(Map busMsg) {
		Map retMsg = new HashMap();
		String cName = busMsg.get("name").toString();

		// Any non-null result from the lookup counts as an existing name, so flag true means the
		// name is taken.
		retMsg.put("flag", pzManager.checkTplName(cName) == null ? false : true);

		return retMsg;
	}

}
