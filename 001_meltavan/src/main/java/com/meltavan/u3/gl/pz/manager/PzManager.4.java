package com.meltavan.u3.gl.pz.manager;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.DbSvr;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PzManager extends AbstractTransactionPlugin {

	/**
	 * 根据表名或报表明称获取别名.
	 *
	 * @param tabel 表名
	 * @return ait1..ait10, aitM, aitS, B, d, e, p, R or "";
	 */
	private String getAbbreviation(String tabel) {
		if ("CM_Customer".equalsIgnoreCase(tabel)) {
			return "B";
		} else if ("CM_Department".equalsIgnoreCase(tabel)) {
			return "d";
		} else if ("CM_Employee".equalsIgnoreCase(tabel)) {
			return "e";
		} else if ("CM_Supplier".equalsIgnoreCase(tabel)) {
			return "p";
		} else if ("GL_AcctIItemType00001".equalsIgnoreCase(tabel)) {
			return "ait1";
		} else if ("GL_AcctIItemType00002".equalsIgnoreCase(tabel)) {
			return "ait2";
		} else if ("GL_AcctIItemType00003".equalsIgnoreCase(tabel)) {
			return "ait3";
		} else if ("GL_AcctIItemType00004".equalsIgnoreCase(tabel)) {
			return "ait4";
		} else if ("GL_AcctIItemType00005".equalsIgnoreCase(tabel)) {
			return "ait5";
		} else if ("GL_AcctIItemType00006".equalsIgnoreCase(tabel)) {
			return "ait6";
		} else if ("GL_AcctIItemType00007".equalsIgnoreCase(tabel)) {
			return "ait7";
		} else if ("GL_AcctIItemType00008".equalsIgnoreCase(tabel)) {
			return "ait8";
		} else if ("GL_AcctIItemType00009".equalsIgnoreCase(tabel)) {
			return "ait9";
		} else if ("GL_AcctIItemType00010".equalsIgnoreCase(tabel)) {
			return "ait10";
		} else if ("CM_Material".equalsIgnoreCase(tabel)) {
			return "aitM";
		} else if ("CM_Storehouse".equalsIgnoreCase(tabel)) {
			return "aitS";
		} else if ("GL_REVEOUTACCTTYPE".equalsIgnoreCase(tabel)) {
			return "R";
		} else {
			return "";
		}
	}

	/**
	 * 获取凭证分录的现金流量信息.
	 *
	 * @param vouLineguid 分录GUID
	 * @return 现金流量列表
	 */
	public List<Map> getXjllOfVouLine(String vouLineguid) {
		String sql = "select ga.cName as cOppAcctName, gcf.cName as iCashItemName,"
				+ "case when gvc.cCashSubItemGUID is null then null "
				+ "else (select cName from GL_CashflowItem gcfim WHERE  gcfim.cguid=gvc.cCashSubItemGUID) "
				+ "end as iCashSubItemName,"
				+ "case when gvc.cOppAcctGUID is null then null " + "when gvc.cOppAcctGUID='' then null "
				+ "else substring(gvc.cOppAcctGUID,1,charindex('-',gvc.cOppAcctGUID)-1) "
				+ "end as iOppRows,gvc.iRows,gvc.cOppAcctGUID,"
				+ "gvc.cCashItemGUID,gvc.cCashSubItemGUID,cast (gvc.iCashFlowAMT as float) as iCashFlowAMT  "
				+ "from GL_VoucherLineCashflow gvc  " + "left join gl_account ga on ga.cguid=  "
				+ "substring(gvc.cOppAcctGUID,charindex('-',gvc.cOppAcctGUID)+1,LEN(gvc.cOppAcctGUID)-charindex('-',gvc.cOppAcctGUID)) "
				+ " left join GL_CashflowItem gcf on gcf.cGUID=gvc.cCashItemGUID " + " where cVouLineGUID='"
				+ vouLineguid + "'";
		DbSvr db = getAccount();
		List<Map> list = new ArrayList<Map>();
		list = db.getListResult(sql);
		return list;
	}

	/**
	 * 根据tempvouid获取凭证明细.
	 *
	 * @param tempvouid 临时凭证GUID
	 * @return 凭证明细列表
	 */
	public List getTempVoucherLineByGUID(String tempvouid) {
		String sql = "select * from v_gl_voucherline_temp where cVouGUID='" + tempvouid + "' order by iRows";
		DbSvr db = getAccount();
		return db.getListResult(sql);
	}

	/**
	 * 根据明细guid获取凭证明细信息.
	 *
	 * @param cguid 明细GUID
	 * @return 凭证明细
	 */
	public Map getTempVoucherLine(String cguid) {
		String sql = "select * from v_gl_voucherline_temp where cGUID='" + cguid + "'";
		DbSvr db = getAccount();
		return db.getOneRecorder(sql);
	}

	/**
	 * 老的会计科目期初余额
	 *
	 * @param cguid    科目GUID
	 * @param iAccYear    会计年
	 * @param iAccMonth    会计月
	 * @return Map Map
	 */
	public Map getKmYe_old(String cguid, String iAccYear, String iAccMonth) {
		String sql = "select * from v_gl_ab_acctbook where cAcctGUID='" + cguid + "' and iYear=" + iAccYear
				+ " and iMonth=" + iAccMonth;
		DbSvr db = getAccount();
		return db.getOneRecorder(sql);
	}

	/**
	 * Map getKmYe
	 *
	 * @param cguid    科目GUID
	 * @param iAccYear    会计年
	 * @param iAccMonth    会计月
	 * @return Map Map
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map getKmYe(String cguid, String iAccYear, String iAccMonth) {
		boolean bl = false;
		String cCurGUID = "select iNative from gl_currency where cGUID=(select top 1 cCurGUID from gl_account where cGUID='"
				+ cguid + "')";
		Map m = getAccount().getOneRecorder(cCurGUID);
		String curId = "";
		if (m != null && m.get("iNative") != null) {
			curId = m.get("iNative").toString();
		}
		if ("1".equals(curId) || "".equals(curId)) {
			bl = true;
		}
		// 本位币科目的_NF金额列取0，外币科目取原币金额
		String sql = "select *,"
				+ "case '" + (bl == true ? "1" : "0") + "' when '0' then iInitAMT_F else 0 end as iInitAMT_NF,"
				+ "case '" + (bl == true ? "1" : "0") + "' when '0' then iDebitAMT_F else 0 end as iDebitAMT_NF,"
				+ "case '" + (bl == true ? "1" : "0") + "' when '0' then iCreditAMT_F else 0 end as iCreditAMT_NF,"
				+ "case '" + (bl == true ? "1" : "0") + "' when '0' then iYearDebitAMT_F else 0 end as iYearDebitAMT_NF,"
				+ "case '" + (bl == true ? "1" : "0") + "' when '0' then iYearCreditAMT_F else 0 end as iYearCreditAMT_NF,"
				+ "case '" + (bl == true ? "1" : "0") + "' when '0' then balance_F else 0 end as balance_NF "
				+ "from v_gl_ab_acctbook where cAcctGUID='" + cguid + "' and iYear=" + iAccYear + " and iMonth="
				+ iAccMonth;
		DbSvr db = getAccount();
		return db.getOneRecorder(sql);
	}

	/**
	 * Map getAssistYe_old
	 *
	 * @param cguid    科目GUID
	 * @param assistFieldList    辅助核算项列表
	 * @param iAccYear    会计年
	 * @param iAccMonth    会计月
	 * @return Map Map
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map getAssistYe_old(String cguid, List<Map> assistFieldList,
			String iAccYear, String iAccMonth) {

		StringBuffer sql = new StringBuffer();

		sql.append("select ab.*,");
		sql.append("(case WHEN a.iBalanceDir>0 AND ab.iInitAMT<>0 THEN '借' WHEN a.iBalanceDir<0 AND ab.iInitAMT<>0 THEN '贷' ELSE '平' END) AS initDir,");
		sql.append("(case WHEN (a.iBalanceDir = 1) THEN ((ab.iInitAMT + ab.iDebitAMT) - ab.iCreditAMT) ELSE ((ab.iInitAMT - ab.iDebitAMT) + ab.iCreditAMT) end) AS balance,");
		sql.append("(case WHEN (a.iBalanceDir = 1) THEN ((ab.iInitAMT_F + ab.iDebitAMT_F) - ab.iCreditAMT_F) ELSE ((ab.iInitAMT_F - ab.iDebitAMT_F) + ab.iCreditAMT_F) end) AS balance_F,");
		sql.append("(case WHEN (a.iBalanceDir = 1) THEN ((ab.iInitQTY + ab.iDebitQTY) - ab.iCreditQTY) ELSE ((ab.iInitQTY - ab.iDebitQTY) + ab.iCreditQTY) end) AS balanceQTY,");
		sql.append("(case WHEN ((a.iBalanceDir = 1) AND (ab.iInitAMT + ab.iDebitAMT - ab.iCreditAMT>0)) OR ((a.iBalanceDir = -1) AND (ab.iInitAMT - ab.iDebitAMT + ab.iCreditAMT<0)) THEN '借' WHEN ((a.iBalanceDir = 1) AND (ab.iInitAMT + ab.iDebitAMT - ab.iCreditAMT=0)) OR ((a.iBalanceDir = -1) AND (ab.iInitAMT - ab.iDebitAMT + ab.iCreditAMT=0)) THEN '平' ELSE '贷' END) AS balDir");
		sql.append(" from");
		// 汇总辅助账
		sql.append("(select cacctguid,");
		sql.append("sum(iInitAMT) as iInitAMT,sum(iInitAMT_F) as iInitAMT_F,sum(iInitQTY) as iInitQTY,");
		sql.append("sum(iDebitAMT) as iDebitAMT,sum(iDebitAMT_F) as iDebitAMT_F,sum(iDebitQTY) as iDebitQTY,");
		sql.append("sum(iCreditAMT) as iCreditAMT,sum(iCreditAMT_F) as iCreditAMT_F,sum(iCreditQTY) as iCreditQTY,");
		sql.append("sum(iYearDebitAMT) as iYearDebitAMT,sum(iYearDebitAMT_F) as iYearDebitAMT_F,sum(iYearDebitQTY) as iYearDebitQTY,");
		sql.append("sum(iYearCreditAMT) as iYearCreditAMT,sum(iYearCreditAMT_F) as iYearCreditAMT_F,sum(iYearCreditQTY) as iYearCreditQTY");
		sql.append(" from gl_assistbook where cacctguid='" + cguid + "' and iYear=" + iAccYear + " and iMonth="+ iAccMonth);
		for (Map fieldmap : assistFieldList) {
			sql.append(" and " + fieldmap.get("cAssistFieldName") + "='"
					+ fieldmap.get("cAssistDataGUID") + "'");
		}
		sql.append(" group by cacctguid) ab LEFT OUTER JOIN dbo.GL_Account a ON ab.cAcctGUID = a.cGUID");

		DbSvr db = getAccount();
		return db.getOneRecorder(sql.toString());
	}

	/**
	 * Map getAssistYe
	 *
	 * @param cguid    科目GUID
	 * @param assistFieldList    辅助核算项列表
	 * @param iAccYear    会计年
	 * @param iAccMonth    会计月
	 * @return Map Map
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map getAssistYe(String cguid, List<Map> assistFieldList,
			String iAccYear, String iAccMonth) {

		String cCurGUID = "select iNative from gl_currency where cGUID=(select top 1 cCurGUID from gl_account where cGUID='"
				+ cguid + "')";
		Map m = getAccount().getOneRecorder(cCurGUID);
		String curId = "";
		if (m != null && m.get("iNative") != null) {
			curId = m.get("iNative").toString();
		}

		StringBuffer sql = new StringBuffer();

		sql.append("select ab.*,");
		sql.append("(case WHEN a.iBalanceDir>0 AND ab.iInitAMT<>0 THEN '借' WHEN a.iBalanceDir<0 AND ab.iInitAMT<>0 THEN '贷' ELSE '平' END) AS initDir,");
		sql.append("(case WHEN (a.iBalanceDir = 1) THEN ((ab.iInitAMT + ab.iDebitAMT) - ab.iCreditAMT) ELSE ((ab.iInitAMT - ab.iDebitAMT) + ab.iCreditAMT) end) AS balance,");
		sql.append("(case WHEN (a.iBalanceDir = 1) THEN ((ab.iInitAMT_NF + ab.iDebitAMT_NF) - ab.iCreditAMT_NF) ELSE ((ab.iInitAMT_NF - ab.iDebitAMT_NF) + ab.iCreditAMT_NF) end) AS balance_NF,");
		sql.append("(case WHEN (a.iBalanceDir = 1) THEN ((ab.iInitQTY + ab.iDebitQTY) - ab.iCreditQTY) ELSE ((ab.iInitQTY - ab.iDebitQTY) + ab.iCreditQTY) end) AS balanceQTY,");
		sql.append("(case WHEN ((a.iBalanceDir = 1) AND (ab.iInitAMT + ab.iDebitAMT - ab.iCreditAMT>0)) OR ((a.iBalanceDir = -1) AND (ab.iInitAMT - ab.iDebitAMT + ab.iCreditAMT<0)) THEN '借' WHEN ((a.iBalanceDir = 1) AND (ab.iInitAMT + ab.iDebitAMT - ab.iCreditAMT=0)) OR ((a.iBalanceDir = -1) AND (ab.iInitAMT - ab.iDebitAMT + ab.iCreditAMT=0)) THEN '平' ELSE '贷' END) AS balDir");
		sql.append(" from");
		// 汇总辅助账
		sql.append("(select cacctguid,");
		sql.append("sum(iInitAMT) as iInitAMT,");
		// 仅当iNative为'0'（外币科目）时_NF金额列取原币金额，否则取0
		sql.append("case '" + curId + "' when '0' then sum(iInitAMT_F) else 0 end as iInitAMT_NF,");
		sql.append("sum(iInitQTY) as iInitQTY,");
		sql.append("sum(iDebitAMT) as iDebitAMT,");
		sql.append("case '" + curId + "' when '0' then sum(iDebitAMT_F) else 0 end as iDebitAMT_NF,");
		sql.append("sum(iDebitQTY) as iDebitQTY,");
		sql.append("sum(iCreditAMT) as iCreditAMT,");
		sql.append("case '" + curId + "' when '0' then sum(iCreditAMT_F) else 0 end as iCreditAMT_NF,");
		sql.append("sum(iCreditQTY) as iCreditQTY,");

		sql.append("sum(iYearDebitAMT) as iYearDebitAMT,");
		sql.append("case '" + curId + "' when '0' then sum(iYearDebitAMT_F) else 0 end as iYearDebitAMT_NF,");
		sql.append("sum(iYearDebitQTY) as iYearDebitQTY,");
		sql.append("sum(iYearCreditAMT) as iYearCreditAMT,");
		sql.append("case '" + curId + "' when '0' then sum(iYearCreditAMT_F) else 0 end as iYearCreditAMT_NF,");
		sql.append("sum(iYearCreditQTY) as iYearCreditQTY");
		sql.append(" from gl_assistbook where cacctguid='" + cguid + "' and iYear=" + iAccYear + " and iMonth="+ iAccMonth);
		for (Map fieldmap : assistFieldList) {
			sql.append(" and " + fieldmap.get("cAssistFieldName") + "='"
					+ fieldmap.get("cAssistDataGUID") + "'");
		}
		sql.append(" group by cacctguid) ab LEFT OUTER JOIN dbo.GL_Account a ON ab.cAcctGUID = a.cGUID");

		DbSvr db = getAccount();
		return db.getOneRecorder(
				RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(
						sql.toString()));
	}

	/**
	 * Map getWjzJe
	 *
	 * @param cguid    科目GUID
	 * @param iAccYear    会计年
	 * @param iAccMonth    会计月
	 * @param post_cguid    排除的凭证GUID
	 * @return Map Map
	 */
	public Map getWjzJe(String cguid, String iAccYear, String iAccMonth,String post_cguid) {
		String sql = "select sum(iDebitAMT) as debit,sum(iCreditAMT) as credit from v_gl_voucherline where";
		if (post_cguid != null && post_cguid.trim().length() > 0) {
			sql += " cVouGUID!='" + post_cguid + "' and";
		}
		sql += " iStatus=1 and (cPosterGUID is null) and cAcctGUID='" + cguid+ "' and iYear*12+iMonth<="+ (Integer.parseInt(iAccMonth) + Integer.parseInt(iAccYear) * 12)
				+ " group by cAcctGUID";
		DbSvr db = getAccount();
		return db.getOneRecorder(sql);
	}

	/**
	 * Map getWjzJe
	 *
	 * @param cguid 科目GUID
	 * @param assistFieldList 辅助核算项列表
	 * @param iAccYear 会计年
	 * @param iAccMonth 会计月
	 * @param post_cguid 排除的凭证GUID
	 * @return Map
	 */
	@SuppressWarnings("JoinStringUsage")
	public Map getWjzJe(String cguid, List<Map> assistFieldList, String iAccYear, String iAccMonth, String post_cguid) {
		String sql = "select sum(iDebitAMT) as debit,sum(iCreditAMT) as credit from v_gl_voucherline where";
		if (post_cguid != null && post_cguid.trim().length() > 0) {
			sql += " cVouGUID!='" + post_cguid + "' and ";
		}
		if (assistFieldList != null && assistFieldList.size() > 0) {
			for (Map fieldmap : assistFieldList) {
				sql += " " + fieldmap.get("cAssistFieldName") + "='"
						+ fieldmap.get("cAssistDataGUID") + "' and ";
			}
		}
		sql += " iStatus=1 and (cPosterGUID is null) and cAcctGUID='" + cguid + "' and iYear*12+iMonth<="+ (Integer.parseInt(iAccMonth) + Integer.parseInt(iAccYear) * 12)
				+ " group by cAcctGUID";
		DbSvr db = getAccount();
		return db.getOneRecorder(sql);
	}

	/**
	 * Map getBqWjzJe
	 *
	 * @param cguid    科目GUID
	 * @param assistFieldList    辅助核算项列表
	 * @param iAccYear    会计年
	 * @param iAccMonth    会计月
	 * @return Map Map
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map getBqWjzJe(String cguid, List<Map> assistFieldList,
			String iAccYear, String iAccMonth) {
		StringBuffer sql = new StringBuffer();

		sql.append("select sum(iDebitAMT) as iDebitAMT,sum(iCreditAMT) as iCreditAMT,sum(iDebitAMT_F) as iDebitAMT_F,sum(iCreditAMT_F) as iCreditAMT_F,sum(iDebitQTY) as iDebitQTY,sum(iCreditQTY) as iCreditQTY from v_gl_voucherline where iStatus=1 and (cPosterGUID is null) and cAcctGUID='"
						+ cguid
						+ "' and iYear="
						+ iAccYear
						+ " and iMonth="
						+ iAccMonth);
		for (Map fieldmap : assistFieldList) {
			sql.append(" and " + fieldmap.get("cAssistFieldName") + "='"
					+ fieldmap.get("cAssistDataGUID") + "'");
		}

		DbSvr db = getAccount();
		return db.getOneRecorder(sql.toString());
	}

	/**
	 * Map getFs
	 *
	 * @param cguid    科目GUID
	 * @param assistFieldList    辅助核算项列表
	 * @param iAccYear    会计年
	 * @param iAccMonths    会计月集合，如(1,2,3)
	 * @param postFlag    1:已记账 0:未记账 其他:全部
	 * @param post_cguid    排除的凭证GUID
	 * @return Map Map
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map getFs(String cguid, List<Map> assistFieldList, String iAccYear,
			String iAccMonths, int postFlag, String post_cguid) {
		StringBuffer sql = new StringBuffer();

		sql.append("select sum(iDebitAMT) as iDebitAMT,sum(iCreditAMT) as iCreditAMT,sum(iDebitAMT_F) as iDebitAMT_F,sum(iCreditAMT_F) as iCreditAMT_F,sum(iDebitQTY) as iDebitQTY,sum(iCreditQTY) as iCreditQTY from v_gl_voucherline where iStatus=1 and cAcctGUID='"
						+ cguid
						+ "' and iYear="
						+ iAccYear
						+ " and iMonth in "
						+ iAccMonths + " ");
		if (postFlag == 1) {
			sql.append("and (cPosterGUID is not null) ");
		} else if (postFlag == 0) {
			sql.append("and (cPosterGUID is null) ");
		}
		if (post_cguid != null && post_cguid.toString().length() > 0) {
			sql.append(" and cVouGUID!='" + post_cguid + "' ");
		}
		if (assistFieldList != null) {
			for (Map fieldmap : assistFieldList) {
				sql.append(" and " + fieldmap.get("cAssistFieldName") + "='"
						+ fieldmap.get("cAssistDataGUID") + "'");
			}
		}

		DbSvr db = getAccount();
		return db.getOneRecorder(sql.toString());
	}

	/**
	 * Map getWjzJeBfVouDate_old
	 *
	 * @param cguid    科目GUID
	 * @param assistFieldList    辅助核算项列表
	 * @param vou_date    凭证日期
	 * @param post_cguid    排除的凭证GUID
	 * @return Map Map
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map getWjzJeBfVouDate_old(String cguid, List<Map> assistFieldList,
			String vou_date, String post_cguid) {
		StringBuffer sql = new StringBuffer();

		sql.append("select sum(iDebitAMT) as iDebitAMT,sum(iCreditAMT) as iCreditAMT,sum(iDebitAMT_F) as iDebitAMT_F,sum(iCreditAMT_F) as iCreditAMT_F,sum(iDebitQTY) as iDebitQTY,sum(iCreditQTY) as iCreditQTY  from v_gl_voucherline where");
		if (post_cguid != null
				&& post_cguid.trim().length() > 0) {
			sql.append(" cVouGUID!='" + post_cguid + "' and");
		}
		sql.append(" iStatus=1 and (cPosterGUID is null) and cAcctGUID='"
				+ cguid + "'");
		sql.append(" and convert(varchar(100),dVouDate,23)<='"+vou_date + "'");
		for (Map fieldmap : assistFieldList) {
			sql.append(" and " + fieldmap.get("cAssistFieldName") + "='"
					+ fieldmap.get("cAssistDataGUID") + "'");
		}
		sql.append("group by cAcctGUID");

		DbSvr db = getAccount();
		return db.getOneRecorder(sql.toString());
	}

	/**
	 * Map getWjzJeBfVouDate
	 *
	 * @param cguid    科目GUID
	 * @param assistFieldList    辅助核算项列表
	 * @param vou_date    凭证日期
	 * @param post_cguid    排除的凭证GUID
	 * @return Map Map
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map getWjzJeBfVouDate(String cguid, List<Map> assistFieldList,
			String vou_date, String post_cguid) {

		Map m = getPeriodM(vou_date);
		String sdate = m.get("dbegindate").toString().split(" ")[0];

		boolean bl = false;
		String cCurGUID = "select iNative from gl_currency where cGUID=(select cCurGUID from gl_account where cGUID='"
				+ cguid + "')";
		m = getAccount().getOneRecorder(cCurGUID);
		String curId = "";
		if (m != null && m.get("iNative") != null) {
			curId = m.get("iNative").toString();
		}
		if ("1".equals(curId) || "".equals(curId)) {
			bl = true;
		}
		StringBuffer sql = new StringBuffer();

		sql.append("select sum(iDebitAMT) as iDebitAMT,sum(iCreditAMT) as iCreditAMT,case '" + (bl == true ? "1" : "0") + "' when '0' then sum(iDebitAMT_F) else 0 end as iDebitAMT_F,case '" + (bl == true ? "1" : "0") + "' when '0' then sum(iCreditAMT_F) else 0 end as iCreditAMT_F,sum(iDebitQTY) as iDebitQTY,sum(iCreditQTY) as iCreditQTY  from v_gl_voucherline where");
		if (post_cguid != null
				&& post_cguid.trim().length() > 0) {
			sql.append(" cVouGUID!='" + post_cguid + "' and");
		}
		sql.append(" iStatus=1 and (cPosterGUID is null) and cAcctGUID='"
				+ cguid + "'");
		sql.append(" and convert(varchar(100),dVouDate,23)>='" + sdate+"'");
		sql.append(" and convert(varchar(100),dVouDate,23)<='" + vou_date+ "'");
		for (Map fieldmap : assistFieldList) {
			sql.append(" and " + fieldmap.get("cAssistFieldName") + "='"
					+ fieldmap.get("cAssistDataGUID") + "'");
		}
		sql.append("group by cAcctGUID");

		DbSvr db = getAccount();
		return db.getOneRecorder(sql.toString());
	}


}
