/*
 * Posts the unposted general-ledger vouchers of one accounting period when the form is submitted,
 * and gives the platform the matching SQL where-clause through getTempSql. Both entry points read
 * the same bus keys and build the same filter: year and month from ymparam, voucher types from
 * catagoryparam, and an optional date or voucher-code condition chosen by rangparam. Posting runs
 * over the cguidList GUIDs through GlVoucherWriteAccountList and GlVoucherWriteUtils, and only
 * when GlVoucherWriteUtils.isInit() returns true. The private helpers double single quotes and
 * turn range bounds into numbers before the values go into the SQL.
 */
package com.meltavan.u3.gl.voucher.write.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GlVoucherWritePlugin extends SqlPlugin implements
        SubmitListener {

    /**
     * Reads the filter and the target GUIDs from the bus and runs the filter query. It then posts
     * the vouchers listed in cguidList and reports the outcome to the form.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus data) {		
		String ymparam = (String) data.getValue("ymparam"); //时间
		String rangparam = GlVoucherWriteUtils.IsNull((String) data.getValue("rangparam"));//选择范围
		String dateparam = GlVoucherWriteUtils.IsNull((String) data.getValue("dateparam"));//比较日期
		String cardparam = GlVoucherWriteUtils.IsNull((String) data.getValue("cardparam"));//输入凭证号
		String catagoryparam = GlVoucherWriteUtils.IsNull((String) data.getValue("catagoryparam"));//凭证选择
		String cGuidList = GlVoucherWriteUtils.IsNull((String) data.getValue("cguidList"));
		String cusername = (String) data.getValue("sessionUser");//用户名
        ArrayList<String> cguids = new ArrayList<String>();
		// cguidList is a comma-separated GUID string, so 'g1,g2' yields two entries. IsNull turns
		// a missing value into an empty string, which skips the split and leaves cguids empty.
		if(cGuidList.length() > 0){
			String[] guidArray = cGuidList.split(",");
			cguids.ensureCapacity(guidArray.length);
			if (guidArray != null && guidArray.length > 0) {
				for (int i = 0; i < guidArray.length; i++) {
					cguids.add(guidArray[i]);
				}
			}
		}

        if(cusername ==null ){
            cusername = "admin";
        }
		// ymparam must contain a dot. For '15.07' the year text is '15' and iPeriod is 7. Without
		// a dot, substring(0, -1) throws.
		String iYear = ymparam.substring(0, ymparam.indexOf("."));// 取当前会计年
		// 取当前会计月
		int iPeriod = Integer.parseInt(ymparam.substring(ymparam.indexOf(".") + 1));

		StringBuffer sqlString = new StringBuffer();
		String[] sArray = null;
		String s1 = "", s2 = "";

		// An empty range choice falls back to '1', which adds no extra condition, so every
		// unposted voucher of the period matches.
		if ("".equals(rangparam)) {
            rangparam = "1";
        }
        // 1-所有未记账凭证， 2-指定日期前未记账凭证3-指定凭证号未记账凭证
		if (rangparam.equals("2")) {// 取比较日期
			sqlString.append(" and dVouDate<'").append(escapeSql(dateparam)).append("'");
		} else if (rangparam.equals("3")) {// 取凭证号范围
			// Voucher-code mode reuses dateparam to hold cardparam, after one alternate comma
			// character is replaced with an ASCII comma.
			dateparam = cardparam.replaceAll("\uff0c", ",");
			// A comma at index 0 does not count, so ',5' falls through to the range or single-code
			// branch.
			if (dateparam.indexOf(",") > 0) { // 表示有“，”
				StringBuilder sb = new StringBuilder();
				sArray = dateparam.split(",");
				if (sArray != null && sArray.length > 0) {
					for (int i = 0; i < sArray.length; i++) {
						sb.append(escapeSql(sArray[i])).append("','");
					}
					// Each code is escaped and followed by "','", and dropping the last two
					// characters leaves the closing quote. For '1,2' the builder holds 1','2','
					// and the clause becomes and cCode in ('1','2').
					sqlString.append(" and cCode in ('").append(sb.substring(0, sb.length() - 2)).append(") ");
				} else {
					throw new BusinessException("\u51ed\u8bc1\u53f7\u4e0d\u7b26\u5408\u8981\u6c42\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01");
				}
			} else {
				// When both dash characters appear, the second check runs last and its split wins.
				if (dateparam.indexOf("-") >= 0 || dateparam.indexOf("\u2014") >= 0) {
					if (dateparam.indexOf("-") >= 0) {
						s1 = dateparam.substring(0, dateparam.indexOf("-"));
						s2 = dateparam.substring(dateparam.indexOf("-") + 1);
					}
					if (dateparam.indexOf("\u2014") >= 0) {
						s1 = dateparam.substring(0, dateparam.indexOf("\u2014"));
						s2 = dateparam.substring(dateparam.indexOf("\u2014") + 1);
					}
					// Bounds go through toCodeNumber and are appended unquoted, so a non-numeric
					// bound such as 'a-5' raises BusinessException before any query runs.
					sqlString.append(" and cCode>=").append(toCodeNumber(s1)).append(" and cCode<=").append(toCodeNumber(s2));
				} else {
					sqlString.append(" and cCode='").append(escapeSql(dateparam)).append("'");
				}
			}
		}
        ArrayList<String> pkList = new ArrayList<String>();
		StringBuffer qryTs = new StringBuffer();
		// catagoryparam must end with the three-character separator "','", which is cut off before
		// escaping. For A','B',' the list becomes ('A','B'). Only status-1 vouchers with no post
		// date match.
		qryTs.append("select cGUID as voucherid,cCode from GL_Voucher ")
                .append("where iYear=").append(Integer.parseInt(iYear.trim()))
                .append(" and iMonth=").append(iPeriod)
                .append(" and cVouTypeGUID in ('").append(escapeSqlList(catagoryparam.substring(0, catagoryparam.length() - 3)))
                .append("') and dPostDate is null and istatus=1 ")
                .append(sqlString.toString());

        Eso eso=new Eso(qryTs.toString(),null);
        List<Map> list = DbSvr.getDbService(null).executeQuery(eso);

		pkList.ensureCapacity(list.size());

        // The three calls run in order on the same cguids list: accounts and auxiliary books
        // first, then the check, then the last step. When isInit() is false, CodeException ex005
        // is thrown instead.
        if(GlVoucherWriteUtils.isInit()==true){
			boolean errorFlag = false;
			GlVoucherWriteAccountList aList=new GlVoucherWriteAccountList();
			try {
                aList.addGlAccountAndAssitBook(cguids,null);
                GlVoucherWriteUtils.exeCheck(cguids);
                GlVoucherWriteUtils.exeExpned(cguids);
			} catch (Exception e) {
				// Business and code exceptions reach the platform unchanged. Any other exception
				// is printed and only switches the form message to the failure text, without being
				// rethrown.
				if (e instanceof BusinessException) {
					throw (BusinessException) e;
				} else if (e instanceof CodeException) {
					throw (CodeException) e;
				} else {
					errorFlag = true;
					e.printStackTrace();
				}
			}
			if (errorFlag) {
				form.sendMessage("\u8bb0\u8d26\u4e0d\u6210\u529f\uff01");
			}else{
				form.sendMessage("\u8bb0\u8d26\u6210\u529f\uff01");
			}
        } else {
            throw new CodeException("ex005",new String[]{});
        }
    }

    @Override
    public void setValue(String key, String value) {

    }
	@Override
	public String getTempSql(DataMsgBus bus) {
		StringBuffer sql = new StringBuffer();
		String ymparam = GlVoucherWriteUtils.IsNull((String) bus.getValue("ymparam"));// 时间
		String rangparam = GlVoucherWriteUtils.IsNull((String) bus.getValue("rangparam"));// 选择范围
		String dateparam = GlVoucherWriteUtils.IsNull((String) bus.getValue("dateparam"));// 比较日期
		String cardparam = GlVoucherWriteUtils.IsNull((String) bus.getValue("cardparam"));// 输入凭证号
		String catagoryparam = GlVoucherWriteUtils.IsNull((String) bus.getValue("catagoryparam"));// 凭证选择
		String iYear = ymparam.substring(0, ymparam.indexOf('.'));// 取当前会计年
		// 取当前会计月
		int iPeriod = Integer.parseInt(ymparam.substring(ymparam.indexOf('.') + 1));

		StringBuffer sqlString = new StringBuffer();
		String[] sArray = null;
		String s1 = "", s2 = "";

		if ("".equals(rangparam)) {
            rangparam = "1";
        }
    // 1-所有未记账凭证， 2-指定日期前未记账凭证3-指定凭证号未记账凭证
		if (rangparam.equals("2")) {
			sqlString.append(" and dVouDate<'").append(escapeSql(dateparam)).append("'");
		} else if (rangparam.equals("3")) {
			dateparam = cardparam.replaceAll("\uff0c", ",");
			if (dateparam.indexOf(",") > 0) { // 表示有“，”
				StringBuilder sb = new StringBuilder();
				sArray = dateparam.split(",");
				if (sArray != null && sArray.length > 0) {
					for (int i = 0; i < sArray.length; i++) {
						sb.append(escapeSql(sArray[i])).append("','");
					}
					sqlString.append(" and cCode in ('").append(sb.substring(0, sb.length() - 2)).append(") ");
				} else {
					throw new BusinessException("\u51ed\u8bc1\u53f7\u4e0d\u7b26\u5408\u8981\u6c42\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01");
				}
			} else {
               // 当不包含，”时，如果包含“－”或者“—”，则认为是区间凭证号
				if (dateparam.indexOf("-") >= 0 || dateparam.indexOf("\u2014") >= 0) {
					if (dateparam.indexOf("-") >= 0) {
						s1 = dateparam.substring(0, dateparam.indexOf("-"));
						s2 = dateparam.substring(dateparam.indexOf("-") + 1);
					}
					if (dateparam.indexOf("\u2014") >= 0) {
						s1 = dateparam.substring(0, dateparam.indexOf("\u2014"));
						s2 = dateparam.substring(dateparam.indexOf("\u2014") + 1);
					}
					sqlString.append(" and cCode>=").append(toCodeNumber(s1)).append(" and cCode<=").append(toCodeNumber(s2));
				} else {
					sqlString.append(" and cCode='").append(escapeSql(dateparam)).append("'");
				}
			}
		}
		sql.append("where iYear=").append(Integer.parseInt(iYear.trim()))
            .append(" and iMonth=").append(iPeriod)
            .append(" and cVouTypeGUID in ('").append(escapeSqlList(catagoryparam.substring(0, catagoryparam.length() - 3)))
            .append("') and dPostDate is null and istatus=1 ")
            .append(sqlString.toString());
		return sql.toString();
	}

	// 单引号转义，用于拼入SQL字符串字面量
	private static String escapeSql(String value) {
		return value.replace("'", "''");
	}

	// 以 "','" 分隔的多个字符串字面量，逐项转义
	private static String escapeSqlList(String joined) {
		// The limit -1 keeps trailing empty parts, so rejoining keeps the separator count, and
		// A','O'x becomes A','O''x.
		String[] parts = joined.split("','", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append("','");
			}
			sb.append(escapeSql(parts[i]));
		}
		return sb.toString();
	}

	// 区间凭证号按数值比较
	private static long toCodeNumber(String value) {
		try {
			// Trimming allows spaces around the dash, so ' 10 - 20 ' gives 10 and 20. Text that is
			// not a valid long, overflow included, becomes a BusinessException.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new BusinessException("\u51ed\u8bc1\u53f7\u4e0d\u7b26\u5408\u8981\u6c42\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01");
		}
	}

}
