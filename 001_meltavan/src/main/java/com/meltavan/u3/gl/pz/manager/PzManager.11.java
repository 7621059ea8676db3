package com.meltavan.u3.gl.pz.manager;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PzManager extends AbstractTransactionPlugin {

	public void modifyAcctDispNameInVL(String acctguid, String oldName,
			String newName) {
		StringBuffer sql = new StringBuffer();
		sql.append("update GL_VoucherLine set cAcctDispName=REPLACE(cAcctDispName,?,?) where cAcctGUID=?");
		this.getAccount().update(sql.toString(),
				new Object[] { oldName, newName, acctguid });
	}

	/**
	 * 执行传入的更新语句，更新凭证行的科目显示名称
	 * @param sql 直接更新语句
	 */
	public void modifyAcctDispNameInVLByAcctItem(String sql) {
		this.getAccount().update(sql, new Object[0]);
	}

	public String getTplDefaultGUID(String nodeGUID) {
		String tplGUID = this
				.getAccount()
				.getStringResult(
						"select ctplguid from cs_tplconfig where ctpltypeguid=?",
						new Object[] { nodeGUID });
		return tplGUID;
	}

	public Map getIDataSourceByGUID(String guid) {
		String sql = "select iDataSource from ca_corpstatement where cGUID=?";
		Map map = this.getAccount().getOneRecorder(sql, new Object[] { guid });
		return map;
	}

	public String getParentAcctBycGUID(String cGUID) {
		StringBuffer sql = new StringBuffer();
		sql.append("select cParentID from gl_account where cGUID=?");

		sql = new StringBuffer(RightConstructSqlPlugin.getInstance()
				.getDataRightSqlBySql(sql.toString()));

		return this.getAccount().getStringResult(sql.toString(), new Object[] { cGUID });
	}

	public Map getVoucherInfoForDetailAcctByGUID(String voucherGUID,
			String vouLineGUID, String vouTableName, String vouLineTableName) {
		String sql = "select v.iYear iYear, v.iMonth iMonth, v.dVouDate, ga.cCode cAcctCode from "
				+ vouTableName
				+ " v, "
				+ vouLineTableName
				+ " vl left join gl_account ga on vl.cAcctGUID=ga.cGUID where v.cGUID=?"
				+ " and vl.cGUID=?";
		return this.getAccount().getOneRecorder(sql,
				new Object[] { voucherGUID, vouLineGUID });
	}

	public List<Map> getAssistAcctListMap(String curAcctVersion) {
		List<Object> objs = new ArrayList<Object>();
		String sql = "select cGUID,cCode,cName,cSearchUIName from gl_acctItemType where cVersion like ?";
		objs.add("%" + curAcctVersion + "%");
		return this.getAccount().getListResult(sql, objs.toArray());
	}

	public List<Map> getAllAssistAcctListMap() {
		List<Object> objs = new ArrayList<Object>();
		String sql = "select cGUID,cCode,cName,cSearchUIName from gl_acctItemType";
		return this.getAccount().getListResult(sql, objs.toArray());
	}

	public Map getCSQLTableNameForZdyAcct(String csGUID, String curAcctVersion) {
		Map map = new HashMap();
		String sql = "select cSQLTableName from gl_acctItemType where cGUID=?"
				+ " and cVersion like ? ";
		return this.getAccount().getOneRecorder(sql,
				new Object[] { csGUID, "%" + curAcctVersion + "%" });
	}

	public List<Map> getZdyAcctDetailLm(String tableName) {
		List<Map> returnLm = new ArrayList<Map>();

		Map defaultValue = new HashMap();
		defaultValue.put("cGUID", "all");
		defaultValue.put("cName", "--全部--");
		returnLm.add(defaultValue);
		List<Object> objs = new ArrayList<Object>();
		String sql = "select t1.cGUID,cName=case when t2.cName IS NULL then t1.cName else t2.cName+'-'+t1.cName end from "
				+ tableName
				+ " t1 left outer join "
				+ tableName
				+ " t2 on t2.cGUID="
				+ "t1.cParentID where t1.iLeaf=1";
		String dataRightSql = RightConstructSqlPlugin
				.getInstance().getDataRightSqlBySql(sql);
		List tempLm = this.getAccount().getListResult(dataRightSql,
				objs.toArray());
		returnLm.addAll(tempLm);
		return returnLm;
	}

	/**
	 * 获取未过账的、状态为已审核的凭证guid
	 * @param cPeriod 期间（未使用）
	 * @param cPeriodYear 业务日期年
	 * @param cPeriodMonth 业务日期月
	 * @return
	 */
	public List<String> getAllAuditedVoucher(String cPeriod,
			String cPeriodYear, String cPeriodMonth) {
		List<String> allAllowSavingVouLst = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql = new StringBuffer();
		sql.append(
				"select cguid from gl_voucher where iStatus=1 and cPosterGUID"
						+ " is null").append(" and iYear=");
		sql.append("?");
		sql.append(" and iMonth=").append("?");

		List voucherLm = getAccount().getListResult(sql.toString(),
				new Object[] { cPeriodYear, cPeriodMonth });
		for (Object object : voucherLm) {
			Map map = (Map) object;
			if (map.get("cguid") != null) {
				allAllowSavingVouLst.add(map.get("cguid").toString());
			}
		}

		return allAllowSavingVouLst;
	}

	/**
	 * 获取指定系统中未过账的、状态为已审核的凭证guid
	 * @param cPeriod 期间（未使用）
	 * @param cPeriodYear 业务日期年
	 * @param cPeriodMonth 业务日期月
	 * @param refSysType 参照的系统
	 * @return
	 */
	public List<String> getAllAuditedVoucherOfTPTM(String cPeriod,
			String cPeriodYear, String cPeriodMonth, String refSysType) {
		List<String> allAllowSavingVouLst = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql = new StringBuffer();
		sql.append(
				"select cguid from gl_voucher where iStatus=1 and cPosterGUID"
						+ " is null").append(" and iYear=");
		sql.append("?");
		sql.append(" and iMonth=").append("?");
		sql.append(" and cSysType=?");

		List voucherLm = getAccount().getListResult(sql.toString(),
				new Object[] { cPeriodYear, cPeriodMonth, refSysType });
		for (Object object : voucherLm) {
			Map map = (Map) object;
			if (map.get("cguid") != null) {
				allAllowSavingVouLst.add(map.get("cguid").toString());
			}
		}

		return allAllowSavingVouLst;
	}

	/**
	 * 获取已出纳签字的凭证GUID
	 * 
     * @param cShareMothModal
     * @param cPeriodYear
     * @param cPeriodMonth
	 * @return
	 */
	public List<String> getAllCashieredVoucher(String cShareMothModal, String cPeriodYear, String cPeriodMonth) {
		List<String> allAllowSavingVouLst = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql = new StringBuffer();
		sql.append(
				"select cguid from gl_voucher where cCashierGUID is not null and cCashierGUID!=''"
						+ "").append(" and iYear=");
		sql.append("?");
		sql.append(" and iMonth=").append("?");

		List voucherLm = getAccount().getListResult(sql.toString(),
				new Object[] { cPeriodYear, cPeriodMonth });
		for (Object object : voucherLm) {
			Map map = (Map) object;
			if (map.get("cguid") != null) {
				allAllowSavingVouLst.add(map.get("cguid").toString());
			}
		}

		return allAllowSavingVouLst;
	}

	/**
	 * 获取指定系统中已出纳签字的凭证GUID
	 * 
     * @param cShareMothModal
     * @param cPeriodYear
     * @param cPeriodMonth
     * @param cancelNeedCasheirSysType 取消需要出纳签字的系统
	 * @return
	 */
	public List<String> getAllCashieredVoucherOfTPTM(String cShareMothModal, String cPeriodYear, String cPeriodMonth,
                                                     String cancelNeedCasheirSysType) {
		List<String> allCashieredVouLst = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql = new StringBuffer();
		sql.append(
				"select cguid from gl_voucher where cCashierGUID is not null and cCashierGUID!=''"
						+ "").append(" and iYear=");
		sql.append("?");
		sql.append(" and iMonth=").append("?");
		sql.append(" and cSysType=?");

		List voucherLm = getAccount().getListResult(sql.toString(),
				new Object[] { cPeriodYear, cPeriodMonth, cancelNeedCasheirSysType });
		for (Object object : voucherLm) {
			Map map = (Map) object;
			if (map.get("cguid") != null) {
				allCashieredVouLst.add(map.get("cguid").toString());
			}
		}

		return allCashieredVouLst;
	}

	public List getAllSubLeafAcctsLM(String parentCGUID) {
		String sql = "select * from gl_account where cparentid=?"
				+ " and iLeaf=1 " + "order by cCode";
		return getAccount().getListResult(sql, new Object[] { parentCGUID });
	}

	public List getAllSubNoLeafAcctsLM(String parentCGUID) {
		String sql = "select * from gl_account where cparentid=?"
				+ " and iLeaf=0 " + "order by cCode";
		return getAccount().getListResult(sql, new Object[] { parentCGUID });
	}

	/**
	 * 根据用户id生成受数据权限限制的凭证查询语句
	 * 
	 * @param userGUID
	 * @return
	 */
	public String getAllPzGUIDSbyUserGUID(String userGUID) {
		String sql = "";

		return getAllPzGUIDSbyUserGUID(userGUID, "-1", "-1");
	}

	/**
	 * 根据用户id生成受数据权限限制的凭证查询语句
	 * 
	 * @param userGUID
	 * @param cDYear 年度，"-1"表示不限
	 * @param cDMonth 月份，"-1"表示不限
	 * @return
	 */
	public String getAllPzGUIDSbyUserGUID(String userGUID, String cDYear,
			String cDMonth) {
		String sql = "";

		boolean hasAsist = false;
		sql = "select * from pl_data_set where cResc='ASJQX' "
				+ "and cUser=? "
				+ "and (cDataItem='cSupGUID' or cDataItem='cCustGUID' or cDataItem='cDeptGUID' "
						+ "or cDataItem='cEmpGUID' or cDataItem='cMateGUID' or cDataItem='cStorGUID' "
						+ "or cDataItem='cAcctIItem1Guid' or cDataItem='cAcctIItem2Guid' or cDataItem='cAcctIItem3Guid' or cDataItem='cAcctIItem4Guid' "
						+ "or cDataItem='cAcctIItem5Guid' or cDataItem='cAcctIItem6Guid' or cDataItem='cAcctIItem7Guid' or cDataItem='cAcctIItem8Guid' "
						+ "or cDataItem='cAcctIItem9Guid' or cDataItem='cAcctIItem10Guid' or cDataItem='cAcctGUID')";

		List accountsAsList = getAccount().getListResult(sql, new Object[] { userGUID });
		if ((accountsAsList != null) && (accountsAsList.size() > 0)) {
			hasAsist = true;
		}

		Map acctRecD = null;
		String selectStr = null;
		StringBuffer sqlStr = new StringBuffer();
		String lastStr = "";

		lastStr = "";
		String allAcctStrs = "";

		sql = "select cDataValues from pl_data_set where cResc='ASJQX' "
				+ "and cUser=? and cDataItem='cAcctGUID'";

		acctRecD = getAccount().getOneRecorder(sql, new Object[] { userGUID });
		String cDataValues = "";
		if (acctRecD != null) {
			if (acctRecD.get("cDataValues") != null)
				cDataValues = acctRecD.get("cDataValues").toString();
		}
		allAcctStrs = "(" + cDataValues + ")";

		sql = "select DISTINCT cAcctGUID from v_gl_voucherline";
		List vouLineLm = getAccount().getListResult(sql, new Object[0]);
		String allLineAcctStrs = "(";
		if ((vouLineLm != null) && (vouLineLm.size() > 0)) {
			for (Object el : vouLineLm) {
				Map map = (Map) el;
				if (map.get("cAcctGUID") != null) {
					String cAcctGUID = map.get("cAcctGUID").toString();
					allLineAcctStrs = allLineAcctStrs + cAcctGUID + ",";
				}
			}
		}
		allLineAcctStrs = allLineAcctStrs.endsWith(",") ? allLineAcctStrs
				.substring(0, allLineAcctStrs.length() - 1) : allLineAcctStrs;
		allLineAcctStrs = allLineAcctStrs + ")";

		selectStr = "";
		String str = "";
		if ((allAcctStrs != null) && (!"()".equals(allAcctStrs))) {
			selectStr = "select DISTINCT cVouGUID cguid from v_gl_voucherline vgvline where ";
			//去除除所选科目外的所有凭证分录,包括该凭证所有分录
			selectStr = selectStr + "cAcctGUID not in " + allAcctStrs;
			//如果存在核算权限设置，则追加限制条件
			if (hasAsist) {
				selectStr = selectStr + "or (cAcctGUID in " + allAcctStrs
						+ " and (1=0 ";
			}

			for (Object object : accountsAsList) {
                Map map = (Map) object;
                if ((map.get("cDataItem") != null)
                        && (map.get("cDataValues") != null)) {
                    String curItem = map.get("cDataItem").toString();
                    String curItemValues = map.get("cDataValues").toString();
                    curItemValues = curItemValues.replaceAll(",", "','");
                    curItemValues = "'" + curItemValues + "'";
                    selectStr = selectStr + " or (" + curItem + " is not null and " + curItem
                            + " not in (" + curItemValues + ")) ";
                }
			}

			if (hasAsist) {
				str = "))";
				selectStr += str;
			}

			if ((!"-1".equals(cDYear)) && (!"-1".equals(cDMonth))) {
				selectStr = selectStr + " and iYear=" + Integer.parseInt(cDYear.trim())
						+ " and iMonth=" + Integer.parseInt(cDMonth.trim());
			}
		} else if ((allAcctStrs != null) && (("()".equals(allAcctStrs)))) {
			if (hasAsist) {
				selectStr = "select DISTINCT cVouGUID cguid from v_gl_voucherline vgvline where 0=0 and (0=1 ";

				for (Object object : accountsAsList) {
					Map map = (Map) object;
					if ((map.get("cDataItem") != null)
							&& (map.get("cDataValues") != null)) {
						String curItem = map.get("cDataItem").toString();
						// 辅助核算项在凭证行视图中的列名为 cAccItemGuidN
						if ((curItem.startsWith("cAcctIItem"))
								&& (curItem.endsWith("Guid"))) {
							curItem = "cAccItemGuid"
									+ curItem.substring(10, 11);
						}
						String curItemValues = map.get("cDataValues").toString();
						curItemValues = curItemValues.replaceAll(",", "','");
						curItemValues = "'" + curItemValues + "'";
						selectStr = selectStr + " or (" + curItem + " is not null and " + curItem + " not in ("
                                + curItemValues + ")) ";
					}
				}
				str = ")";
				selectStr += str;
				if ((!"-1".equals(cDYear)) && (!"-1".equals(cDMonth))) {
					selectStr = selectStr + " and iYear=" + Integer.parseInt(cDYear.trim())
							+ " and iMonth=" + Integer.parseInt(cDMonth.trim());
				}
			} else {
				selectStr = "select cguid from gl_voucher gv where 1=2";
			}
		}
		return selectStr;
	}

	/**
	 * 执行查询语句，返回结果中非空的凭证cguid
	 * 
	 * @param sql
	 * @return
	 */
	public List getAllPzGUIDSWithNoR(String sql) {
		List pzList = getAccount().getListResult(sql, new Object[0]);
		List returnPzList = new ArrayList();
		if ((pzList != null) && (pzList.size() > 0)) {
			for (Object pz : pzList) {
				Map curPz = (Map) pz;
				if ((curPz.get("cguid") != null)
						&& (!"".equals(curPz.get("cguid").toString().trim()))) {
					returnPzList.add(curPz.get("cguid").toString());
				}
			}
		}
		return returnPzList;
	}

	public Map getProductVerInfo() {
		Map result = new HashMap();
		result = getAccount().getOneRecorder("select top 1 * from Co_versionInfo", new Object[0]);
		return result;
	}

	public Map getProductVerInfo(Map contextInfo) {
		Map result = new HashMap();

		if ((contextInfo != null)
				&& (contextInfo.get("accountID") == null)) {
			return getProductVerInfo();
		}

		result = getAccount(contextInfo).getOneRecorder("select top 1 * from Co_versionInfo"
						, new Object[0]);
		return result;
	}

	public Map getXjllItems() {
		Map result = new HashMap();
		List objs = new ArrayList();
		String sql = "select * from gl_cashflowitem";
		List itemList = this.getAccount().getListResult(sql, objs.toArray());
		if ((itemList != null) && (itemList.size() > 0)) {
            for (Object object : itemList) {
				Map map = (Map) object;
                if ((map.get("cGUID") != null) && (map.get("cName") != null)) {
                    result.put(map.get("cGUID").toString(), map.get("cName")
                            .toString());
                }
            }
		}
		return result;
	}

	public List<Map> getVouListByCGUIDS(String guids) {
		if ((guids != null) && (!"".equals(guids.trim()))) {
			List objs = new ArrayList();
			String sql = "select * from gl_voucher where cguid in(" + guids
					+ ")";
			return this.getAccount().queryForList(sql, objs.toArray());
		}
		return null;
	}

	public List<Map> getVouTypeListMap() {
		return getAccount().getListResult("select * from gl_voucherType",
				new Object[0]);
	}

	public List<Map> getAcctAssistListMap() {
		String sql = "select * from V_GL_AccountLine vgal where iStatus=1"
				+ " and iAcctItemTypeStatus=1";
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		List objs = new ArrayList();
		return getAccount().getListResult(sql, objs.toArray());
	}

	public List<Map> getAcctListMap() {
		String sql = "select cGUID,cCode,iBank from gl_account vga";
		return getAccount().getListResult(sql, new Object[0]);
	}

	public List<Map> getAllXJLLListMap() {
		String sql = "select cVouLineGUID,ga.cName as cOppAcctName, gcf.cName as iCashItemName,"
				+ "case when gvc.cCashSubItemGUID is null then null else "
				+ "(select cName from GL_CashflowItem gcfim WHERE  gcfim.cguid=gvc.cCashSubItemGUID) end"
				+ " as iCashSubItemName,"
				+ "case when gvc.cOppAcctGUID is null then null when gvc.cOppAcctGUID='' then null"
				+ " else substring(gvc.cOppAcctGUID,1,charindex('-',gvc.cOppAcctGUID)-1) end as iOppRows,"
				+ "gvc.iRows,gvc.cOppAcctGUID,gvc.cCashItemGUID,gvc.cCashSubItemGUID,cast (gvc.iCashFlowAMT as float) as iCashFlowAMT "
				+ " from GL_VoucherLineCashflow gvc"
				+ " left join gl_account ga on ga.cguid= "
				+" substring(gvc.cOppAcctGUID,charindex('-',gvc.cOppAcctGUID)+1,LEN(gvc.cOppAcctGUID)-charindex('-',gvc.cOppAcctGUID)) "
				+ " left join GL_CashflowItem gcf on gcf.cGUID=gvc.cCashItemGUID ";
		List objs = new ArrayList();
		return getAccount().getListResult(sql, objs.toArray());
	}

	/**
	 * 修改凭证附件数
	 * @param pzGUID
	 * @param intAffixNum
	 */
	public void updateVouAffixNum(String pzGUID, long intAffixNum) {
		String sql = "update gl_voucher set iaffix=" + intAffixNum
				+ " where cguid=?";
		getAccount().update(sql, new Object[] { pzGUID });
	}

	/**
	 * 获取凭证中的附件数量，无值时返回-1
	 * @param pzGUID
	 * @return
	 */
	public long getVouAffixDbNum(String pzGUID) {
		long iAffix = 0L;
		String sql = "select iaffix from gl_voucher where cguid=?";
		String affix = getAccount().getStringResult(sql, new Object[] { pzGUID });
		if ((affix != null) && (!"".equals(affix.trim()))) {
			iAffix = Long.parseLong(affix);
		} else
			iAffix = -1L;
		return iAffix;
	}
	
	public List<Map> getAccountListM(){
		String sql = "select cguid,cfullname from v_gl_account v";
		return getAccount().getListResult(sql, new Object[0]);
	}

}
