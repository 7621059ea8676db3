package com.meltavan.u3.gl.pz.manager;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.view.DataMsgBus;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PzManager extends AbstractTransactionPlugin {
	/**
	 * 获取指定科目截至凭证日期、符合指定辅助项的未记账发生额
	 * 
	 * @param acctGuid
	 * @param assistMessage
	 * @param vouDate
	 * @param exclVouId
	 */
	public Map getAllWjzJeBfVouDate(String acctGuid, List<Map> assistMessage,
			String vouDate, String exclVouId) {
		String tempSql = "select iNative from gl_currency where cGUID=(select cCurGUID from gl_account where cGUID='"
				+ acctGuid + "')";
		Map tempMap = getAccount().getOneRecorder(tempSql);
		String curType = "";
		if (tempMap != null && tempMap.get("iNative") != null) {
			curType = tempMap.get("iNative").toString();
		}
		if ("1".equals(curType) || "".equals(curType)) {
			curType = "1";
		} else {
			curType = "0";
		}
		StringBuffer sb = new StringBuffer();
		sb
				.append("select sum(iDebitAMT) as iDebitAMT,sum(iCreditAMT) as iCreditAMT,")
				.append(
						"case '" + curType
								+ "' when '0' then sum(iDebitAMT_F) else 0 end as iDebitAMT_F,")
				.append(
						"case '" + curType
								+ "' when '0' then sum(iCreditAMT_F) else 0 end as iCreditAMT_F,")
				.append(
						"sum(iDebitQTY) as iDebitQTY,sum(iCreditQTY) as iCreditQTY ")
				.append(" from v_gl_voucherline where");

		if (exclVouId != null && exclVouId.trim().length() > 0) {
			sb.append(" cVouGUID!='").append(exclVouId).append("' and");
		}
		sb
				.append(
						" iStatus=1 and (cPosterGUID is null) and cAcctGUID='")
				.append(acctGuid).append(
						"' and convert(varchar(100),dVouDate,23)<='").append(
						vouDate).append("'");
		for (Map assistMap : assistMessage) {
			sb.append(" and ").append(assistMap.get("cAssistFieldName"))
					.append("=").append("'").append(
							assistMap.get("cAssistDataGUID")).append("'");
		}
		sb.append("group by cAcctGUID");
		return getAccount().getOneRecorder(sb.toString());
	}

	/**
	 * 判断凭证是否断号
	 * 
	 * @param iYear
	 * @param iMonth
	 * @param cVouType
	 * @return
	 */
	public Map ifVoucherBreak(String iYear, String iMonth, String cVouType) {
		String sql = "select count(*) as voucount,max(cast(cCode as integer)) as maxcode from gl_voucher where (iStatus=1 or iStatus=2) "
				+ " and iYear="
				+ iYear
				+ " and iMonth="
				+ iMonth
				+ " and cVouTypeGUID='" + cVouType + "'";
		Map rek = getAccount().getOneRecorder(sql);
		return rek;
	}

	/**
	 * 处理凭证断号问题
	 * 
	 * @param iYear
	 * @param iMonth
	 * @param cVouType
	 * @throws SQLException
	 */
	public void tidyPzCode(String iYear, String iMonth, String cVouType)
			throws SQLException {
		getAccount().update(
				"exec P_GL_VoucherCodeTidy " + iYear + "," + iMonth + ",'"
						+ cVouType + "'");
	}

	/**
	 * 查询凭证关联数据
	 * 
	 * @param cVouGuid
	 * @return
	 */
	public List getPzRelation(String cVouGuid) {
		cVouGuid = cVouGuid == null ? "" : cVouGuid;
		String sql = "select distinct gvb.billGUID,"
				+ "gvb.formid,gvb.formname,gvb.guidField,gvb.cCode,gvb.otherItem,gv.cSysType"
				+ " from v_voucher_billquery gvb,gl_voucher gv"
				+ " where gvb.relaGUID in (select cSMainID from co_relationMain where cDMainID='"
				+ cVouGuid + "')" + " and gv.cGUID='" + cVouGuid + "'";

		List rekList = new ArrayList();
		rekList = getAccount().getListResult(sql);
		return rekList;
	}

	/**
	 * 浏览
	 * 
	 * @param iYear
	 * @param iMonth
	 * @param iTaxSign
	 * @param cUserGUID
	 * @return
	 */
	public List getBrowseList(String iYear, String iMonth, String iTaxSign,
			String cUserGUID) {
		String permissDateString = getAllPzGUIDSbyUserGUID(cUserGUID);
		StringBuffer sb = new StringBuffer();
		sb
				.append(
						"select gver.cGUID from GL_Voucher gver inner join GL_VoucherType gvt on gver.cVouTypeGUID=gvt.cGUID inner join pl_user pus on gver.cCreatorGUID=pus.cPKID ")
				.append(" where gver.iYear=").append(iYear).append(
						" and gver.iMonth=").append(iMonth).append(
						iTaxSign != null && "true".equals(iTaxSign)
								? " and gver.iTaxSign=1 "
								: "");
		sb.append(" and gver.cguid not in (").append(permissDateString).append(
				")");
		sb.append(" order by gver.cVouTypeGUID,cast(gver.cCode as integer)");
		String qetSql = RightConstructSqlPlugin.getInstance()
				.getDataRightSqlBySql(sb.toString());
		return getAccount().getListResult(qetSql);
	}

	/**
	 * 查询科目与内码
	 * 
	 * @param table
	 * @param guid
	 * @param code
	 * @param name
	 * @param contents
	 * @return
	 */
	public List getAcData(String table, String guid, String code, String name,
			int ended, String contents) {
		StringBuffer str = new StringBuffer();
		str.append("select ").append(guid).append(",").append(code).append(",")
				.append(name).append(" from ").append(table).append(" where ")
				.append(code).append(" like ").append("'%").append(contents)
				.append("%' or ").append(name).append(" like '%").append(
						contents).append("%'");
		return getAccount().getListResult(str.toString());
	}

	/**
	 * 查询凭证是否被定在某段码段中
	 * 
	 * @param cVouGuid
	 * @return
	 */
	public List vouBookIn(String cVouGuid) {
		String sql = "select * from gl_voucherbookin b,(select * from gl_voucher where cGUID='"
				+ cVouGuid
				+ "')"
				+ " v where v.iYear=b.iYear and v.iMonth=b.iMonth and v.cVouTypeGUID=b.cVouTypeGUID"
				+ " and v.cCode is not null and cast(v.cCode as integer)>=cast(b.cCodeFrom as integer) and cast(v.cCode as integer)<=cast(b.cCodeTo as integer)";
		return getAccount().getListResult(sql);
	}

	// 获取本期该凭证类别有效凭证的最晚日期
	public String getLastVouDate(String year, String month, String vouTypeGuid) {
		String sql = "select convert(varchar(10),max(dVouDate),120) as maxDate "
				+ "from gl_voucher " + "where iStatus=1 and iYear="
				+ year
				+ " and iMonth="
				+ month
				+ " and cvoutypeguid='"
				+ vouTypeGuid
				+ "'";
		Map tempDate = getAccount().getOneRecorder(sql);
		if (tempDate != null && tempDate.get("maxDate") != null) {
			return tempDate.get("maxDate").toString();
		} else {
			return null;
		}

	}

	// 获取该凭证类别的最晚凭证日期
	public String getLastVDateOfSsystem(String vouTypeGuid) {
		String sql = "select convert(varchar(10),max(dVouDate),120) as maxDate "
				+ "from gl_voucher " + "where cvoutypeguid='"
				+ vouTypeGuid
				+ "'";
		Map tempDate = getAccount().getOneRecorder(sql);
		if (tempDate != null && tempDate.get("maxDate") != null) {
			return tempDate.get("maxDate").toString();
		} else {
			return null;
		}

	}

	// 获取该期间的起始日期
	public String getFirstDateOfPeriod(String iyear, String imonth) {
		String sql = "select top 1 convert(varchar(10),dbegindate,120) as dbegindate from gl_period where iyear="
				+ iyear + " and imonth=" + imonth + " and ileaf=1";
		Map tempDate = getAccount().getOneRecorder(sql);
		if (tempDate != null && tempDate.get("dbegindate") != null) {
			return tempDate.get("dbegindate").toString();
		} else {
			return null;
		}
	}

	// 通过单据guid和时间戳来查询关联业务单据表中的数据，每1000条分批查询
	public int isYwModifyOrDelete(List<Map> list) {
		StringBuffer sb = new StringBuffer();
		int forsize = 1000;
		int num = 0;
		int num2 = list.size() / forsize;
		int num3 = list.size() % forsize;
		for (int a = 0; a < num2; a++) {
			sb.append("select count(*) from V_VouRelation where");
			for (int index = 0 + forsize * a, index1 = 1 + forsize * a; index < forsize * (a + 1); index++, index1++) {
				Map tempMap = list.get(index);
				sb.append(index1 - forsize * a == 1 ? "(" : " or (");
				sb.append(" cGUID='").append(tempMap.get("billGUID").toString())
						.append("' and cTimeStamp='").append(
								tempMap.get("billStamp").toString()).append("'");
				sb.append(")");
			}
			num += (Integer) (getAccount().getNumberResult(sb.toString()));
			sb = new StringBuffer("");
		}
		if (num3 > 0) {
			sb.append("select count(*) from V_VouRelation where");
			for (int index = 0 + forsize * num2, index1 = 1 + forsize * num2; index < list
					.size(); index++, index1++) {
				Map tempMap = list.get(index);
				sb.append((index1 - forsize * (num2)) == 1 ? "(" : " or (");
				sb.append(" cGUID='").append(tempMap.get("billGUID").toString())
						.append("' and cTimeStamp='").append(
								tempMap.get("billStamp").toString()).append("'");
				sb.append(")");
			}
			num += (Integer) (getAccount().getNumberResult(sb.toString()));
			sb = new StringBuffer("");
		}

		return num;
	}

	/**
	 * 获取设置了打印汇总科目的科目信息
	 */
	public List getPrintGatherList() {
		StringBuffer sb = new StringBuffer();
		sb
				.append("select g1.cGUID,g1.cCode,g1.cName,g1.cPrintGatherGUID,")
				.append(
						"g2.cCode as cPrintGatherCode,g2.cName as cPrintGatherName from gl_account g1 ")
				.append(
						"inner JOIN gl_account g2 on g1.cPrintGatherGUID = g2.cGUID where ")
				.append(
						"g1.iStatus=1 and (g1.cPrintGatherGUID is not null and g1.cPrintGatherGUID!='')")
				.append(" order by g1.cCode");
		String sql = RightConstructSqlPlugin.getInstance()
				.getDataRightSqlBySql(sb.toString());
		return this.getAccount().getListResult(sql);
	}

	public Map getParentAcct(String acctId) {
		String sSql = "select cGUID,cCode,cName,cParentID from GL_account where cGUID='"
				+ acctId + "' and cParentID!='000000'";
		sSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(
				sSql);
		return getAccount().getOneRecorder(sSql);
	}

	/**
	 * 查询同期同类别中编号在该凭证之后且已审核或已记账的凭证
	 * 
	 * @param cVouId
	 * @return
	 */
	public List getBackVou_HaveDo(String cVouId) {
		String sql = "select * from gl_voucher v,(select * from gl_voucher where cGUID='"
				+ cVouId
				+ "') v1 where cast(v.cCode as integer)>cast(v1.cCode as integer) and v.cVoutypeGUID=v1.cVoutypeGUID"
				+ " and (v.cPosterGUID!='' or v.cAuditorGUID!='') "
				+ " and v.iYear=v1.iYear and v.iMonth=v1.iMonth and v.iStatus=1";
		return getAccount().getListResult(sql);
	}

	/**
	 * 通过期间和凭证类别来获得该期间该类别凭证的最后日期
	 */
	public String getLastDateOfVoucher(String iyear, String imonth,
			String cvoutypeguid) {
		String sql = "select max(dVouDate) as maxDate from gl_voucher where iYear="
				+ iyear
				+ " and iMonth="
				+ imonth
				+ " and cVouTypeGUID='"
				+ cvoutypeguid + "'";
		Map tempMap = getAccount().getOneRecorder(sql);
		String maxDate = null;
		if (tempMap != null && tempMap.get("maxDate") != null) {
			maxDate = tempMap.get("maxDate").toString();
		}
		return maxDate;
	}

	/**
	 * 查询本期存在非该操作员制单、未审核未记账凭证的凭证类别
	 * 
	 * @param userId
	 * @param iYear
	 * @param iMonth
	 * @return List
	 */
	public List<Map> getRelaPzlx(String userId, String iYear, String iMonth) {
		String sSql = "select * from gl_vouchertype where cGUID in "
				+ "(select DISTINCT(cVouTypeGUID) from gl_voucher "
				+ "where iStatus=1 and cPosterGUID is null and cAuditorGUID is null "
				+ "and cCreatorGUID!='" + userId + "' " + "and iYear="
				+ iYear + " and iMonth=" + iMonth + ")";
		List<Map> tempList = getAccount().getListResult(sSql);
		return tempList;
	}

	/**
	 * 获取有效的当前期间的凭证的总数
	 * 
	 * @param iYear
	 * @param iMonth
	 * @return
	 */
	public Map getAllYxVouNumOfThisPeriod(String iYear, String iMonth) {
		String sSql = "select count(*) as vouNum from gl_voucher where iStatus=1 and iYear="
				+ iYear + " and iMonth=" + iMonth;
		Map tempMap = getAccount().getOneRecorder(sSql);
		return tempMap;
	}

	/**
	 * 获取有效的当前期间(总账,计征,计提,计结，专项结转)的凭证的总数
	 * 
	 * @param iYear
	 * @param iMonth
	 * @return
	 */
	public Map getAllYxVouNumOfTPTM(String iYear, String iMonth, String type) {
		String sSql = "select count(*) as vouNum from gl_voucher where iStatus=1 and iYear="
				+ iYear + " and iMonth=" + iMonth;
		if (type != null && (!"".equals(type)) && (!"GL".equalsIgnoreCase(type))) {// 如果是专项结转
			sSql += " and cSysType='" + type + "'";
		}
		Map tempMap = getAccount().getOneRecorder(sSql);
		return tempMap;
	}

	/**
	 * 获取有效的当前期间的凭证的未记账数量
	 * 
	 * @param iYear
	 * @param iMonth
	 * @return
	 */
	public String getUnPostedVouNumOfThisPeriod(String iYear, String iMonth) {
		String sSql = "select count(*) from gl_voucher where iStatus=1 and cPosterGUID is null and iYear="
				+ iYear + " and iMonth=" + iMonth;
		String tempStr = (String) getAccount().getStringResult(sSql);
		tempStr = tempStr == null ? "0" : tempStr;
		return tempStr;
	}

	/**
	 * 获取有效的当前期间的凭证的未记账数量,仅统计已有审核人的凭证
	 * 
	 * @param iYear
	 * @param iMonth
	 * @return
	 */
	public String getUnPostedVouNumOfThisPeriodAudit(String iYear, String iMonth) {
		String sSql = "select count(*) from gl_voucher where iStatus=1 and cPosterGUID is null and iYear="
				+ iYear + " and iMonth=" + iMonth + " and cAuditorGUID is not null";
		String tempStr = (String) getAccount().getStringResult(sSql);
		tempStr = tempStr == null ? "0" : tempStr;
		return tempStr;
	}

	/**
	 * 获取有效的当前期间(总账,计征,计提,计结，专项结转)的凭证的未记账数量
	 * 
	 * @param iYear
	 * @param iMonth
	 * @return
	 */
	public String getUnPostedVouNumOfTPTM(String iYear, String iMonth,
			String type) {
		String sSql = "select count(*) from gl_voucher where iStatus=1 and cPosterGUID is null and iYear="
				+ iYear + " and iMonth=" + iMonth;
		if (type != null && (!"".equals(type)) && (!"GL".equalsIgnoreCase(type))) {// 如果是专项结转
			sSql += " and cSysType='" + type + "'";
		}
		String tempStr = (String) getAccount().getStringResult(sSql);
		tempStr = tempStr == null ? "0" : tempStr;
		return tempStr;
	}

	/**
	 * 获取有效的当前期间的凭证的未记账数量,仅统计已有审核人的凭证
	 * 
	 * @param iYear
	 * @param iMonth
	 * @return
	 */
	public String getUnPostedVouNumOfTPTMAudit(String iYear, String iMonth,
			String type) {
		String sSql = "select count(*) from gl_voucher where iStatus=1 and cPosterGUID is null and iYear="
				+ iYear + " and iMonth=" + iMonth + " and cAuditorGUID is not null";
		if (type != null && (!"".equals(type)) && (!"GL".equalsIgnoreCase(type))) {// 如果是专项结转
			sSql += " and cSysType='" + type + "'";
		}
		String tempStr = (String) getAccount().getStringResult(sSql);
		tempStr = tempStr == null ? "0" : tempStr;
		return tempStr;
	}

	/**
	 * @param iYear
	 * @param iMonth
	 * @return
	 */
	public List<Map> getAllPosted(String iYear, String iMonth) {
		String sSql = "select cGUID from gl_voucher where iStatus=1 "
				+ " and cPosterGUID is not null and iYear=" + iYear
				+ " and iMonth=" + iMonth;
		return getAccount().getListResult(sSql);
	}

	/**
	 * 计征和计提结转的记账凭证
	 * 
	 * @param iYear
	 * @param iMonth
	 * @param type
	 * @return
	 */
	public List<Map> getAllPostedOfTPTM(String iYear, String iMonth, String type) {
		String sSql = "select cGUID from gl_voucher where iStatus=1 "
				+ " and cPosterGUID is not null and iYear=" + iYear
				+ " and iMonth=" + iMonth;
		if (type != null && (!"".equals(type)) && (!"GL".equalsIgnoreCase(type))) {// 如果是专项结转
			sSql += " and cSysType='" + type + "'";
		}
		return getAccount().getListResult(sSql);
	}

	/**
	 * 获取本期已审核未记账的凭证（无现金流量）
	 * 
	 * @param iYear
	 * @param iMonth
	 * @return List<Map>
	 */
	public List<Map> getCanUnAuditVouNumOfThisPeriod(String iYear,
			String iMonth) {
		String sSql = "select cguid from gl_voucher where iStatus=1 and cPosterGUID is null "
				+ "and cAuditorGUID is not null and iYear="
				+ iYear
				+ " and iMonth="
				+ iMonth
				+ " and cguid not in "
				+ "( select DISTINCT(cvouguid) from gl_voucherline where icheckamt!=0 or icheckamt_f!=0 or icaimport=1 )";
		return getAccount().getListResult(sSql);
	}

	/**
	 * 获取计征和计提结转的弃审凭证
	 * 
	 * @param iYear
	 * @param iMonth
	 * @param type
	 * @return
	 */
	public List<Map> getCanUnAuditVouNumOfTPTM(String iYear, String iMonth,
			String type) {
		String sSql = "select cguid from gl_voucher where iStatus=1 and cPosterGUID is null "
				+ "and cAuditorGUID is not null and iYear="
				+ iYear
				+ " and iMonth="
				+ iMonth
				+ " and cguid not in "
				+ "( select DISTINCT(cvouguid) from gl_voucherline where icheckamt!=0 or icheckamt_f!=0 or icaimport=1 )";
		if (!"".equals(type)) {
			sSql += " and cSysType='" + type + "'";
		}
		return getAccount().getListResult(sSql);
	}

	/**
	 * 将本期已审核未记账的凭证的审核人清除
	 * 
	 * @param iYear
	 * @param iMonth
	 * @param ly
	 */
	public void unAuditVouOfThisPeriod(String iYear, String iMonth, String ly) {
		DataMsgBus msgBus = new DataMsgBus();
		msgBus.setNewAction("unauditall");
		msgBus.send("iYear", iYear);
		msgBus.send("iMonth", iMonth);
		msgBus.send("ly", ly);
		doSubmitAction(null, msgBus);
	}

	/**
	 * 获取本期非该操作员制单的未审核未记账凭证
	 * 
	 * @return
	 */
	public List<Map> getAllAudit(String cUserGUID, String iYear, String iMonth) {
		String sSql = "select * from v_gl_voucher where iStatus=1 and cPosterGUID is null and cAuditorGUID is null"
				+ " and cCreatorGUID!='"
				+ cUserGUID
				+ "' and iYear="
				+ iYear
				+ " and iMonth=" + iMonth;
		return getAccount().getListResult(sSql);
	}

	/**
	 * 获取本期非该操作员制单的未审核未记账凭证(总账,计征,计提,计结，专项结转)
	 * 
	 * @return
	 */
	public List<Map> getAllAuditOfTPTM(String cUserGUID, String iYear,
			String iMonth, String type) {
		String sSql = "select * from v_gl_voucher where iStatus=1 and cPosterGUID is null and cAuditorGUID is null"
				+ " and cCreatorGUID!='"
				+ cUserGUID
				+ "' and iYear="
				+ iYear
				+ " and iMonth=" + iMonth;
		if (type != null && (!"".equals(type)) && (!"GL".equalsIgnoreCase(type))) {// 如果是专项结转
			sSql += " and cSysType='" + type + "'";
		}
		return getAccount().getListResult(sSql);
	}

	/**
	 * 获取本期非该操作员制单的未审核未记账凭证分录
	 * 
	 * @param cUserGUID
	 * @param iYear
	 * @param iMonth
	 * @return
	 */
	public List<Map> getAllAuditVouLine(String cUserGUID, String iYear,
			String iMonth) {
		String sSql = "select * from v_gl_voucherline where cvouGUID in (select cGUID from gl_voucher where iStatus=1 and cPosterGUID is null and cAuditorGUID is null"
				+ " and cCreatorGUID!='"
				+ cUserGUID
				+ "' and iYear="
				+ iYear
				+ " and iMonth=" + iMonth + ")";
		List<Map> tempList = getAccount().getListResult(sSql);
		return tempList;
	}

	/**
	 * 获取本期非该操作员制单的未审核未记账凭证分录(总账,计征,计提,计结，专项结转)
	 * 
	 * @param cUserGUID
	 * @param iYear
	 * @param iMonth
	 * @param type
	 * @return
	 */
	public List<Map> getAllAuditVouLineOfTPTM(String cUserGUID, String iYear,
			String iMonth, String type) {
		String sSql = "select * from v_gl_voucherline where cvouGUID in (select cGUID from gl_voucher where iStatus=1 and cPosterGUID is null and cAuditorGUID is null"
				+ " and cCreatorGUID!='"
				+ cUserGUID
				+ "' and iYear="
				+ iYear
				+ " and iMonth=" + iMonth;
		if (type != null && (!"".equals(type)) && (!"GL".equalsIgnoreCase(type))) {// 如果是专项结转
			sSql += " and cSysType='" + type + "'";
		}
		sSql += ")";
		List<Map> tempList = getAccount().getListResult(sSql);
		return tempList;

	}

	public List<Map> getAllUnAudit(String iYear, String iMonth) {
		String sSql = "select * from v_gl_voucher where iStatus=1 and cPosterGUID is null and cAuditorGUID is not null"
				+ " and iYear=" + iYear + " and iMonth=" + iMonth;
		return getAccount().getListResult(sSql);
	}

	/**
	 * 按凭证GUID列表查询凭证
	 * 
	 * @param vouGuids
	 * @return
	 */
	public List<Map> getVouList(List<String> vouGuids) {
		String sSql = "select * from v_gl_voucher where cGUID in("
				+ Util.getSqlDataFromList(vouGuids)
				+ ") order by iYear*12+iMonth,cVouTypeGUID,cast(cCode as integer)";
		return getAccount().getListResult(sSql);
	}

	public List<Map> getVouLineList(List<String> vouGuids) {
		String sSql = "select * from v_gl_voucherline where cVouGUID in("
				+ Util.getSqlDataFromList(vouGuids) + ")";
		return getAccount().getListResult(sSql);
	}

	public List<Map> getVouTypeList(List<String> vouGuids) {
		String sSql = "select DISTINCT(cVouTypeGUID) as  "
				+ "from v_gl_voucher where cGUID in("
				+ Util.getSqlDataFromList(vouGuids)
				+ ") order by iYear*12+iMonth,cVouTypeGUID,cast(cCode as integer)";
		return getAccount().getListResult(sSql);
	}

	private List<Map> getAfterThisVou(String cGUID, String iyear,
			String imonth, String cvoutypeguid, String Code) {
		String sql = "select cGUID,cCode from gl_voucher where cGUID!='"
				+ cGUID + "' and iYear=" + iyear + " and iMonth=" + imonth
				+ " and cVouTypeGUID='" + cvoutypeguid
				+ "' and cast(cCode as integer)>=" + Code
				+ " order by cast(cCode as integer)";
		return getAccount().getListResult(sql);
	}

	public List getVouByNoRight() {
		List<Map> list = new ArrayList();
		List<String> vs = new ArrayList();
		String sql = "select gv.cguid from GL_Voucher gv " +
				"inner join V_GL_Voucherline vgvl on vgvl.cVouGUID=gv.cGUID";
		sql = RightConstructSqlPlugin.getInstance().getDataRightExcludeSqlBySql(sql);
		list = getDbService().getListResult(sql);
		if(list != null && list.size() > 0){
			for(Map m: list){
				if(m.get("cguid") != null){
					vs.add(m.get("cguid").toString());
				}
			}
		}

		return vs;
	}
}
