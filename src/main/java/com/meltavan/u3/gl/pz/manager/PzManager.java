/*
 * Serves the voucher screens and their lookups. Each read method builds SQL and runs it on the
 * DbSvr that getAccount picks for the current session, and many first pass the text through
 * RightConstructSqlPlugin so the user's data rights apply. Write operations are packed into a
 * DataMsgBus with an action name and handed to doSubmitAction. doSubmitInTransaction then branches
 * on that name to the private writers such as saveVoucher, auditVoucher, cashierVoucher and
 * deleteVoucher. Posting goes through GlVoucherWriteAccountList and GlVoucherWriteUtils, and
 * cashier journal entries go through CommonVoucherImporter. The class keeps no fields, so every
 * call fetches its database afresh.
 */
package com.meltavan.u3.gl.pz.manager;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.a6.finance.ca.checkvoucher.CommonVoucherImporter;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.log.LogService;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.u3.U3AccountDataSource;
import com.meltavan.platform.u3.U3C;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.gl.pz.plugin.VouFileLoadPlugin;
import com.meltavan.u3.gl.pz.service.PzService;
import com.meltavan.u3.gl.voucher.write.plugin.GlVoucherCancelWriteAccountList;
import com.meltavan.u3.gl.voucher.write.plugin.GlVoucherWriteAccountList;
import com.meltavan.u3.gl.voucher.write.plugin.GlVoucherWriteUtils;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.codehaus.xfire.transport.http.XFireServletController;

/**
 * U3凭证操作服务
 *
 * 凭证的增删改查.
 */
public class PzManager extends AbstractTransactionPlugin {

	/**
	 * Picks the account database on every call, in order. The web-service request session's
	 * accountID comes first, then a DbSvr kept in the SessUtil session under "dbSvr_pz", and
	 * otherwise the plugin's own getDbService(). Because each query method calls this anew, the
	 * choice follows the session current at that moment. Any failure during the lookup is rethrown
	 * as a RuntimeException that carries the cause.
	 */
	private DbSvr getAccount() {
		DbSvr db = null;
		HttpSession s = SessUtil.getSession();
		// The request may be null, as the check below allows. Then only the SessUtil session and
		// the default service remain as choices.
		HttpServletRequest rq = XFireServletController.getRequest();
		HttpSession sbs = null;
		if (rq != null)
			sbs = rq.getSession();
		try {
			if (sbs != null && sbs.getAttribute("accountID") != null) {
				db = U3C.getAccountDbSvr(sbs.getAttribute("accountID")
						.toString());
			} else if (s != null && s.getAttribute("dbSvr_pz") != null) {
				db = (DbSvr) s.getAttribute("dbSvr_pz");
			} else {
				db = this.getDbService();
			}
		} catch (Exception e) {
			throw new RuntimeException("帐套获取出错！", e);
		}
		return db;
	}
	
	/**
	 * Looks only at the map's accountID and returns null when that key is missing or empty.
	 * Callers must therefore be ready for a null DbSvr.
	 */
	private DbSvr getAccount(Map param) {
		DbSvr db = null;
		try {
			if (param.get("accountID") != null&&!"".equals(param.get("accountID").toString())){
				db = U3C.getAccountDbSvr(param.get("accountID").toString());
			}
		} catch (Exception e) {
			throw new RuntimeException("帐套获取出错！", e);
		}
		return db;
	}
	
	/**
	 * Runs caller-built SQL with no parameters on the current account, with no data-right
	 * rewriting. getString below does the same for a single value.
	 */
	public Map getMap(String sql){
		Map m = getAccount().getOneRecorder(sql, new Object[0]);
		return m;
	}

	public String getString(String sql){
		return getAccount().getStringResult(sql, new Object[0]);
	}
	
	/**
	 * Returns the realvalue text of one PT_csgl setting, or null when there is no row or the value
	 * is null. auditVoucher, cashierVoucher and getPzPrintList read their switches through this
	 * method.
	 */
	public String getCS(String code){
		String value = null;
		String sql = "select t.realvalue from PT_csgl t where t.code= ?";
		Map data = this.getAccount().getOneRecorder(sql, new Object[] { code });
		if(data!=null&&data.get("realvalue")!=null){
			value = data.get("realvalue").toString();
		}
		return value;
	}

	// 取可用的项目
	public List getProjectList(String FORMID, String USER) {
		// Saved project layouts are keyed by form ID and user name, so each user keeps a separate
		// set per form.
		String strsql = "select * from pt_Project_save where formid=? and username=?";
		List rs = getAccount().getListResult(strsql, new Object[] { FORMID, USER });
		return rs;
	}

	// 保存项目设置位置
	public void saveProject(String cGUID, String strValue) {
		String strsql = "update pt_project_save set thevalue=? where cGuid=?";
		getAccount().update(strsql, new Object[] { strValue, cGUID });
	}

	// 保存项目设置位置
	public void saveNewProject(String cGUID, String FORMID, String cName,
			String USER, String strValue) {
		// The column order is cGuid, name, formid, thevalue, username. objs reorders the method's
		// arguments to match, since the parameters arrive with FORMID before cName. All five are
		// bound as VARCHAR.
		String strsql = "insert into pt_project_save (cGuid,name,formid,thevalue,username) values(?,?,?,?,?)";
		Object objs[] = { cGUID, cName, FORMID, strValue, USER };
		int types[] = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
		getAccount().update(strsql, objs, types);
	}

	// 删除项目设置
	public void delProject(String cGUID) {
		String strsql = "delete from pt_project_save where cGuid=?";
		getAccount().update(strsql, new Object[] { cGUID });
	}

	// 获取改业务类型凭证编号现有值情况
	public Map getNowVouCode(String iYear, String iMonth, String cTranType) {
		// The sequence row name is "pzcode_" + type + "_" + year + month, with no separator
		// between year and month. A month passed as "1" and one passed as "01" therefore name
		// different rows.
		String sql = "select * from PT_SequenceKeyTable where name=?";
		Map m = getAccount().getOneRecorder(sql,
				new Object[] { "pzcode_" + cTranType + "_" + iYear + iMonth });
		return m;
	}

	/**
	 * Writes the counter under the same name getNowVouCode reads. Only an existing row is updated;
	 * when no row has that name, nothing changes and no row is created.
	 */
	public void setVouCode(String iYear, String iMonth, String cTranType,
			String vouCode) {
		String sql = "update PT_SequenceKeyTable set currvalue=?"
				+ " where name=?";
		getAccount().update(sql,
				new Object[] { vouCode, "pzcode_" + cTranType + "_" + iYear + iMonth });
	}
	
	public void updateKeyTable(Map<String,Double> map){
		// Upserts each counter: a name with no row gets an insert, an existing one an update. The
		// value is written into the SQL text through string concatenation, so a Double prints as,
		// for example, 5.0, while the name is bound.
		for(String key  : map.keySet()){
			Map tmp = this.getAccount().getOneRecorder("select * from PT_SequenceKeyTable where name=?",new Object[] { key });
			String sql = "";
			if(tmp==null){
				// This insert has no column list. It depends on PT_SequenceKeyTable having the
				// name column followed by the value column and nothing else.
				sql = "insert into PT_SequenceKeyTable values (?,"+map.get(key)+")";
				
			}else{
				sql = "update PT_SequenceKeyTable set currvalue="+map.get(key)+" where name=?";
			}
			getAccount().update(sql, new Object[] { key });
		}
	}

	public List getUserList(String logType) {
		String sql = "select * from pl_user ";
		// Data-right rewriting applies only when logType is "creator", compared without case. Any
		// other caller gets every user.
		if (("creator").equalsIgnoreCase(logType)) {
			sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		}
		return getAccount().getListResult(sql, new Object[0]);
	}

	public Map getUserByCode(String cDscp) {
		String sql = "select * from pl_user where cDESCP=?";
		return getAccount().getOneRecorder(sql, new Object[] { cDscp });
	}

	public Map getUserByGUID(String cGUID) {
		String sql = "select * from pl_user where cPKID=?";
		return getAccount().getOneRecorder(sql, new Object[] { cGUID });
	}
	
	

	public Map getAccState(String subSystem) {
		String sql = "select * from CO_SysInit where cSubSysCode=?";
		return getAccount().getOneRecorder(sql, new Object[] { subSystem });
	}

	/**
	 * Returns the closing record of one subsystem for a year and month. The left join keeps the
	 * row even when no transaction type belongs to that subsystem.
	 */
	public Map getAccCloseState(String year, String month, String subSystem) {
		String sql = "select c.cSubSysCode,c.iYear,c.iMonth,t.cTranName FROM co_sysclosing c LEFT OUTER JOIN gl_trantype t on c.cSubSysCode=t.cSubSysCode where c.cSubSysCode=?"
				+ " and iyear=? and imonth=?";
		return getAccount().getOneRecorder(sql, new Object[] { subSystem, year, month });
	}

	public Map getCorporationInfo() {
		return getAccount().getOneRecorder("select * from CO_CorporationInfo", new Object[0]);
	}

	public List getSystemType() {
		return getAccount().getListResult("select * from CO_SystemType", new Object[0]);
	}

	public List getSystemType(String version) {
		String sql = "select * from CO_SystemType where cVersion like ?";
		return getAccount().getListResult(sql, new Object[] { "%" + version + "%" });
	}

	/**
	 * True when the trade code has an account type with code '6' whose name contains 表外. No match
	 * gives false.
	 */
	public boolean getBwkmFlag(String type) {
		boolean flag = false;
		String sql = "select * from co_accounttypeinit where cTradeFinCode=?"
				+ " and cCode='6' and cName like '%表外%'";
		List list = getAccount().getListResult(sql, new Object[] { type });
		if (list != null && list.size() > 0)
			flag = true;

		return flag;
	}

	/**
	 * Lists leaf GL periods of the year from the GL start month onward. If the year already has GL
	 * closings, only months after the latest closed one are kept. With month 3 closed, periods
	 * from 4 on come back.
	 */
	public List getPeriod_PassJZ(String year) {
		String sql = "select max(iMonth) as iMonth from CO_SysClosing where cSubSysCode='GL' and iYear=?";
		Map resultset = getAccount().getOneRecorder(sql, new Object[] { year });

		sql = "select p.* from GL_Period p,(select * from CO_SysInit where cSubSysCode='GL' and iYear=?"
				+ ") i where p.iLeaf=1 and p.iYear=?"
				+ " and p.iMonth>=i.iMonth order by p.imonth";
		// max() yields a row whose iMonth is null when nothing is closed, and then the first query
		// is kept. Otherwise the latest month is parsed to an int and written into the second
		// query.
		if (resultset.get("iMonth") != null) {
			int imonth = Integer.parseInt(resultset.get("iMonth").toString());
			sql = "select p.* from GL_Period p,(select * from CO_SysInit where cSubSysCode='GL' and iYear=?"
					+ ") i where p.iLeaf=1 and p.iYear=?"
					+ " and p.iMonth>=i.iMonth and p.iMonth>"
					+ imonth
					+ " order by p.imonth";
		}
		return getAccount().getListResult(sql, new Object[] { year, year });
	}

	/**
	 * Removes the links in which this document is the destination, main rows first and detail rows
	 * second. The code is written into the SQL in quotes, so it matches cCreateType as text.
	 */
	public void deleteCoRelation(String billGuid, int code) {
		String sql = "delete from CO_RelationMain where cDMainID=?"
				+ " and cCreateType='" + code + "' ";
		getAccount().update(sql, new Object[] { billGuid });

		sql = "delete from CO_RelationDetail where cDMainID=?"
				+ " and cCreateType='" + code + "' ";
		getAccount().update(sql, new Object[] { billGuid });
	}

	/**
	 * Only these five codes count as sale bills. Null and every other code give false.
	 */
	public boolean isSaleBillA3(Object code) {
		if (code == null)
			return false;
		else if (("020").equals(code.toString())
				|| ("022").equals(code.toString())
				|| ("025").equals(code.toString())
				|| ("026").equals(code.toString())
				|| ("350").equals(code.toString()))
			return true;
		else
			return false;
	}

	/**
	 * Non-sale bills go into one IN list, with one placeholder per bill, and links created as
	 * sacost or wrappage are left out. The result stays null, not an empty list, when every bill
	 * is a sale bill or the list is empty.
	 */
	public List inRelationMainExceptSaleA3(List<Map> list) {
		List rsList = null;
		StringBuffer sb = new StringBuffer();
		List params = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			if (!isSaleBillA3(list.get(i).get("billTypeCode"))) {
				sb.append(sb.length() == 0 ? "" : ",").append("?");
				params.add(list.get(i).get("billGUID").toString());
			}

		}
		// 非销售单据
		if (sb.length() != 0) {
			String sql = "select * from CO_RelationMain where (cCreateType!='sacost' and cCreateType!='wrappage') and cSMainID in ("
					+ sb.toString() + ")";
			rsList = getAccount().getListResult(sql, params.toArray());
		}
		return rsList;
	}

	/**
	 * Sale bills are matched by the pair of billGUID and its iTranType as create type, and a
	 * missing iTranType is compared as an empty string. Each item is printed to standard output as
	 * it is read. The result is null when no sale bill is present.
	 */
	public List inRelationMainSaleA3(List<Map> list) {
		List rsList = null;
		String sql = "select * from CO_RelationMain ";
		StringBuffer sb = new StringBuffer();
		List params = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			System.out.println(list.get(i));
			if (isSaleBillA3(list.get(i).get("billTypeCode"))) {
				sb.append(sb.length() == 0 ? "" : " or ").append(
						"(cSMainID=? and cCreateType=?) ");
				params.add(list.get(i).get("billGUID").toString());
				params.add(list.get(i).get("iTranType") == null ? "" : list
						.get(i).get("iTranType").toString());
			}
		}
		// 仅销售
		if (sb.length() != 0) {
			sql += " where " + sb;
			rsList = getAccount().getListResult(sql, params.toArray());
		}
		return rsList;
	}

	/**
	 * Unlike the two split forms, this one includes every bill whatever its type. Each bill must
	 * carry billGUID, or toString throws.
	 */
	public List inRelationMain(List<Map> list) {
		List rsList = null;
		StringBuffer sb = new StringBuffer();
		List params = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			sb.append(i == 0 ? "" : ",").append("?");
			params.add(list.get(i).get("billGUID").toString());
		}
		String sql = "select * from CO_RelationMain where (cCreateType!='sacost' and cCreateType!='wrappage') and cSMainID in ("
				+ sb.toString() + ")";
		rsList = getAccount().getListResult(sql, params.toArray());

		return rsList;
	}

	// 计量单位信息
	public List getUomByGUID(String cGUID) {
		String sql = "select * from CM_Unit where cGUID=?";
		return getAccount().getListResult(sql, new Object[] { cGUID });
	}

	public Map getUomMapByGUID(String cGUID) {
		String sql = "select * from CM_Unit where cGUID=?";
		return getAccount().getOneRecorder(sql, new Object[] { cGUID });
	}

	// 客户信息
	public Map getCustomer(String cCustCode) {
		// Only enabled leaf customers match the code. getMate below applies the same rule to
		// materials.
		String sql = "select * from cm_customer where iStatus=1 and iLeaf=1 and cCode=?";
		return getAccount().getOneRecorder(sql, new Object[] { cCustCode });
	}

	// 取存货信息
	public Map getMate(String cCode) {
		String sql = "select * from cm_material where iStatus=1 and iLeaf=1 and cCode=?";
		return getAccount().getOneRecorder(sql, new Object[] { cCode });
	}

	public List getJsfsList() {
		String sql = "select * from CA_SettleMode where iStatus=1 and iLeaf=1";
		return getAccount().getListResult(sql, new Object[0]);
	}

	public List getZdyxmList(String version) {
		// Custom item types are those not listed with idefault=1, narrowed to versions whose
		// cversion contains the given text.
		String sql = "select * from gl_acctitemtype where cguid not in (select cguid from GL_AcctItemType where idefault=1) and cversion like ?";
		return getAccount().getListResult(sql, new Object[] { "%" + version + "%" });
	}

	/**
	 * Builds a pick list of every leaf row from all custom item tables. The first entry is a
	 * placeholder with empty cGUID and cName. When no custom type exists for the version, the
	 * method returns null rather than the placeholder.
	 */
	public List getAllZdyxmList(String version) {
		List rs = new ArrayList();
		Map<String, String> map = new HashMap();
		map.put("cGUID", "");
		map.put("cName", "");
		rs.add(map);

		List<String> tableNames = new ArrayList<String>();
		List<String> cNames = new ArrayList<String>();
		String tableName = "gl_AcctItemType";
		String sql = "select cSQLTableName from " + tableName
				+ " where cGUID not in "
				+ "(select cguid from GL_AcctItemType where idefault=1) and cversion like ?";
		List list = getAccount().getListResult(sql, new Object[] { "%" + version + "%" });
		int count = list.size();
		if (count < 1) {
			return null;
		} else {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Map m = (Map) it.next();
				// Each type row must carry cSQLTableName, or toString throws.
				tableNames.add(m.get("cSQLTableName").toString());
			}
		}

		// 每个自定义项目表取末级项目，名称带上级名称前缀
		StringBuffer str = new StringBuffer();
		// A leaf's name gets its parent's name as a prefix. Leaf "B" under "A" is listed as "A-B",
		// and a leaf with no parent row keeps its own name.
		str.append("(select t1."
				+ "cGUID,cName=case when t2.cName IS NULL then "
				+ "t1.cName else t2.cName+'-'+t1.cName end from "
				+ tableNames.get(0).toString() + " t1 left outer join "
				+ tableNames.get(0).toString() + " t2 on t2."
				+ "cGUID=" + "t1.cParentID where t1.iLeaf=1) ");

		// Further tables are joined with UNION, each under its own aliases t{i} and tb{i}.
		// Identical rows from different tables appear only once in the result.
		for (int i = 1; i < count; i++) {
			str.append("union (select t" + i + ".cGUID"
					+ ",cName=case when tb" + i + ".cName IS NULL then t" + i
					+ ".cName" + " else tb" + i + ".cName+'-'+t" + i
					+ ".cName end from " + tableNames.get(i).toString()
					+ " t" + i + " left outer join "
					+ tableNames.get(i).toString() + " tb" + i + " on tb"
					+ i + ".cGUID=" + "t" + i + ".cParentID where t"
					+ i + ".iLeaf=1) ");

		}
		sql = str.toString();
		rs.addAll(getAccount().getListResult(sql, new Object[0]));
		return rs;
	}
	public Map getJsfsByGUID(String cGUID) {
		String sql = "select * from CA_SettleMode where cGUID=?";
		return getAccount().getOneRecorder(sql, new Object[] { cGUID });
	}
	public Map getJsfsByCode(String cCode) {
		String sql = "select * from CA_SettleMode where cCode=?";
		return getAccount().getOneRecorder(sql, new Object[] { cCode });
	}

	/**
	 * Reads IFLAG from the CS_MODULE row whose cGUID is 10 when that value is non-blank. Otherwise
	 * it reads the row whose cGUID is 1.
	 */
	public String getNestFlag() {
		String resault = "";
		String sql = "select * from CS_MODULE where cGUID=10";
		Map o = getAccount().getOneRecorder(sql, new Object[0]);
		if (o != null && o.get("IFLAG") != null
				&& o.get("IFLAG").toString().trim().length() != 0) {
			sql = "select * from CS_MODULE where cGUID=10";
			resault = getAccount().getOneRecorder(sql, new Object[0])
					.get("IFLAG").toString();
		} else {
			sql = "select * from CS_MODULE where cGUID=1";
			resault = getAccount().getOneRecorder(sql, new Object[0])
					.get("IFLAG").toString();
		}
		return resault;

	}

	public List getPzPrintTemplateType() {
		// Template types are limited to caccountguid '3'. getPrintTypeList applies the same limit
		// to template kinds.
		String sql = "select cGUID,cName from cs_tpltype where caccountguid='3'";
		return getAccount().getListResult(sql, new Object[0]);
	}

	public List getPzPrintTemplate(String guid) {
		String sql = "select cGUID,cName from cs_template where ctpltypeguid = ?";
		return getAccount().getListResult(sql, new Object[] { guid });
	}

	public Map getPaper(String pageGuid) {
		String sql = "select * from CS_Paper where cGUID=?";
		return getAccount().getOneRecorder(sql, new Object[] { pageGuid });
	}

	public Map getPrintReport(String ReportGUID) {
		String sql = "select * from CS_PrintReport where iflag=1 and cReportGUID=?";
		return getAccount().getOneRecorder(sql, new Object[] { ReportGUID });
	}

	public Map getPrintTemplate(String cGuid) {
		String sql = "select * from CS_TEMPLATE where cGUID=?";
		return getAccount().getOneRecorder(sql, new Object[] { cGuid });
	}

	public List getTplTypeList(String cGuid) {
		String sql = "select * from CS_TPLTABLE where CTPLTYPEGUID=?";
		return getAccount().getListResult(sql, new Object[] { cGuid });
	}

	public Map getPzPrintLine(String cPatternGUID) {
		// Returns the line settings of one print pattern for the account named 凭证. The left join
		// means a pattern is found only through that account's name.
		String sql = "select p.cAccountGUID,p.cLines from cs_accpat p LEFT OUTER JOIN cs_account c ON p.cAccountGUID = c.cGUID where c.cName='凭证' and p.cPatternGUID=?";
		return getAccount().getOneRecorder(sql, new Object[] { cPatternGUID });
	}

	public Map getCsTemplateType(String guid) {
		String sql = "select * from cs_templatetype where cGUID=?";
		return getAccount().getOneRecorder(sql, new Object[] { guid });
	}

	public List getPrintTypeList() {

		return getAccount().getListResult(
				"select cGUID,cName from cs_templatetype where caccountguid='3'",
				new Object[0]);
	}

	/**
	 * All six keys must be present, or toString throws. Orientation goes to cs_report, and the
	 * four margins go to the cs_printreport row with iFLag=1 for the same report.
	 */
	public void savePrintSet(Map values) {
		String rptGuid = values.get("reportGUID").toString();
		String Lmargin = values.get("LEFTMARGIN").toString();
		String Tmargin = values.get("TOPMARGIN").toString();
		String Rmargin = values.get("RIGHTMARGIN").toString();
		String Bmargin = values.get("BOTTOMMARGIN").toString();
		String orient = values.get("IORIENT").toString();

		String sql1 = "update cs_report set iorientation=?"
				+ " where cGUID=?";
		String sql2 = "update cs_printreport set iLeftMargin=?,iTopMargin=?,iRightMargin=?,iBottomMargin=? "
				+ " where iFLag=1 and cReportGUID=?";
		Object objs[] = { Lmargin, Tmargin, Rmargin, Bmargin, rptGuid };
		getAccount().update(sql1, new Object[] { orient, rptGuid });
		getAccount().update(sql2, objs);
	}

	/**
	 * Returns the period row only when its iStatus is 1. Any other status gives no row.
	 */
	public Map getPeriodState(String year, String month) {
		String sql = "select * from GL_Period where iYear=?"
				+ " and iMonth=? and iStatus=1";
		return getAccount().getOneRecorder(sql, new Object[] { year, month });
	}

	public List getPeriodYearList() {
		return getAccount().getListResult("select distinct iYear from GL_Period order by iYear", new Object[0]);
	}
	
	public List getPeriod(String year) {

		String sql = "select * from GL_Period where iLeaf=1 and iYear=?"
				+ " order by iMonth";
		return getAccount().getListResult(sql, new Object[] { year });
	}
	
	/**
	 * Finds the leaf period whose begin and end dates enclose the given date. getDqhl and
	 * getWjzJeBfVouDate rely on it to turn a date into a period.
	 */
	public Map getPeriodM(String date){
		String sql = "select * from GL_Period where iLeaf=1 and dbegindate<=?"
				+ " and denddate>=?";
		return getAccount().getOneRecorder(sql, new Object[] { date, date });
	}

	public List getPzlx() {
		// Returns only enabled voucher types, in iNumber order and limited by data rights.
		// getAllPzlx returns every type unfiltered.
		String sql = "select * from gl_vouchertype where iStatus=1 order by iNumber";
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		return getAccount().getListResult(sql, new Object[0]);
	}

	public List getAllPzlx() {
		return getAccount().getListResult(
				"select * from gl_vouchertype", new Object[0]);
	}

	public Map getVouTypeByCode(String code) {
		String sql = "select * from gl_voucherType where cCode=?";
		return getAccount().getOneRecorder(sql, new Object[] { code });
	}

	public Map getVouTypeByGUID(String guid) {
		String sql = "select * from gl_voucherType where cGUID=?";
		Map param = new HashMap();
		return getAccount().getOneRecorder(sql, new Object[] { guid });
	}

	public List getBwb() {
		return getAccount().getListResult(
				"select * from gl_currency where iNative=1", new Object[0]);
	}

	public Map getOneBwb(){
		return getAccount().getOneRecorder(
				"select * from gl_currency where iNative=1", new Object[0]);
	}
	
	public List getCurByGUID(String guid) {
		String sql = "select * from gl_currency where cGUID=?";
		return getAccount().getListResult(sql, new Object[] { guid });

	}
	
	public Map getCurMapByGUID(String guid) {
		String sql = "select * from gl_currency where cGUID=?";
		return getAccount().getOneRecorder(sql, new Object[] { guid });

	}

	public List getCurRateByCurGUID(String guid,String year,String month,Object date,int isFix) {
		// Periods are compared as iYear*12+iMonth, so any month of an earlier year counts as
		// earlier. For year Y and month 3 the bound is Y*12+3, and month 12 of year Y-1 gives
		// Y*12, which passes.
		String sql = "select * from GL_ExchangRate where ccurguid=? and iYear*12+iMonth<=?*12+?";
		List params = new ArrayList();
		params.add(guid);
		params.add(year);
		params.add(month);
		// isFix 0 keeps floating rates dated on or before the given date, and 1 keeps fixed rates
		// only. Any other value adds no iFix filter.
		if(isFix==0) {
			sql += " and iFix=0 and dCurDate <=?";
			params.add(date);
		}
		if(isFix==1)
			sql += " and iFix =1";	
		// Rows are ordered by newest period, then newest date, so the first row is the rate in
		// force. getDqhl reads exactly that row.
		sql+=" order by iYear*12+iMonth desc,dCurDate desc";		
		return getAccount().getListResult(sql, params.toArray());
	}

	
	
	/**
	 * Returns null when the date falls in no period, when no rate is found, or when the first
	 * rate's iCurRate is null.
	 */
	public Double getDqhl(String ccy,int isFix,String date){
		Double result=null;

		Object dqhl=null;
		Map per = this.getPeriodM(date);
		if(per==null)
			return result;
		List list = this.getCurRateByCurGUID(ccy, per.get("iYear").toString(),per.get("iMonth").toString(), date, isFix);
		if(list!=null&&list.size()>0)
		dqhl=((Map)list.get(0)).get("iCurRate");
		if(dqhl!=null)
		result = Double.valueOf(dqhl.toString());	
		return result;
	}
	
	public Map getZyByCodeOrHelpCode(String code){
		// A summary matches by its code or its help code. The linked account's code comes back
		// under cRelaAcct.
		String sql = "select s.cName,a.cCode as cRelaAcct,s.iLeaf as iLeaf from gl_summary s LEFT OUTER JOIN gl_account a on s.cRelaAcct=a.cGUID where s.istatus=1 and (s.cCode=? or s.cHelpCode=?)";
		Object[] ops={code,code};
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		return this.getAccount().getOneRecorder(sql, ops);
	}



    //===========================================科目方法======================================================
    /**
     * 获取所有的取值到字典表的科目摘要
     * @return
     */
    public List getSummaryList(){
    	// Top-level summaries are those with no parent, or whose parent is not in gl_summary.
    	String sql = "select s.*,a.cCode as Acct_cCode,a.cName as Acct_cName from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary)))" +
    			"  order by s.cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return this.getAccount().getListResult(sql);
    }

    /**
     * 获取前N条科目摘要
     * @param num
     * @return
     */
    public List getSummaryListBySplit(int num){
    	// num is written into the TOP clause, so it must be a whole number.
    	String sql = "select top "+num+" s.*,a.cCode as Acct_cCode,a.cName as Acct_cName from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary)))" +
    			"  order by s.cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return this.getAccount().getListResult(sql);
    }

    /**
     * 从字典表中获取指定页的摘要
     * @param pageSize
     * @return
     */
    public List getSummaryListBySplitDict(int pageSize,int pageNo_sreach){
    	// Page 0 returns the first pageSize top-level summaries. Page n skips the first
    	// pageSize*(n-1) codes through a NOT IN of a TOP subquery. With pageSize 20 and page 3,
    	// startRows is 41, the 40 lowest codes are skipped and the next 20 come back. This query
    	// is not passed through RightConstructSqlPlugin.
    	String sql = "";
    	int pageNo = 0;
    	int startRows = 0;
    	if(pageNo_sreach == 0){  //取前部分
    		 sql = "select top "+pageSize+" s.*,a.cCode as Acct_cCode,a.cName as Acct_cName from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID" +
		         " where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary)))" +
    		     "  order by s.cCode";
    	}else{
    		 pageNo = pageNo_sreach;
    		 startRows =  pageSize*(pageNo-1)+1;
    		 int endRows =  startRows+pageSize-1;
    		 sql = "select top "+pageSize+" s.*,a.cCode as Acct_cCode,a.cName as Acct_cName from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID"
					+" where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary)))"
					+" and s.cCode not in (select top "+(startRows-1)+" s.cCode from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID" 
					+" where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary))) order by s.cCode)"
					+" order by s.cCode";
    	}
    	return this.getAccount().getListResult(sql);
    }

    /**
     * 取出取值到字典表中的科目摘要的总数
     * @return
     */
    public int getSummaryListNum(){    	
    	// Counts the same top-level summaries as getSummaryList, with data rights applied. A null
    	// or empty result gives 0.
    	String sql = "select count(*) from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID where s.iStatus=1 and ((s.cparentid is null) or (s.cparentid not in (select cguid from gl_summary)))";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	String result = this.getAccount().getStringResult(sql);
    	int total = 0;    	
    	if(!(null==result||"".equals(result))){
    		total = Integer.parseInt(result);
    	}    	
    	return total;
    }

    /**
     * 获取父ID下的所有摘要
     * @param parentId
     * @return
     */
    public List getSummaryList(String parentId){
    	// Lists the enabled direct children of one summary, ordered by code, with data rights
    	// applied.
    	String sql = "select s.*,a.cCode as Acct_cCode,a.cName as Acct_cName from gl_summary s LEFT OUTER JOIN gl_account a ON s.cRelaAcct = a.cGUID where s.iStatus=1 and s.cparentid =";
    	sql+= "?"+" order by s.cCode ";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={parentId};
    	return this.getAccount().getListResult(sql,params);
    }

    /**
     * 科目用CODE,NAME,FULLNAME,helpcode四个任一个查询
     * @param code  任意的字串都可以
     * @return
     */
    public List getKmById(String code){

    	//取得会计软件版本号,从而判断是否带上a6专用字段
    	Map prdmap = getProductVerInfo();
    	// The product version picks the column list. A cDataVersion starting with "A3" selects the
    	// shorter list. Anything else, including a missing record, is treated as A6 and adds
    	// iTaxAccount and iVatTaxSign.
    	String cDataVer = "A6";
    	if(null != prdmap && null != prdmap.get("cDataVersion") && prdmap.get("cDataVersion").toString().indexOf("A3") == 0){
    		cDataVer = "A3";
    	}
    	String sql ="select cGUID, cCode,cName,cFullName,iLevel,iBalanceDir,iLeaf,cParentID,cAcctTypeGUID,";
    	sql +="cHelpCode,cCurGUID,iAdjustRate,iProfitLoss,cUOMGUID,iCash,iBank,iJournal,iContact,iCashFlow,";
    	sql +="iAcctItem, iBudget, iSpecFlag, cCtrlAcct,iBookType, cVersion, iStatus,cDefine1, iDefine2,";
    	sql +="iDefine3, cDefine4, iCashFlowDir,cFullCode, Cur_cName, Cur_iNative,Cur_cOperator, Cur_iPrecision, Cur_iStatus,";
    	sql +=" Cur_iFix, Cur_iMaxError,Uom_cName, isFC,isUOM, cAcctTypeCode,iProLo";
    	if("A6".equalsIgnoreCase(cDataVer)){
    		sql +=",iTaxAccount,iVatTaxSign";
    	}
    	// The same text is tried against code, help code, name and full name, so the result can
    	// hold several accounts.
    	sql +=" from v_gl_account vga where cCode=?";
    	sql +=" or cHelpCode=?";
    	sql +=" or cName=?";
    	sql +=" or cFullName=?";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={code,  code,  code,  code};
    	return this.getAccount().getListResult(sql,params);

    }


    /**
     * 税务科目用CODE,NAME,FULLNAME,helpcode四个任一个查询
     * @param code  任意的字串都可以
     * @return
     */
    public List getSsKmById(String code){
        // Uses the same four-way match as getKmById, limited to tax accounts and returning every
        // column.
        String sql = "select * from v_gl_account vga where iTaxAccount=1 and (cCode=? or cHelpCode=? or cName=? or cFullName=?)";
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        Object [] params={code,  code,  code,  code};
        return this.getAccount().getListResult(sql,params);
    }

    public List getKmByGUID(String guid){
        // Looks an account up by GUID through data rights. getKmByGUID_List below runs the same
        // query.
        String sql = "select * from v_gl_account vga where cGUID=?";
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        Object [] params={guid};
        return this.getAccount().getListResult(sql,params);
    }

    public List getKmCodeByGUIDList(String guid){
    	// guid goes inside IN() as it stands, so the caller passes ready-quoted, comma-separated
    	// values such as 'g1','g2'.
    	String sql = "select cCode from gl_account where cGUID in("+guid+")";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	DbSvr account = getAccount();
    	new ArrayList();
    	return (List)account.getListResult(sql);
    }

    public Map getAcctByCode(String code){
    	// Returns only the first matching account row, or null, through getFirstRecord.
    	String sql = "select * from v_gl_account vga where cCode=?";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return getFirstRecord(sql, new Object[]{code});
    }

    public List getKmByGUID_List(String guid){
    	String sql = "select * from v_gl_account vga where  cGUID=?";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={guid};
    	return this.getAccount().getListResult(sql,params);
    }

    public Map getKmByGUID_Map(String guid){
    	// Unlike getKmByGUID, this lookup does not go through data rights.
    	String sql = "select * from v_gl_account vga where cGUID=?";
    	DbSvr account = getAccount();
    	new HashMap();
    	return getFirstRecord(sql, new Object[]{guid});
    }
    
    public Map getKmByCode_Map_simple(String code){
    	// Reads the base gl_account table instead of the v_gl_account view, so columns found only
    	// in the view are absent.
    	String sql = "select * from gl_account where cCode=?";
    	return getFirstRecord(sql, new Object[]{code});
    }

    /**
     * Returns the first row of the query, or null for a null or empty result. Several lookups use
     * it to turn a list query into a single map.
     */
    private Map getFirstRecord(String sql, Object[] params){
    	List list = this.getAccount().getListResult(sql, params);
    	if(list == null || list.isEmpty()){
    		return null;
    	}
    	return (Map)list.get(0);
    }
    /**
     * 根据物料的id获取物料的单位
     * @return
     */
    public Map getMatUnitById(String id){
    	// A null or empty id returns null without running a query. The left join keeps the
    	// material even when it has no unit, giving null unit columns.
    	if(id == null || id.length() < 1){
    		return null;
    	}
    	String sql = "select u.cGUID,u.cCode,u.cName,u.cSName from CM_Material m left join CM_Unit u on m.cUnitGUID = u.cGUID where m.cGUID=?";
    	Map temp = getFirstRecord(sql, new Object[]{id});
    	return temp;
    }

    /**
     * 查询已设置的科目辅助核算项
     * @param cAcctGUID  科目GUID
     * @return
     */
    public List getFzhsByKmGUID(String cAcctGUID){
    	// Lists the enabled item types set on one account, in item type code order. auditVoucher
    	// builds its check field list from their cIDFieldName values.
    	String sql ="select * from V_GL_AccountLine vgal";
    	sql+=" where iStatus=1 and iAcctItemTypeStatus=1 and cAcctGUID=?";
    	sql+=" order by cAcctItemTypeCode";    	
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		DbSvr account = getAccount();
		new ArrayList();
		Object [] params={cAcctGUID};
		return (List)account.getListResult(sql,params);
    }


    /**
     * 根据Cfzhs查询VIEW_GL_VoucherLine值
     * @param cfzhs  其中一个辅助核算项
     * @param cfzhsvalue 辅助核算项的值
     * @return
     */
    public List getVLByFzhs(String cfzhs,String cfzhsvalue){
    	// cfzhs is used as a column name in the SQL, so it must name a column of the view. Only
    	// the value is bound.
    	String sql ="select * from V_GL_VoucherLine_AcctItem_allvoucher where "+cfzhs+"=?";
		Object [] params={cfzhsvalue};
		return (List)this.getAccount().getListResult(sql,params);
    }

    /**
     * 查询已存在的辅助项
     * @param cAcctGUID  科目GUID
     * @return
     */
    public Map getHaveFzhsAcct(String cAcctGUID,String cIDFieldName){
    	// Applies the same filter as getFzhsByKmGUID, narrowed to one ID field name, and returns
    	// the first match or null.
    	String sql ="select * from V_GL_AccountLine vgal";
    	sql+=" where iStatus=1 and iAcctItemTypeStatus=1 and cAcctGUID=? and cIDFieldName=?";
    	sql+=" order by cAcctItemTypeCode";
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		return getFirstRecord(sql, new Object[]{cAcctGUID, cIDFieldName});
    }
    /**
     * 查询已存在的辅助项
     * @param cAcctGUID  科目GUID
     * @return
     */
    public Map getHaveFzhsAcct1(String cAcctGUID,String cAcctItemTypeGUID){
    	// The same lookup, keyed on the item type GUID instead of its ID field name.
    	String sql ="select * from V_GL_AccountLine vgal";
    	sql+=" where iStatus=1 and iAcctItemTypeStatus=1 and cAcctGUID=? and cAcctItemTypeGUID=?";
    	sql+=" order by cAcctItemTypeCode";
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		return getFirstRecord(sql, new Object[]{cAcctGUID, cAcctItemTypeGUID});
    }    
    /**
     * 查询已存在的科目的辅助项类型
     * @param idFieldName  辅助项类型对应id
     * @return
     */
    public List getAcctsByFzhs(String idFieldName){
    	// No status filter applies here, so disabled lines and item types are included.
    	String sql ="select * from V_GL_AccountLine vgal";
    	sql+=" where  cIDFieldName=?";
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		Object [] params={idFieldName};
		return (List)this.getAccount().getListResult(sql,params);
    }    
    /**
     * 根据辅助属性类型guid查询
     * @param cguid  GUID
     * @return
     */
    public Map getAcctItemType(String cguid){
    	String sql ="select * from GL_AcctItemType where cGUID=?";
		return getFirstRecord(sql, new Object[]{cguid});
    }
    /**
     * 查询所有科目级别列表[Tree]
     * @return
     */
    public List getAcctTypeRootList(){
    	// Root account types are enabled rows with no parent, or whose parent is not in the table.
    	String sql = "select * from gl_accounttype where ((cparentid is null) or (cparentid not in (select cguid from gl_accounttype))) and iStatus=1 order by cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return (List)this.getAccount().getListResult(sql);
    }
    /**
     * 查询下级科目级别列表[Tree]
     * @param cparentid 父级id
     * @return
     */
    public List getAcctTypeRootList(String cparentid){
    	String sql = "select * from gl_accounttype where iStatus=1 and cparentid=? order by cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={cparentid};
    	return (List)this.getAccount().getListResult(sql,params);
    }
    /**
     * 查询选中的科目级别下的科目列表[Tree]
     * @param cAcctTypeGUID 科目级别GUID
     * @return
     */
    public List getAcctRootList(String cAcctTypeGUID){
    	// A root account here is one whose parent is not an account of the same type. An account
    	// under a parent of another type therefore shows as a root.
    	String sql = "select * from gl_account where iStatus=1 and caccttypeguid=?"+
    			     " and ((cparentid is null) or (cparentid not in (select cguid from gl_account where caccttypeguid=?"+
    			     "))) order by cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={cAcctTypeGUID, cAcctTypeGUID};
    	return (List)this.getAccount().getListResult(sql,params);
    }
    /**
     * 查询科目列表[Tree]
     * @param cparentid 父级ID
     * @return
     */
    public List getAcctList(String cparentid){
    	String sql ="select * from gl_account where cparentid=? order by cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		Object [] params={cparentid};
		return (List)this.getAccount().getListResult(sql,params);
    }

     /**
     * 查询选中的科目级别下的税务设置科目列表[Tree]
     * @param cAcctTypeGUID 科目级别GUID
     * @return
     */
    public List getTXAcctRootList(String cAcctTypeGUID){
    	// Applies the same root rule as getAcctRootList, read from the tax-account view with
    	// duplicate rows removed.
    	String sql = "select DISTINCT * from V_GL_TX_TaxAcctParent vgtt where iStatus=1 and caccttypeguid=?"+
		             " and ((cparentid is null) or (cparentid not in (select cguid from gl_account where caccttypeguid=?))) order by cCode";

    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={cAcctTypeGUID, cAcctTypeGUID};
    	return (List)this.getAccount().getListResult(sql,params);
    }

    /**
     * 查询税务设置科目列表[Tree]
     * @param cparentid 父级ID
     * @return
     */
    public List getTXAcctList(String cparentid){
    	// Lists children of one parent from the tax-account view, without data rights, unlike
    	// getAcctList.
    	String sql ="select DISTINCT * from V_GL_TX_TaxAcctParent where cparentid=? order by cCode";
		Object [] params={cparentid};
		return (List)this.getAccount().getListResult(sql,params);
    }

    /**
     * 查询现金流量指标列表[Table]
     * @param
     * @return
     */
    public List getZbList(int direction,int status){
    	String sql ="select * from GL_CashFlowItem where iAppend=0 and iLeaf=1";
    	// Only 1 and -1 filter the flow direction. Any other value, such as 0, returns both
    	// directions. A status of 1 keeps enabled items only.
    	if(direction==1||direction==-1){
    		sql+=" and iflowDirect="+direction;
    	}
    	if(status==1){
    		sql+=" and iStatus=1 ";
    	}
    	sql+=" order by cCode asc ";
    	return (List)this.getAccount().getListResult(sql);
    }

    /**
     * 查询现金流量附表项目列表[Table]
     * @param
     * @return
     */
    public List getFbList(int status){
    	// Supplementary items are leaves with iAppend=1. The status rule matches getZbList.
    	String sql ="select * from GL_CashFlowItem where iAppend=1 and iLeaf=1";
    	if(status==1){
    		sql+=" and iStatus=1 ";
    	}
    	sql+=" order by cCode asc ";
    	return (List)this.getAccount().getListResult(sql);
    }

    /**
     * 根据主键获取现金流量项目[Table]
     * @param guid 主键
     * @return
     */
    public Map getXjllXm(String guid){
    	String sql = "select * from GL_CashFlowItem where cGUID=?";
    	return getFirstRecord(sql, new Object[]{guid});
    }

    //=================================================辅助核算项查询============================================

    /**
     * 单据分录辅助查询
     * @param
     * @return
     */
    public List getAllFzhs(){
    	String sql ="select * from GL_AcctItemType order by cCode";
    	return (List)this.getAccount().getListResult(sql);
    }

    /**
     * 单据分录辅助查询内容
     * @param guid  辅助项id
     * @return
     */
    public Map getFzhsType(String guid){
    	String sql ="select * from GL_AcctItemType where cGUID=?";
    	return getFirstRecord(sql, new Object[]{guid});
    }

    /**
     *
     * @param tableName  table name
     * @param guid       item guid
     * @return
     */
    public Map getOneFzhsItemByGUID(String tableName,String guid){
    	// tableName is written into the SQL, so it must be a real table name. The GUID is bound.
    	String sql = "select * from " + tableName + " where cGUID=?";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return getFirstRecord(sql, new Object[]{guid});  
    }
    
    
    /**
     *
     * @param tableName  table name
     * @param code       item code
     * @return
     */
    public Map getOneFzhsItemByCode(String tableName,String code){
    	// TOP 1 returns at most one row, so the size check returns null only when nothing matched.
    	// A code must match exactly, while the text may appear anywhere in the name.
    	String sql = "select top 1 * from " + tableName + " where cCode=? or cName like ?";
    	Object [] params={code, "%" + code + "%"};
    	List list = (List)this.getAccount().getListResult(sql,params);
    	if(list == null || list.size()!=1){
    		return null;
    	}
    	return (Map)list.get(0);
    }

    /**
     * 辅助分录查询
     * @param tableName 辅助项类型名称
     * @param where 附加查询条件
     * @param key 模糊查询数据
     * @return
     */
    public List getACFzhsItem(String tableName,String where,String key){
    	//指定返回的最大条数
    	String sql = "select top 100 * from " + tableName + " where iStatus=1 and iLeaf=1";
    	// where is appended as raw SQL after the fixed status and leaf filter.
    	if(StringUtil.isNotBlank(where)){
    		sql += " and " +where;
    	}
    	/* 特殊处理SQL语法中的特殊字符 */
		key = key.replaceAll("\\[", "[[]");
		// This runs after the bracket replacement, because the reverse order would turn the [%]
		// made here into [[]%]. In a SQL Server LIKE, [[] and [%] match a literal bracket and
		// percent sign, so "50%" searches for the text 50%.
		key = key.replaceAll("\\%", "[%]");
    	List params = new ArrayList();
    	sql +=" and (cCode like ?" ;
    	// The code must start with the key, while hot code and name need only contain it.
    	params.add(key+"%");
    	sql+="  or cHotCode like ? or cName like ?";
    	params.add("%"+key+"%");
    	params.add("%"+key+"%");
    	// Materials are also searched by specification.
    	if("CM_MATERIAL".equalsIgnoreCase(tableName)){
    		sql+=" or cSpec like ?";
    		params.add("%"+key+"%");
    	}
    	// Ordering by code length first puts shorter codes ahead. Codes 1, 2 and 10 come back as
    	// 1, 2, 10 rather than 1, 10, 2.
    	sql+=")  order by len(cCode),cCode";
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	return (List)this.getAccount().getListResult(sql,params.toArray());
    }
    /**
     * 科目查询
     * @param key 模糊查询数据
     * @param validStatus 是否停用级别[0:不包括，1：包括]
     * @param isLastLevel  是否末级科目 [0:不包括，1：包括]
     * @param isChoiceKMItem  是否只取税务设置科目
     * @return
     */
    public List getACKmItem(String key,String validStatus,String isLastLevel,String isChoiceKMItem){
    	// validStatus "0" keeps enabled accounts only, and isLastLevel "0" keeps leaf accounts
    	// only. Any other values add no filter, and both must be non-null.
    	StringBuffer tSB = new StringBuffer();
    	tSB.append("select  a.cGUID,a.cCode,a.cName,a.cFullName from gl_account a ");
    	// With "true" the query is joined to TX_TXACCOUNT. The LIKE conditions on a's columns then
    	// keep only accounts listed there.
    	if("true".equals(isChoiceKMItem)){
    		tSB.append(" RIGHT JOIN TX_TXACCOUNT t on a.cGUID=t.cAcctGUID ");
    	}
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
    	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHelpCode like ?");
    	tSB.append(") order by a.cFullCode");	
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	// The code is matched as a prefix, and name and help code by containment.
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }

    /**
     * 辅助分录查询
     * @param  guid    辅助项id
     * @return
     */
    public Map getACFzhsMap(String guid){
    	String sql = "select * from GL_AcctItemType where cguid=?";
    	Map map = new HashMap();
    	return getFirstRecord(sql, new Object[]{guid});   
    }
    /**
     * 辅助核算客户
     * @param key
     * @return
     */
    public List getACCustItem(String key,String validStatus,String isLastLevel,String a){
    	// Follows the same filter rules as getACKmItem, over customers, and returns short names.
    	// Suppliers, departments and employees below follow the same pattern.
    	StringBuffer tSB = new StringBuffer();
    	tSB.append("select  a.cGUID,a.cCode,a.cName,a.cSName from cm_customer a ");
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
    	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHotCode like ?");
    	tSB.append(") order by a.cFullCode");	
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }
    /**
     * 辅助核算供应商
     * @param key
     * @return
     */
    public List getACSupItem(String key,String validStatus,String isLastLevel,String a){
    	StringBuffer tSB = new StringBuffer();
    	tSB.append("select  a.cGUID,a.cCode,a.cName,a.cSName from cm_supplier a ");
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
    	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHotCode like ?");
    	tSB.append(") order by a.cFullCode");
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }


     /**
     * 辅助核算部门
     * @param key
     * @return
     */
    public List getACDeptItem(String key,String validStatus,String isLastLevel,String a){
    	StringBuffer tSB = new StringBuffer();
    	tSB.append("select  a.cGUID,a.cCode,a.cName,a.cSName from cm_department a ");
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
     	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHotCode like ?");
    	// Departments are ordered by code instead of full code. Employees below are ordered the
    	// same way.
    	tSB.append(") order by a.cCode");
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }


     /**
     * 辅助核算职员
     * @param key
     * @return
     */
    public List getACEmpItem(String key,String validStatus,String isLastLevel,String a){
    	StringBuffer tSB = new StringBuffer();
    	tSB.append("select  a.cGUID,a.cCode,a.cName,a.cSName from cm_employee a ");
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
    	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHotCode like ?");
    	tSB.append(") order by a.cCode");
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }


    /**
     * 辅助核算物料
     * @param key
     * @return
     */
    public List getACMateItem(String key,String validStatus,String isLastLevel,String a){
    	StringBuffer tSB = new StringBuffer();
    	// The shown name adds the specification in brackets when there is one. Name "Bolt" with
    	// spec "M8" shows as "Bolt(M8)", and the spec is searched too.
    	tSB.append("select  a.cGUID,a.cCode,case when a.cSpec is Null then a.cName else a.cName+'('+a.cSpec+')' end as cName,a.cSName from cm_material a ");
    	tSB.append(" where 0=0 ");
    	if(isLastLevel.equals("0")){
    		tSB.append(" and a.iLeaf=1");
    	}
    	if(validStatus.equals("0")){
    		tSB.append(" and a.iStatus=1");
    	}
    	tSB.append(" and (a.cCode like ?" );
    	tSB.append(" or a.cName like ?");
    	tSB.append(" or a.cHotCode like ?");
    	tSB.append(" or cSpec like ?");
    	tSB.append(") order by a.cFullCode");
    	String sql = tSB.toString();
    	sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
    	Object [] params={key+"%", "%"+key+"%", "%"+key+"%", "%"+key+"%"};
    	return (List)this.getAccount().getListResult(sql,params);
    }

    //返回仓库辅助项列表
    public List getACStorItem(String key, String validStatus, String isLastLevel, String a) {
        // Uses the same pattern for warehouses, ordered by code, with data rights applied.
        List rList1 = null;
        StringBuffer sb = new StringBuffer();
        sb
                .append("select  a.cGUID,a.cCode,a.cName,a.cSName from cm_storehouse a ");
        sb.append(" where 0=0 ");
        // 是否叶子节点
        if (isLastLevel.equals("0")) {
            sb.append(" and a.iLeaf=1");
        }
        // 是否有效
        if (validStatus.equals("0")) {
            sb.append(" and a.iStatus=1");
        }
        sb.append(" and (a.cCode like ?").append(
                " or a.cName like ?").append(
                " or a.cHotCode like ?");
        sb.append(") order by a.cCode");
        // 数据权限
        String sql_str = sb.toString();
        sql_str = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql_str);
        // 数据权限 End
        rList1 = getAccount().getListResult(sql_str, new Object[]{key + "%", "%" + key + "%", "%" + key + "%"});
        return rList1;
    }

    //根据辅助项编码获取其GUID
    public String getGUIDfromCode(String tableName, String cCode) {
        String cGUID = null;
        // Returns null when no row has that code, and the row's cGUID otherwise.
        Map temp_data = getAccount().getOneRecorder("select cGUID from " + tableName + " where cCode=?", new Object[]{cCode});
        if (temp_data != null) {
            cGUID = temp_data.get("cGUID").toString();
        }
        return cGUID;
    }

    //单层
    public List getOneFzhsList(String tableName) {
        // Materials mark valid rows with iValid, and every other table uses iStatus.
        String validFlag = "iStatus";
        if ("CM_Material".equalsIgnoreCase(tableName)) {
            validFlag = "iValid";
        }
        String sql = "select * from " + tableName + " where " + validFlag + "=1 order by cCode";
        // 数据权限
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        // 数据权限 End
        return getAccount().getListResult(sql, new Object[0]);
    }

    //单层（字典表）
    public List getOneFzhsListByDict(String tableName, int cPageSize, int cCurrentPage) {
        String sql = "";
        int beginIndex = 0;
        int endIndex = 0;
        String validFlag = "iStatus";
        if ("CM_Material".equalsIgnoreCase(tableName)) {
            validFlag = "iValid";
        }
        // The paging matches getSummaryListBySplitDict. With page size 50 and page 2, the 50
        // lowest codes are skipped and the next 50 come back.
        if (cCurrentPage == 0) {
            sql = "select  top " + cPageSize + " * from " + tableName + " where " + validFlag + "=1 order by cCode";
        } else {
            beginIndex = (cPageSize * (cCurrentPage - 1)) + 1;
            endIndex = beginIndex + cPageSize - 1;
            sql = "select top " + cPageSize + " * from " + tableName + " where " + validFlag + "=1 and cCode not in (select top " + (beginIndex - 1) + " cCode from " + tableName + " where " + validFlag + "=1 order by cCode) order by cCode";
        }
        // 数据权限
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        // 数据权限 End
        return getAccount().getListResult(sql, new Object[0]);
    }

    //前端获取总记录数
    public String getTotalNum(String tableName) {
        // Counts every row with no status filter. The total can therefore exceed the rows that
        // getOneFzhsListByDict pages through.
        String sql = "select count(*) from " + tableName + " a";
        // 数据权限
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        // 数据权限 End
        return getAccount().getStringResult(sql, new Object[0]);
    }

    //人员多层显示单层循环
    public List getOneFzhsListForEmp(String tableName, String typeGUID) {
        // Lists the employees of one department, with no status filter and no data rights.
        String sql = "select * from " + tableName + " where cDeptGUID=?";
        return getAccount().getListResult(sql, new Object[]{typeGUID});
    }

    //多层，需要继续下查
    public List getFzhsRootList(String tableName, String sqlWhere) {
        String validFlag = "iStatus=1";
        List vec = new ArrayList();
        // Material classes mark valid rows with iValid, and other tables use iStatus=1.
        if (tableName.toLowerCase().equals("cm_matclass")) {
            validFlag = "iValid=1";
        }
        String TreeCode = "";
        List rList1 = null;
        // Most tables return root rows, those whose parent is not in the same table. Departments
        // instead return root leaves first and then root non-leaves, so leaf departments come
        // before the rest.
        if ((tableName != null)
                && !"CM_Department".equalsIgnoreCase(tableName)) {
            String sql = "select * from " + tableName
                    + " where "
                    + validFlag
                    + (StringUtil.isNotBlank(sqlWhere) ? (" and " + sqlWhere)
                    : "")
                    + " and ((cParentID is null) or (cParentID not in (select cGUID from "
                    + tableName + "))) order by cCode";
            // 数据权限
            sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
            // 数据权限 End
            rList1 = getAccount().getListResult(sql, new Object[0]);
        } else {
            String sql = "select * from "
                    + tableName
                    + " where "
                    + validFlag
                    + (StringUtil.isNotBlank(sqlWhere) ? (" and " + sqlWhere)
                    : "")
                    + " and iLeaf=1 and ((cParentID is null) or (cParentID not in (select cGUID from "
                    + tableName + "))) order by cCode";
            // 数据权限
            sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
            // 数据权限 End
            rList1 = getAccount().getListResult(sql, new Object[0]);

            // This second query is not passed through data rights.
            String sql1 = "select * from "
                    + tableName
                    + " where "
                    + validFlag
                    + (StringUtil.isNotBlank(sqlWhere) ? (" and " + sqlWhere)
                    : "")
                    + "and iLeaf=0 and ((cParentID is null) or (cParentID not in (select cGUID from "
                    + tableName + "))) order by cCode";
            rList1.addAll(getAccount().getListResult(sql1, new Object[0]));

        }
        return rList1;
    }

    //非根结点数据显示
    public List getFzhsListByGUID(String tableName, String GUID) {
        String TreeCode = "";
        List rList1 = new ArrayList();
        // Returns the enabled children of one parent. Departments again put leaves before
        // non-leaves.
        if ((tableName != null)
                && !"CM_Department".equalsIgnoreCase(tableName)) {
            String sql = "select * from " + tableName
                    + " where iStatus=1 and cParentID =?"
                    + " order by cCode";
            // 数据权限
            sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
            // 数据权限 End
            rList1 = getAccount().getListResult(sql, new Object[]{GUID});
        } else {
            String sql = "select * from " + tableName
                    + " where iStatus=1 and cParentID =?"
                    + " and ileaf=1 order by cCode";
            // 数据权限
            sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
            // 数据权限 End
            rList1 = getAccount().getListResult(sql, new Object[]{GUID});

            String sql1 = "select * from " + tableName
                    + " where iStatus=1 and cParentID =?"
                    + " and iLeaf=0 order by cCode";

            rList1.addAll(getAccount().getListResult(sql1, new Object[]{GUID}));
        }
        return rList1;
    }

    //获得某一科目辅助项List集合
    public List getFzhsList(String tableItemTypeName, String tableName,
                            String cGUID) {
        String TreeCode = "";
        String tableNameCode;
        // The class table is derived from the item table. CM_Material uses CM_MatClass,
        // CM_EMPLOYEE uses CM_Department, and any other table gets "Class" added, so CM_Customer
        // becomes CM_CustomerClass.
        if ("CM_Material".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_MatClass";
        } else if ("CM_EMPLOYEE".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_Department";
        } else {
            tableNameCode = tableItemTypeName + "Class";
        }
        String sql = "select cFullCode from " + tableNameCode
                + " where cGUID=?";
        // Departments keep their path in cPathCode, so the column name is swapped for that table.
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql = sql.replace("cFullCode", "cPathCode");
        }
        String cCode = getAccount().getStringResult(sql, new Object[]{cGUID});
        // Returns items whose class column holds any class whose full code starts with the chosen
        // class's code. That covers the class and every class below it: code "01" matches "01" and
        // "0101".
        String sql1 = "select * from " + tableItemTypeName + " where iStatus=1 and "
                + tableName + " in (select cGUID from " + tableNameCode + " where cFullCode like ?)  order by cCode";
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql1 = sql1.replace("cFullCode", "cPathCode");
        }
        return getAccount().getListResult(sql1, new Object[]{cCode + "%"});
    }

    /**
     * Counts the same item set as getFzhsList, with data rights applied.
     */
    public String getFzhsTotalRow(String tableItemTypeName, String tableName,
                                  String cGUID) {
        String TreeCode = "";
        String tableNameCode;
        if ("CM_Material".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_MatClass";
        } else if ("CM_EMPLOYEE".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_Department";
        } else {
            tableNameCode = tableItemTypeName + "Class";
        }
        String sql = "select cFullCode from " + tableNameCode
                + " where cGUID=?";
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql = sql.replace("cFullCode", "cPathCode");
        }
        String cCode = getAccount().getStringResult(sql, new Object[]{cGUID});
        String sql1 = "select count(*) from " + tableItemTypeName + " a where iStatus=1 and "
                + tableName + " in (select cGUID from " + tableNameCode + " b where cFullCode like ?)";
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql1 = sql1.replace("cFullCode", "cPathCode");
        }
        // 数据权限
        sql1 = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql1);
        // 数据权限 End
        return getAccount().getStringResult(sql1, new Object[]{cCode + "%"});
    }

    //获得某一科目辅助项List集合（字典表）
    public List getFzhsListByDict(String tableItemTypeName, String tableName,
                                  String cGUID, int cPageSize, int cCurrentPage, int cTotalSize) {
        int beginIndex = 0;
        int endIndex = 0;
        // beginIndex is 1 for page 1 and higher for later pages, which decides the branch below.
        beginIndex = (cPageSize * (cCurrentPage - 1)) + 1;
        endIndex = beginIndex + cPageSize - 1;
        String TreeCode = "";
        String tableNameCode;
        if ("CM_Material".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_MatClass";
        } else if ("CM_EMPLOYEE".equalsIgnoreCase(tableItemTypeName)) {
            tableNameCode = "CM_Department";
        } else {
            tableNameCode = tableItemTypeName + "Class";
        }
        String sql = "select cFullCode from " + tableNameCode
                + " where cGUID=?";
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql = sql.replace("cFullCode", "cPathCode");
        }
        String cCode = getAccount().getStringResult(sql, new Object[]{cGUID});
        String sql1 = "";
        // Page 0 returns the first cPageSize items in no set order, and page 1 takes the ascending
        // branch at the end.
        if (cCurrentPage == 0) {

            sql1 = "select top " + cPageSize + " * from " + tableItemTypeName + " where iStatus=1 and "
                    + tableName + " in (select cGUID from " + tableNameCode + " where cFullCode like ?)";
        } else if (beginIndex > 1) {
            // For later pages the inner query takes the last cTotalSize - cPageSize*(page-1) items
            // in descending order, and the outer query takes the first cPageSize of those
            // ascending. With 45 items, page size 20 and page 2, the inner query takes items 21 to
            // 45 and the outer returns 21 to 40. Page 3 returns 41 to 45.
            sql1 = "select top " + cPageSize + " * from (select top " + (cTotalSize - cPageSize * (cCurrentPage - 1))
                    + " * from " + tableItemTypeName + " where iStatus=1 and " + tableName + " in (select cGUID from " + tableNameCode + " where "
                    + "cFullCode like ?)order by cCode desc) cm_material_dict order by cCode asc";
        } else {
            sql1 = "select top " + cPageSize + " * from " + tableItemTypeName + " where iStatus=1 and "
                    + tableName + " in (select cGUID from " + tableNameCode + " where cFullCode like ?)  order by cCode";
        }
        if ("CM_Department".equalsIgnoreCase(tableNameCode)) {
            sql1 = sql1.replace("cFullCode", "cPathCode");
        }
        // 数据权限
        sql1 = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql1);
        // 数据权限 End
        return getAccount().getListResult(sql1, new Object[]{cCode + "%"});
    }

    //列出全部凭证模板类型
    public List getTplTypeList() {
        String sql = "select * from gl_vouchertpltype";
        return getAccount().getListResult(sql, new Object[0]);
    }

    public List getTplList() {
        String sql = "select * from gl_vouchertpl";
        return getAccount().getListResult(sql, new Object[0]);
    }

    //根据GUID获取某一凭证模板
    public Map getTplByGUID(String cFVoucherTplGUID) {
        String sql = "select * from gl_vouchertpl where cGUID=?";
        // Returns one template header. getTplLineByGUID below returns its lines in row order.
        return getAccount().getOneRecorder(sql, new Object[]{cFVoucherTplGUID});
    }

    public Map getTxTplByGUID(String cFTXTVoucherTplGUID) {
        String sql = "select * from TX_TaxVoucherTpl where cGUID=?";
        return getAccount().getOneRecorder(sql, new Object[]{cFTXTVoucherTplGUID});
    }

    //检查凭证模板名称是否重复
    public Map checkTplName(String tplName) {
        String sql = "select * from gl_vouchertpl where cName=?";
        Object[] params = {tplName};
        return getAccount().getOneRecorder(sql, params);
    }

    //根据ID得到某一个凭证模板的凭证分录
    public List getTplLineByGUID(String cFVoucherTplGUID) {
        String sql = "select * from v_gl_vouchertplline where cFVoucherTplGUID=?"
                + " order by iRowNumber";
        return getAccount().getListResult(sql, new Object[]{cFVoucherTplGUID});
    }

    public List getTxTplLineByGUID(String cFTXTVoucherTplGUID) {
        String sql = "select * from V_GL_TX_VoucherTplLine where cTAXVTplGUID=?"
                + " order by iRowNumber";
        return getAccount().getListResult(sql, new Object[]{cFTXTVoucherTplGUID});
    }

    //根据编辑凭证的GUID来获取凭证Master表记录
    public Map getVoucherByGUID(String cVouGUID) {
        String sql = "select * from v_gl_voucher where cGUID=?";
        return getAccount().getOneRecorder(sql, new Object[]{cVouGUID});
    }

    //根据条件得到下一个最小的可用的凭证号
    public Map getNextMinVouCode(String iYear, String iMonth, String cVouTypeGUID, String cCode) {
        // Returns the code just after the first gap at or above cCode. Each used code is paired
        // with the code one higher, and the smallest code with no successor, plus one, is the
        // answer. With codes 3, 4, 5 and 7 and cCode 3, 5 has no 6, so 6 comes back.
        StringBuffer sb = new StringBuffer();
        sb
                .append("select min(cast(t1.cCode as integer)) + 1 as cCode ");
        sb
                .append("from (select cast(cCode as integer) as cCode from gl_voucher where cvoutypeguid=?"
                        + " and iyear=?");
        sb.append(" and imonth=? and cast(ccode as integer)>="
                + "?) t1");
        sb
                .append(" left join (select cast(cCode as integer) as cCode from gl_voucher where cvoutypeguid=?"
                        + " and iyear=?");
        sb.append(" and imonth=? and cast(ccode as integer)>="
                + "?) t2 on t1.cCode = t2.cCode - 1 ");
        sb.append("where t2.cCode is null");
        return (Map) getAccount().getOneRecorder(
                sb.toString(), new Object[]{cVouTypeGUID, iYear, iMonth, cCode, cVouTypeGUID, iYear, iMonth, cCode});
    }

    //取指定凭证类型当前最大的凭证编码
    public Map getCurrPzCode(String iYear, String iMonth, String cVouTypeGUID) {
        Map map = new HashMap();
        // max() over numeric codes gives one row, whose cCode is null when the type has no voucher
        // in the period.
        String sql = "select max(cast(cCode as integer)) as cCode from gl_voucher where cvoutypeguid=?"
                + " and iYear=? and iMonth=?";
        return getAccount().getOneRecorder(sql, new Object[]{cVouTypeGUID, iYear, iMonth});
    }

    //获取指定凭证类型所有已使用或者作废的凭证编码（凭证字分别）
    public List<Map> getAllVouCode(String iYear, String iMonth, String cVouTypeGUID) {
        // Lists every code with iStatus other than 0 as an integer, in ascending order.
        StringBuffer sbf = new StringBuffer();
        sbf
                .append("select t1.cCode as cCode ");
        sbf
                .append("from (select cast(cCode as integer) as cCode from gl_voucher where cvoutypeguid=?"
                        + " and iyear=?").append(
                " and imonth=? and iStatus!=0) t1 order by cCode asc");
        return getAccount().getListResult(sbf.toString(), new Object[]{cVouTypeGUID, iYear, iMonth});
    }

    //返回指定期间的所有凭证
    public List<Map> getVouByPeriod(String iYear, String iMonth) {
        String sql = "";
        // Vouchers are ordered by type, then by numeric code, so "10" follows "9".
        sql = "select * from v_gl_voucher where iYear=? and iMonth=? order by cvoutypeguid,cast(ccode as integer)";
        return getAccount().getListResult(sql, new Object[]{iYear, iMonth});
    }

    //返回指定期间的所有凭证行
    public List<Map> getVouLineByPeriod(String iYear, String iMonth) {
        String sql = "select * from v_gl_voucherline where iYear=? and iMonth=? order by cast(cvoucode as integer),irows";
        return getAccount().getListResult(sql, new Object[]{iYear, iMonth});
    }

    //返回符合条件的凭证
    public List<Map> getVouBySQL(String sql) {
        // sql must be a fragment starting at "from" that defines the alias vgva, such as the "SQL"
        // value that getVoucherList returns.
        sql = "select vgva.* " + sql;
        sql += " order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc";

        // 数据权限
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        // 数据权限 End
        return getAccount().getListResult(sql, new Object[0]);
    }

    //返回符合条件的凭证分录行
    public List<Map> getVouLineBySQL(String sql) {
        // The same kind of fragment is used as a subquery that selects vgva.cguid, so the lines
        // belong to exactly the vouchers it matches.
        sql = "select * from v_gl_voucherline where cvouguid in (select vgva.cguid " + sql + ")";
        // 数据权限
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        // 数据权限 End
        return getAccount().getListResult(sql, new Object[0]);
    }

    //根据凭证的GUID来获取临时凭证记录
    public Map getTempVoucherByGUID(String cVouTempGUID) {
        String sql = "select * from v_gl_voucher_temp where cGUID=?";
        return getAccount().getOneRecorder(sql, new Object[]{cVouTempGUID});
    }

    //判断结算号是否已存在
    public Map getVoucherBySettleNo(String cSettleNo, String cVouGUID) {
        // A null GUID is turned into "", so every voucher is compared. A row in the result means
        // another voucher's line already uses that settlement number.
        if (cVouGUID == null) {
            cVouGUID = "";
        }
        String sql = "select * from gl_voucherline where cSettleNo=? and cVouGUID!=?";
        Object[] params = {cSettleNo, cVouGUID};
        return getAccount().getOneRecorder(sql, params);
    }

    /**
     * 对传入的值进行校验，判断要新增的记录是否合法
     *
     * @param cVouTypeGUID 凭证类别
     * @param iYear        年份
     * @param iMonth       期间
     * @param cCode        凭证编号
     * @return 已存在的同号凭证记录
     */
    public Map getVoucherCode(String cVouTypeGUID, String iYear, String iMonth,
                              String cCode) {
        // Only vouchers with iStatus 1 or 2 count. A voucher with any other status does not hold
        // on to its code.
        String sql = "select * from gl_voucher where (iStatus=1 or iStatus=2) and cVouTypeGUID=?"
                + " and iYear=?"
                + " and iMonth=?"
                + " and cCode=?";
        return getAccount().getOneRecorder(sql, new Object[]{cVouTypeGUID, iYear, iMonth, cCode});
    }

    //返回编辑凭证的单据行记录集合
    public List getVoucherLineByGUID(String cVouGUID, boolean filterXjll) {
        // 动态拼接SQL取出凭证分录及其辅助核算信息

        // 获取辅助核算表
        StringBuffer itemSB = new StringBuffer()
                .append("select distinct cSQLTableName,cIDFieldName from gl_voucher v inner join gl_voucherline vl on v.cGUID=vl.cVouGUID ")
                .append("inner join gl_accountline al on vl.cAcctGUID=al.cAcctGUID ")
                .append("inner join gl_acctitemtype ait on al.cAcctItemTypeGUID=ait.cGUID")
                .append(" where vl.cVouGUID=?");
        // Finds each item type used by the voucher's accounts, as table name and ID field. The
        // select below joins one lookup table per type.
        List itemlist = getAccount().getListResult(RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(itemSB.toString()), new Object[]{cVouGUID});
        // This list later replaces the "*" of oSql, so the header's iAuditStatus comes first in
        // each row.
        StringBuffer listSB = new StringBuffer(" v.iAuditStatus, ");
        // 查询列
        listSB.append(" VL.cGUID");
        listSB.append(",  VL.cVouGUID");
        listSB.append(",  VL.iRows");
        listSB.append(",  VL.cAcctGUID");
        listSB.append(", VL.cAcctGUID as assist");
        listSB.append(",  VL.cAcctDispName");
        listSB.append(",  DATEPART([day],  V.dVouDate) AS iDay");
        listSB.append(",  t4.cCode + '-' + V.cCode AS VoucherCode");
        listSB.append(",  V.cPosterGUID");
        listSB.append(",  VL.cSummary");
        listSB.append(",  VL.cSummDispName");
        listSB.append(",  VL.cCurGUID");
        listSB.append(",  VL.iCurRate");
        listSB.append(",  VL.iCheckAMT_F");
        listSB.append(",  VL.iCheckAMT");
        listSB.append(",  VL.iDebitQTY");
        listSB.append(",  VL.iCreditQTY");
        listSB.append(",  VL.iDebitAMT_F");
        listSB.append(",  VL.iDebitAMT");
        listSB.append(",  VL.iCreditAMT");
        listSB.append(",  VL.iCreditAMT_F");
        listSB.append(",  VL.cUOMGUID");
        listSB.append(",  VL.iUnitPrice");
        listSB.append(",  VL.cSysType");
        listSB.append(",  VL.cOppAcctGUID");
        listSB.append(",  VL.cSettleTypeGUID");
        listSB.append(",  VL.cSettleNo");
        listSB.append(",  VL.cTranNo");
        listSB.append(",  CONVERT(varchar(10),  VL.dTranDate,  120) AS dTranDate");
        listSB.append(",  CONVERT(varchar(10),  VL.dExpDate,  120) AS dExpDate");
        listSB.append(",  VL.cCashItemGUID");
        listSB.append(",  VL.cCashSubItemGUID");
        listSB.append(",  VL.iStatus");
        listSB.append(",  VL.cDefine1");
        listSB.append(",  VL.iDefine2");
        listSB.append(",  VL.iDefine3");
        listSB.append(",  VL.cDefine5");
        listSB.append(",  VL.cDefine4");
        listSB.append(",  VL.iCashFlowAMT");
        listSB.append(",  VL.iSingle");
        listSB.append(",  VL.cCashAcctOpp");
        listSB.append(",  V.cCode AS cVouCode");
        listSB.append(",  V.dVouDate");
        listSB.append(",  V.iYear");
        listSB.append(",  V.iMonth");
        listSB.append(",  A.cCode AS cAcctCode");
        listSB.append(",  A.cName AS cAcctName");
        listSB.append(",  A.iLevel AS iAcctLevel");
        listSB.append(",  A.iStatus AS iCurStatus");
        listSB.append(",  A.iBalanceDir");
        listSB.append(",  A.iCash");
        listSB.append(",  A.iBank");
        listSB.append(",  A.iContact");
        listSB.append(",  A.iCashFlow");
        listSB.append(",  A.cPrintGatherGUID");
        listSB.append(", S.cName AS cSettleTypeName");
        listSB.append(",  U.cName AS cUomName");
        listSB.append(",  C.cCode AS cCurCode");
        listSB.append(",  C.cName AS cCurName");
        listSB.append(",  C.iNative");
        // The derived table keeps one row per account in GL_AccountLine, so joining it cannot
        // multiply the voucher lines.
        StringBuffer oSql = new StringBuffer("SELECT * FROM  GL_VoucherLine VL ")
                .append("INNER  JOIN GL_Voucher V  ON VL.cVouGUID = V.cGUID ")
                .append(" INNER  JOIN GL_VoucherType t4  ON V.cVouTypeGUID = t4.cGUID")
                .append(" LEFT  JOIN dbo.GL_Account A  ON VL.cAcctGUID = A.cGUID")
                .append(" LEFT  JOIN dbo.GL_Currency C  ON VL.cCurGUID = C.cGUID")
                .append(" LEFT  JOIN dbo.CM_Unit U  ON VL.cUOMGUID = U.cGUID")
                .append(" LEFT  JOIN dbo.CA_SettleMode S  ON VL.cSettleTypeGUID = S.cGUID")
                .append(" LEFT  JOIN(select DISTINCT(cAcctGUID) as cAcctGUID from GL_AccountLine group by cAcctGUID) al " // 去除重复的cAcctGUID，避免分录行数变多
                        + " ON VL.cAcctGUID = al.cAcctGUID");
        int i = 0;
        for (Map item : (List<Map>) itemlist) {
            // Types without a table name are skipped and do not advance the counter.
            if (item.get("cSQLTableName") == null) {
                continue;
            }
            i++;
            String tableName = item.get("cSQLTableName").toString().toUpperCase();
            // Each join gets an alias from getAbbreviation plus the counter, such as d1 or B2, so
            // two types never share an alias. Three columns come back per type; for ID field
            // cDeptGUID they are cDeptGUID, cDeptCode and cDeptName.
            oSql.append(" LEFT JOIN ").append(tableName).append(" ").append(getAbbreviation(tableName)).append(i).append(" on vl.")
                    .append(item.get("cIDFieldName")).append("=").append(getAbbreviation(tableName)).append(i).append(".cGUID");
            listSB.append(",").append(getAbbreviation(tableName)).append(i).append(".cGUID as ").append(item.get("cIDFieldName"))
                    .append(",").append(getAbbreviation(tableName)).append(i).append(".cCode as ").append(item.get("cIDFieldName").toString().replace("GUID", "Code"))
                    .append(",").append(getAbbreviation(tableName)).append(i).append(".cName as ").append(item.get("cIDFieldName").toString().replace("GUID", "Name"));
        }
        oSql.append(" where vl.cVouGUID=?");
        oSql.append(" order by vl.iRows");
        List voucherLineList = new ArrayList();
        // The select list replaces the "*" of oSql just below. String.replace swaps every "*", so
        // the base query must hold only the one after SELECT.
        DbSvr ds = getAccount();

        // 数据权限
        String listSql = oSql.toString().replace("*", listSB.toString());
        listSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(listSql);
        // 数据权限 End

        voucherLineList = ds.getListResult(listSql, new Object[]{cVouGUID});
        // Cash flow rows are fetched with one extra query per line. They are stored under "XJLL"
        // only when a line has any.
        if (filterXjll) {
            for (Map ot : (List<Map>) voucherLineList) {
                if (filterXjll) {
                    List getXjll = getXjllOfVouLine(ot.get("cGUID").toString());
                    if (getXjll != null && getXjll.size() > 0) {
                        ot.put("XJLL", getXjll);
                    }
                }
            }
        }
        return voucherLineList;
    }

	/**
	 * 根据表名或报表明称获取别名.
	 *
	 * @param tabel 表名
	 * @return ait1..ait10, aitM, aitS, B, d, e, p, R or "";
	 */
	private String getAbbreviation(String tabel) {
		// Gives a short alias for each known lookup table, compared without regard to case, and ""
		// for any other table.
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
		// cOppAcctGUID holds "row-accountGUID". The text before the first '-' becomes iOppRows,
		// and the text after it is joined to gl_account. For "3-ABC", iOppRows is "3" and the
		// account is ABC. The line GUID is written into the SQL in quotes.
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
		// Returns the temp lines of one temp voucher in row order. getTempVoucherLine below reads
		// a single temp line.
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
		// Returns the account book row for one account and period from the view.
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
		// Finds whether the account's currency is native. A native currency, or no currency row at
		// all, sets bl, and every _NF column below is then 0. A foreign currency copies the _F
		// columns, so iInitAMT_NF equals iInitAMT_F. The CASE compares a constant already decided
		// here.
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
		// initDir shows 借 or 贷 according to the account's direction when the opening amount is
		// nonzero, and 平 when it is zero.
		sql.append("(case WHEN a.iBalanceDir>0 AND ab.iInitAMT<>0 THEN '借' WHEN a.iBalanceDir<0 AND ab.iInitAMT<>0 THEN '贷' ELSE '平' END) AS initDir,");
		// The balance follows the account's direction. With direction 1 it is init + debit -
		// credit, and otherwise init - debit + credit. Direction 1 with init 100, debit 30 and
		// credit 10 gives 120.
		sql.append("(case WHEN (a.iBalanceDir = 1) THEN ((ab.iInitAMT + ab.iDebitAMT) - ab.iCreditAMT) ELSE ((ab.iInitAMT - ab.iDebitAMT) + ab.iCreditAMT) end) AS balance,");
		sql.append("(case WHEN (a.iBalanceDir = 1) THEN ((ab.iInitAMT_F + ab.iDebitAMT_F) - ab.iCreditAMT_F) ELSE ((ab.iInitAMT_F - ab.iDebitAMT_F) + ab.iCreditAMT_F) end) AS balance_F,");
		sql.append("(case WHEN (a.iBalanceDir = 1) THEN ((ab.iInitQTY + ab.iDebitQTY) - ab.iCreditQTY) ELSE ((ab.iInitQTY - ab.iDebitQTY) + ab.iCreditQTY) end) AS balanceQTY,");
		// balDir reads the sign of the balance against the direction. With direction -1, an init -
		// debit + credit of -20 gives 借. A zero balance gives 平, and every other case gives 贷.
		sql.append("(case WHEN ((a.iBalanceDir = 1) AND (ab.iInitAMT + ab.iDebitAMT - ab.iCreditAMT>0)) OR ((a.iBalanceDir = -1) AND (ab.iInitAMT - ab.iDebitAMT + ab.iCreditAMT<0)) THEN '借' WHEN ((a.iBalanceDir = 1) AND (ab.iInitAMT + ab.iDebitAMT - ab.iCreditAMT=0)) OR ((a.iBalanceDir = -1) AND (ab.iInitAMT - ab.iDebitAMT + ab.iCreditAMT=0)) THEN '平' ELSE '贷' END) AS balDir");
		sql.append(" from");
		// 汇总辅助账
		sql.append("(select cacctguid,");
		sql.append("sum(iInitAMT) as iInitAMT,sum(iInitAMT_F) as iInitAMT_F,sum(iInitQTY) as iInitQTY,");
		sql.append("sum(iDebitAMT) as iDebitAMT,sum(iDebitAMT_F) as iDebitAMT_F,sum(iDebitQTY) as iDebitQTY,");
		sql.append("sum(iCreditAMT) as iCreditAMT,sum(iCreditAMT_F) as iCreditAMT_F,sum(iCreditQTY) as iCreditQTY,");
		sql.append("sum(iYearDebitAMT) as iYearDebitAMT,sum(iYearDebitAMT_F) as iYearDebitAMT_F,sum(iYearDebitQTY) as iYearDebitQTY,");
		sql.append("sum(iYearCreditAMT) as iYearCreditAMT,sum(iYearCreditAMT_F) as iYearCreditAMT_F,sum(iYearCreditQTY) as iYearCreditQTY");
		// Sums the assist book rows of the account and period, narrowed by each listed item field
		// equal to its data GUID. The group by gives at most one row.
		sql.append(" from gl_assistbook where cacctguid='" + cguid + "' and iYear=" + iAccYear + " and iMonth="+ iAccMonth);
		// Each map needs cAssistFieldName, which must be a column of gl_assistbook, and
		// cAssistDataGUID. An empty list sums the whole account.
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

		// curId holds the currency's iNative as text, or "" when it is unknown.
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
		// Only the _NF columns depend on curId. A curId of "0" copies the foreign sums, while "1"
		// and "" give 0.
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
		// Unlike the _old form, the finished query passes through data rights before it runs.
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
		// Sums the unposted lines with iStatus 1 for the account across every period up to the
		// given one. The bound is computed here as year*12+month, so both must parse as integers.
		String sql = "select sum(iDebitAMT) as debit,sum(iCreditAMT) as credit from v_gl_voucherline where";
		// A non-blank post_cguid leaves that voucher out of the sums.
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
				// Each assist condition ends in " and ", so the fixed conditions after it can be
				// appended directly.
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

		// Only the given period is summed, with foreign and quantity totals and no group by.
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

		// iAccMonths is a ready SQL list such as (1,2,3), written in as it stands.
		sql.append("select sum(iDebitAMT) as iDebitAMT,sum(iCreditAMT) as iCreditAMT,sum(iDebitAMT_F) as iDebitAMT_F,sum(iCreditAMT_F) as iCreditAMT_F,sum(iDebitQTY) as iDebitQTY,sum(iCreditQTY) as iCreditQTY from v_gl_voucherline where iStatus=1 and cAcctGUID='"
						+ cguid
						+ "' and iYear="
						+ iAccYear
						+ " and iMonth in "
						+ iAccMonths + " ");
		// postFlag 1 keeps posted lines and 0 unposted lines. Any other value keeps both.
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
		// Style 23 turns dVouDate into yyyy-mm-dd text, so vou_date must use the same form for the
		// comparison to order correctly.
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

		// The lower bound is the start of vou_date's period, so getPeriodM must find one.
		// Splitting on a space keeps only the date part of the begin date's text.
		Map m = getPeriodM(vou_date);
		String sdate = m.get("dbegindate").toString().split(" ")[0];

		boolean bl = false;
		// The native-currency rule from getKmYe decides whether the foreign sums are reported or
		// set to 0.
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
		// Both bounds compare yyyy-mm-dd text, so the range runs from the period start through
		// vou_date, both included.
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
		// A native or unknown currency becomes "1" and anything else becomes "0". The CASE below
		// then sets the foreign sums to 0 for native accounts.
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

		// Unlike getWjzJeBfVouDate there is no lower date bound, so every earlier unposted line of
		// the account counts.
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
		// Counts vouchers with iStatus 1 or 2 for one type and period, along with their highest
		// numeric code. With distinct codes from 1, a count of 8 and a maximum of 10 mean two
		// numbers are unused.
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
		// Hands the renumbering to the stored procedure P_GL_VoucherCodeTidy, with year, month and
		// type in that order.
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
		// A null GUID is compared as "". Each source bill linked to the voucher comes back with
		// the voucher's cSysType.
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
		// Returns one period's voucher GUIDs ordered by type and numeric code, minus those the
		// rights subquery lists. With iTaxSign "true", only tax-marked vouchers are kept.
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
		// getAllPzGUIDSbyUserGUID returns SQL text, not values, so it becomes a NOT IN subquery
		// here.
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
		// Table and column names are written in as given. contents has its quotes doubled and is
		// matched anywhere in code or name. A null contents is searched as the text "null".
		str.append("select ").append(guid).append(",").append(code).append(",")
				.append(name).append(" from ").append(table).append(" where ")
				.append(code).append(" like ").append("'%").append(escapeQuotes(String.valueOf(contents)))
				.append("%' or ").append(name).append(" like '%").append(
						escapeQuotes(String.valueOf(contents))).append("%'");
		return getAccount().getListResult(str.toString());
	}

	/**
	 * 查询凭证是否被定在某段码段中
	 * 
	 * @param cVouGuid
	 * @return
	 */
	public List vouBookIn(String cVouGuid) {
		// Returns the book-in ranges of the voucher's type and period whose numeric from and to
		// codes enclose the voucher's code.
		String sql = "select * from gl_voucherbookin b,(select * from gl_voucher where cGUID='"
				+ cVouGuid
				+ "')"
				+ " v where v.iYear=b.iYear and v.iMonth=b.iMonth and v.cVouTypeGUID=b.cVouTypeGUID"
				+ " and v.cCode is not null and cast(v.cCode as integer)>=cast(b.cCodeFrom as integer) and cast(v.cCode as integer)<=cast(b.cCodeTo as integer)";
		return getAccount().getListResult(sql);
	}

	// 获取本期该凭证类别有效凭证的最晚日期
	public String getLastVouDate(String year, String month, String vouTypeGuid) {
		// Style 120 cut to 10 characters gives yyyy-mm-dd. The result is null when the type has no
		// voucher with iStatus 1 in the period.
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
		// Does the same across every period and status of the type.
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
		// Returns the begin date of the period's leaf row as yyyy-mm-dd text, or null.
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
		// Counts bills still found in V_VouRelation with the same GUID and timestamp. Bills are
		// checked in batches of 1000 OR groups per query, so 2500 bills make two full batches and
		// one of 500.
		StringBuffer sb = new StringBuffer();
		int forsize = 1000;
		int num = 0;
		int num2 = list.size() / forsize;
		int num3 = list.size() % forsize;
		for (int a = 0; a < num2; a++) {
			sb.append("select count(*) from V_VouRelation where");
			// index walks this batch's slice, and index1 is the 1-based position within it. The
			// first entry therefore opens with "(" and each later one with " or (".
			for (int index = 0 + forsize * a, index1 = 1 + forsize * a; index < forsize * (a + 1); index++, index1++) {
				Map tempMap = list.get(index);
				sb.append(index1 - forsize * a == 1 ? "(" : " or (");
				sb.append(" cGUID='").append(tempMap.get("billGUID").toString())
						.append("' and cTimeStamp='").append(
								tempMap.get("billStamp").toString()).append("'");
				sb.append(")");
			}
			// The count is cast to Integer, so the driver must return that type.
			num += (Integer) (getAccount().getNumberResult(sb.toString()));
			// The buffer is replaced so the next batch starts a fresh query.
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
		// Returns enabled accounts whose print group points at another account, together with that
		// group account's code and name.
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
		// Rows whose parent is '000000' are not returned.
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
		// Returns vouchers of the same type and period with a higher numeric code, iStatus 1, and
		// a non-empty poster or auditor.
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
		// Unlike getLastVouDate, every status counts here and the date comes back unformatted.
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
		// Returns voucher types that have, in the period, a voucher with iStatus 1, no poster, no
		// auditor and a creator other than the given user.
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
		// Counts the vouchers with iStatus 1 in the period.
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
		// The subsystem filter is skipped for null, empty and "GL", so those values count every
		// subsystem.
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
		// A null result from getStringResult is reported as "0".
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
		// Gives the same count, limited to vouchers that already have an auditor.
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
		// Returns the GUIDs of posted vouchers with iStatus 1 in the period.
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
		// Returns audited, unposted vouchers with iStatus 1. Any voucher with a line holding a
		// check amount or iCAImport=1 is left out, the same exclusion unauditall applies.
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
		// Here the filter is added for any non-empty type, "GL" included.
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
		// Sends the unauditall action. ly must be non-null because the handler calls toString on
		// it, and "" means every subsystem.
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
		// Returns unposted, unaudited vouchers with iStatus 1 in the period that other users made.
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
		// Returns the lines of the same vouchers that getAllAudit selects.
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
		// The bracket closes after the optional type filter, so that filter stays inside the
		// subquery.
		sSql += ")";
		List<Map> tempList = getAccount().getListResult(sSql);
		return tempList;

	}

	public List<Map> getAllUnAudit(String iYear, String iMonth) {
		// Returns audited but unposted vouchers with iStatus 1 in the period, whoever made them.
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
		// Results come back ordered by period, type and numeric code.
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
		String sSql = "select DISTINCT(cVouTypeGUID) as cVouTypeGUID "
				+ "from v_gl_voucher where cGUID in("
				+ Util.getSqlDataFromList(vouGuids)
				+ ") order by cVouTypeGUID";
		return getAccount().getListResult(sSql);
	}

	private List<Map> getAfterThisVou(String cGUID, String iyear,
			String imonth, String cvoutypeguid, String Code) {
		// Feeds saveVoucher's renumbering. It returns the other vouchers of the same type and
		// period whose numeric code is at least Code, lowest first. Code is written unquoted, so
		// it must be numeric text.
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
		// The join to lines gives one row per line, so a voucher's GUID can appear several times
		// in the result.
		String sql = "select gv.cguid from GL_Voucher gv " +
				"inner join V_GL_Voucherline vgvl on vgvl.cVouGUID=gv.cGUID";
		sql = RightConstructSqlPlugin.getInstance().getDataRightExcludeSqlBySql(sql);
		// This query uses getDbService() directly instead of getAccount(), after the exclude form
		// of the data-right rewrite.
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

    /**
     * @Title: checkRight
     * @Description:
     * 检查用户是否具备改凭证及凭证内辅助核算项的所有权限，有返回true
     * 
     * @param userId
     * @param guid
     * @return boolean
     */
    public boolean checkRight(String userId,String guid){
        String sql = "";        

        // A blank guid or a voucher that does not exist both give false, not an exception.
        if(guid == null || guid.trim().length()==0){
            return false;
        }
        
        sql = "select * from GL_Voucher where cGUID=?";
        // Every query in this method runs through getDbService() directly instead of getAccount().
        Map vouMap = this.getDbService().getOneRecorder(sql, new Object[]{guid});
        if(vouMap==null || vouMap.get("cGUID")==null){
            return false;
        }

        sql = "select * from V_GL_VoucherLine vgvl "+"where vgvl.cVouGUID=?";
        List<Map<String,Object>> lineList = this.getDbService().getListResult(sql, new Object[]{guid});
        // Item types are loaded once and reused for every line, so the per-line loop runs no extra
        // lookup queries.
        sql = "select * from GL_AcctItemType";
        List<Map<String,Object>> aitList = this.getDbService().getListResult(sql, new Object[0]);
        //--------------------------------------------------------检查凭证主辅表数据权限
        sql = "select gvcr.cGUID from GL_Voucher gvcr inner join GL_VoucherType gvt on gvcr.cVouTypeGUID=gvt.cGUID "+
                "inner join pl_user pus on gvcr.cCreatorGUID=pus.cPKID "+
                "where gvcr.cGUID=?";
        
        // The data-right plugin rewrites the query for the current user. If the voucher row no
        // longer comes back, the user lacks rights to its type or creator, and the method returns
        // false.
        sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);

        Map dataMap = this.getDbService().getOneRecorder(sql, new Object[]{guid});
        // An empty cGUID counts the same as no row.
        if(dataMap==null || dataMap.get("cGUID")==null || dataMap.get("cGUID").toString().trim().length()==0){
            return false;
        }
        boolean tag = true;
        StringBuffer sqlTemp = new StringBuffer();
        //--------------------------------------------------------检查辅助核算数据权限
        for(Map<String,Object> vouLineM:lineList){
            sqlTemp = new StringBuffer();
            sqlTemp.append("select vgvl.cGUID from V_GL_VoucherLine vgvl inner join GL_Account ga on vgvl.cAcctGUID=ga.cGUID ");
            
            // count numbers the join aliases so each item type gets its own table alias. For
            // example, two matching types give "inner join T1 asst0 on vgvl.F1=asst0.cGUID inner
            // join T2 asst1 on vgvl.F2=asst1.cGUID".
            int count = 0;
            for(Map<String,Object> aitMap:aitList){
                // A join is added only when the item type has both an ID field name and a table
                // name, and this line holds a non-blank value in that field. Items left empty on a
                // line therefore do not restrict the check. The field name is used as a key into
                // the line row, so it must match the column name as the row map returns it.
                if(aitMap.get("cIDFieldName")!=null && aitMap.get("cIDFieldName").toString().trim().length()>0
                        && vouLineM.get(aitMap.get("cIDFieldName").toString())!=null 
                        && vouLineM.get(aitMap.get("cIDFieldName").toString()).toString().trim().length()>0
                        && aitMap.get("cSQLTableName")!=null && aitMap.get("cSQLTableName").toString().trim().length()>0){
                    sqlTemp.append(" inner join ")
                    .append(aitMap.get("cSQLTableName").toString()).append(" asst").append(count)
                    .append(" on vgvl.").append(aitMap.get("cIDFieldName")).append("=asst").append(count).append(".cGUID ");
                    
                    count++;
                }
            }
            String vouLineGUID = "";
            
            // Lines with a blank cGUID are skipped rather than denied. A voucher whose lines are
            // all skipped, or that has no lines, passes once the header check passes.
            if(vouLineM.get("cGUID")!=null && vouLineM.get("cGUID").toString().trim().length()>0){
                vouLineGUID = vouLineM.get("cGUID").toString();
                sqlTemp.append(" where vgvl.cGUID=?");
                
                sql = sqlTemp.toString();
                // Each line is checked with its own joined query, so the rewritten SQL can also
                // filter on the joined item tables. The first line that returns no row stops the
                // loop and makes the result false.
                sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
                
                dataMap = this.getDbService().getOneRecorder(sql, new Object[]{vouLineGUID});
                if(dataMap==null || dataMap.get("cGUID")==null || dataMap.get("cGUID").toString().trim().length()==0){
                    tag = false;
                    break;
                }
            }
        }

        if(!tag)return false;
        // Returns true only after the header check and every line check have passed.
        return true;
    }

    /**
     * @Title: postAllVoucherGUID
     * @Description: 取得可记账的凭证列表
     * @param acctId
     * @param year
     * @param month
     * @return List<String>
     * @Ps:按年度、期间
     */
    public List<String> postAllVoucherGUID(String acctId,String year,String month){
        // Unposted means iStatus=1 with no poster. year and month are bound as parameters, and
        // acctId does not enter the query.
        String strSql = "select cGUID from gl_voucher where iStatus=1 and cPosterGUID is null and iYear=? and iMonth=?";
        List<Map<String,Object>> vouMapList = this.getAccount().getListResult(strSql, new Object[]{year, month});

        // An empty result throws BusinessException instead of returning an empty list. Callers
        // never receive an empty list.
        if(vouMapList==null || vouMapList.size()==0){
            throw new BusinessException("没有需要记账的凭证");
        }

        // The list is filled with the raw cGUID values. Callers reading it as List<String> get a
        // ClassCastException if the column comes back as a non-String.
        List retList = new ArrayList<String>();

        for(Map<String,Object> map:vouMapList){
            retList.add(map.get("cGUID"));
        }
        return retList;
    }
    
    /**
     * 取得可记账的凭证列表，传入不同系统的编码，可以按系统过滤记账的凭证
     * @param acctId
     * @param year
     * @param month
     * @param subSysCode
     * @return
     */
    public List<String> postAllVoucherGUIDTPTM(String acctId,String year,String month,String subSysCode){
    	// Runs the same query as postAllVoucherGUID. The parameters sit in a list so the optional
    	// subsystem value can be added last.
    	String strSql = "select cGUID from gl_voucher where iStatus=1 and cPosterGUID is null and iYear=? and iMonth=?";
    	List<Object> params = new ArrayList<Object>();
    	params.add(year);
    	params.add(month);
    	// A blank or "GL" subSysCode posts vouchers from every subsystem. Any other code keeps
    	// only transaction types that belong to that subsystem.
    	if(subSysCode !=null && !"".equals(subSysCode) && !"GL".equalsIgnoreCase(subSysCode)){
    		//subSysCode 为GL 时表示全部系统的凭证都需要记账，此情况不需要添加语句过滤
    		strSql +=" and iTranType in(select cCode from gl_trantype where cSubSysCode =?)";
    		// The subsystem is matched through gl_trantype, so vouchers whose iTranType has no row
    		// there are left out.
    		params.add(subSysCode);
    	}
    	
        List<Map<String,Object>> vouMapList = this.getAccount().getListResult(strSql, params.toArray());

        if(vouMapList==null || vouMapList.size()==0){
            throw new BusinessException("没有需要记账的凭证");
        }

        List retList = new ArrayList<String>();

        for(Map<String,Object> map:vouMapList){
            retList.add(map.get("cGUID"));
        }
        return retList;
    }
    /**
     * 取得已经审核但是未记账的凭证列表，使用subSysCode过滤
     * @param acctId
     * @param year
     * @param month
     * @param subSysCode
     * @return
     */
    public List<String> postAllVoucherGUIDTPTMAudit(String acctId,String year,String month,String subSysCode){
        // Same as postAllVoucherGUIDTPTM, but a voucher also needs an auditor before it is listed.
        String strSql = "select cGUID from gl_voucher where iStatus=1 and cPosterGUID is null and iYear=? and iMonth=? and cAuditorGUID is not null";
        List<Object> params = new ArrayList<Object>();
        params.add(year);
        params.add(month);
        if(subSysCode !=null && !"".equals(subSysCode) && !"GL".equalsIgnoreCase(subSysCode)){
        	//subSysCode 为GL 时表示全部系统的凭证都需要记账，此情况不需要添加语句过滤
        	strSql +=" and iTranType in(select cCode from gl_trantype where cSubSysCode =?)";
        	params.add(subSysCode);
        }
        List<Map<String,Object>> vouMapList = this.getAccount().getListResult(strSql, params.toArray());

        if(vouMapList==null || vouMapList.size()==0){
            throw new BusinessException("没有需要记账的凭证");
        }

        List retList = new ArrayList<String>();

        for(Map<String,Object> map:vouMapList){
            retList.add(map.get("cGUID"));
        }
        return retList;
    }
    
    
    
    /**
     * 取得已经审核但是未记账的凭证列表
     * @param acctId
     * @param year
     * @param month
     * @return
     */
    public List<String> postAllVoucherGUIDAudit(String acctId,String year,String month){
        // Same as postAllVoucherGUID, but only audited vouchers are listed.
        String strSql = "select cGUID from gl_voucher where iStatus=1 and cPosterGUID is null and iYear=? and iMonth=? and cAuditorGUID is not null";

        List<Map<String,Object>> vouMapList = this.getAccount().getListResult(strSql, new Object[]{year, month});

        if(vouMapList==null || vouMapList.size()==0){
            throw new BusinessException("没有需要记账的凭证");
        }

        List retList = new ArrayList<String>();

        for(Map<String,Object> map:vouMapList){
            retList.add(map.get("cGUID"));
        }
        return retList;
    }
    

    /**
     * @Title: postAllVoucher
     * @Description: 批量记账
     * @param userId
     * @param guidList
     * @return void
     */
    public void postAllVoucher(String userId,List<String> guidList) {
    	// batchPostVoucher takes the list first and the user second.
    	batchPostVoucher(guidList, userId);
    }

    /**
     * 批量记账
     * @param userId
     * @param guidList
     * @return void
     */
    public void postAllVoucherOfTPTM(String userId,List<String> guidList) {
    	batchPostVoucher(guidList, userId);
    }
    /**
     * @Description: 当前期间批量反记账
     * 
     * @return void
     */
    public void unPostAllVoucher(){
        // The period comes from the GL account state, not from arguments, so this only ever
        // reverses postings in the current GL period.
        Map accState = getAccState("GL");
        // The GL state row must exist and carry iYear and iMonth, or toString throws.
        String sYear = accState.get("iYear").toString();
        String sMonth = accState.get("iMonth").toString();
        // Year and month come from the database and are written into the SQL.
        String strSql = "select cGUID from gl_voucher where iStatus=1  and cPosterGUID is not null and iYear="+sYear+" and iMonth="+sMonth;
        List<Map<String,Object>> vouMapList = this.getAccount().getListResult(strSql, new Object[0]);

        // Throws before batchUnPostVoucher when nothing is posted in the period.
        if(vouMapList==null || vouMapList.size()==0){
            throw new BusinessException("没有需要反记账的凭证");
        }

        List retList = new ArrayList<String>();

        for(Map<String,Object> map:vouMapList){
            retList.add(map.get("cGUID"));
        }

        // Every posted voucher of the period goes into one batchUnPost call.
        batchUnPostVoucher(retList);
    }

    /**
     * @Title: savePzWithoutTran
     * @Description: 保存凭证,不开启事务
     * @param vouM
     * @return void
     */
    public void savePzWithoutTran(Map vouM){
        // Calls saveVoucher directly, while savePz goes through doSubmitAction with the
        // "saveVoucher" action.
        saveVoucher(vouM);
    }
    
    /**
     * @Description: 保存凭证
     * @return void
     */
    public void savePz(Map vouM){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // Sends one voucher map as the "saveVoucher" action. doSubmitInTransaction passes it on to
        // saveVoucher.
        dataMsgBus.setNewAction("saveVoucher");
        // The key names sent on the bus, such as vouM, vouList and cGUID, are what the submitted
        // action reads. Keep them in step with it.
        dataMsgBus.send("vouM", vouM);
        
        this.doSubmitAction(null, dataMsgBus);
    }
    
    /**
     * @Description: 批量保存凭证
     * @return void
     */
    public void savePz(List<Map> vouMList){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // The list is saved voucher by voucher, in list order, under one action. An exception on
        // one voucher stops the rest.
        dataMsgBus.setNewAction("saveVoucherList");
        dataMsgBus.send("vouList", vouMList);
        
        this.doSubmitAction(null, dataMsgBus);
    }
    
    /**
     * @Description: 保存凭证附件
     * @return void
     */
    public void saveVouAffixs(Map vouAffixLM,String cAcctId){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // cAcctId names the account that receives the affix rows. batchSaveVouAffix opens that
        // account itself.
        dataMsgBus.setNewAction("saveVouAffixs");
        dataMsgBus.send("vouAffixLM", vouAffixLM);
        dataMsgBus.send("cAcctId", cAcctId);
        this.doSubmitAction(null, dataMsgBus);
    }
    
    /**
     * @Description: 暂存凭证
     * @return void
     */
    public void saveTempPz(List<Map> vouMList){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // Temp vouchers go through saveTempVoucher, which first clears older temp headers.
        dataMsgBus.setNewAction("saveTempVoucherList");
        dataMsgBus.send("vouList", vouMList);
        
        this.doSubmitAction(null, dataMsgBus);
    }
    
    /**
     * @Description: 保存凭证合并分录
     * @return void
     */
    public void savePrintGather(List<Map> gridData){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // The handler clears every account's print group before setting the ones in gridData.
        dataMsgBus.setNewAction("savePrintGather");
        dataMsgBus.send("gridData", gridData);
        
        this.doSubmitAction(null, dataMsgBus);
    }
    
    
    /**
     * @Description: 审核凭证
     * @return void
     */
    public void auditVoucher(String cUserId,String dDate,String cVouGuid,String cAuditMemo,int iAuditPass,String cGl_ChaqueControl,String cGl_IsTimeCheck,String cGl_IsVoucherAutoPost,int iTranType){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("audit");
        dataMsgBus.send("cAuditMemo", cAuditMemo);
        dataMsgBus.send("auditPass", iAuditPass);
        dataMsgBus.send("date", dDate);
        dataMsgBus.send("userId", cUserId);
        dataMsgBus.send("cGUID", cVouGuid);
        // The GL_* keys pass the audit options through as given, including the GL_ChaqueControl
        // spelling.
        dataMsgBus.send("GL_ChaqueControl", cGl_ChaqueControl);
        dataMsgBus.send("GL_IsTimeCheck", cGl_IsTimeCheck);
        dataMsgBus.send("GL_IsVoucherAutoPost", cGl_IsVoucherAutoPost);
        dataMsgBus.send("iTranType", iTranType);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 取消审核凭证
     * @return void
     */
    public void unAuditVoucher(String cVouGuid){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // unaudit clears auditor, audit date and memo, resets iAuditStatus to 0, and restamps the
        // lines.
        dataMsgBus.setNewAction("unaudit");
        dataMsgBus.send("cGUID", cVouGuid);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 出纳签字
     * @return void
     */
    public void cashierVoucher(String cUserId,String cVouGuid,List vouLineList){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // voucherLine may be null. When it is given, each line needs cGUID.
        dataMsgBus.setNewAction("cashier");
        dataMsgBus.send("userId", cUserId);
        dataMsgBus.send("cGUID", cVouGuid);
        dataMsgBus.send("voucherLine", vouLineList);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 取消出纳签字
     * @return void
     */
    public void unCashierVoucher(String cVouGuid){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // uncashier clears the cashier. Unless the tally type is "full", it also removes the
        // cashier journal entries.
        dataMsgBus.setNewAction("uncashier");
        dataMsgBus.send("cGUID", cVouGuid);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 记账
     * @return void
     */
    public void postVoucher(String cVouGuid,String cUserId){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // Posts a single voucher with the given user as poster. batchPostVoucher passes no poster.
        dataMsgBus.setNewAction("poster");
        dataMsgBus.send("cGUID", cVouGuid);
        dataMsgBus.send("userId", cUserId);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 批量记账
     * @return void
     */
    public void batchPostVoucher(List cVouGuidList,String userId){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("batchPost");
        dataMsgBus.send("cGUIDList", cVouGuidList);
        dataMsgBus.send("userId", userId);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 批量反记账
     * @return void
     */
    public void batchUnPostVoucher(List cVouGuidList){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // Reverses the posting of each listed voucher.
        dataMsgBus.setNewAction("batchUnPost");
        dataMsgBus.send("cGUIDList", cVouGuidList);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 反记账
     * @return void
     */
    public void unPostVoucher(String cGUID){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("unpost");
        dataMsgBus.send("cGUID", cGUID);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 删除凭证
     * @return void
     */
    public void deleteVoucher(String cVouGuid,Object cOrignalVouGuid,Object iTranType){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // cOrignalVouGUID and iTranType let the delete restore a reversed original and remove
        // relations.
        dataMsgBus.setNewAction("deleteVoucher");
        dataMsgBus.send("cGUID", cVouGuid);
        dataMsgBus.send("cOrignalVouGUID", cOrignalVouGuid);
        dataMsgBus.send("iTranType", iTranType);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 凭证作废
     * @return void
     */
    public void zuofeiVoucher(String cGUID,int flag){
        DataMsgBus dataMsgBus = new DataMsgBus();
        dataMsgBus.setNewAction("zuofei");
        dataMsgBus.send("cGUID", cGUID);
        // flag is passed through unchanged; its values are defined by the "zuofei" action.
        dataMsgBus.send("flag", flag);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 凭证模板删除
     * @return void
     */
    public void deleteTpl(String cGUID){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // Deletes the template header and then its lines.
        dataMsgBus.setNewAction("deleteTpl");
        dataMsgBus.send("cGUID", cGUID);

        this.doSubmitAction(null, dataMsgBus);
    }

    /**
     * @Description: 添加凭证模板
     * @return void
     */
    public void savePzTpl(Map vouTplM){
        DataMsgBus dataMsgBus = new DataMsgBus();
        // The template map uses the key "vouM", the same key saveVoucher reads, but the "saveTpl"
        // action routes it to saveVoucherTpl.
        dataMsgBus.setNewAction("saveTpl");
        dataMsgBus.send("vouM", vouTplM);
        
        this.doSubmitAction(null, dataMsgBus);
    }
	/**
	 * 保存凭证
	 */
	private void saveVoucher(Map retMap) {
		// One value per save is written to the header, every written line, every cashflow row and,
		// on reversal, the original voucher and its lines. All rows touched together share it.
		// nanoTime is not wall-clock time.
		String timeStamp = String.valueOf(System.nanoTime());	
		// DbAct must be present. When it is neither "insert" nor "update", no header is written,
		// but the opening-voucher marking, the cashflow rebuild and the line loop still run.
		String dbAct = retMap.get("DbAct").toString();
		// A missing iTaxSign is stored as "0".
		String iTaxSign = retMap.get("iTaxSign")==null ? "0" : retMap.get("iTaxSign").toString();
		// Only "insert" writes a new header and then handles reversal, bill links and renumbering.
		// "update" is handled in the branch below.
		if (dbAct.equals("insert")) {
			StringBuffer sql = new StringBuffer();
			sql.append("insert into GL_Voucher (cGUID,cVouTypeGUID,cCode,dVouDate,iYear,iMonth,cRemark,iAffix,iDebitTotal,iCreditTotal,cSysType,iTranType,dTranDate,cCreatorGUID,iStatus,iReverse,iForeignCur,cOrignalVouGUID,cTimeStamp,iTaxSign,cPosterGUID)");
			sql.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// The literal string "undefined" in cRemark is stored as null.
			if("undefined".equals(retMap.get("cRemark"))){
				retMap.put("cRemark",null);
			}
			// Entries must stay in the same order as the column list and paramsType. dVouDate must
			// be in Timestamp.valueOf form, yyyy-mm-dd hh:mm:ss with optional fraction. Both
			// totals must be non-null numeric strings.
			Object[] params = {
					retMap.get("cGUID"),
					retMap.get("cVouTypeGUID"),
					retMap.get("cCode"),
					Timestamp.valueOf(retMap.get("dVouDate").toString()),//凭证日期
					retMap.get("iYear"),
					retMap.get("iMonth"),
					retMap.get("cRemark"),
					retMap.get("iAffix"),
					new BigDecimal(retMap.get("iDebitTotal").toString()),
					new BigDecimal(retMap.get("iCreditTotal").toString()),
					retMap.get("cSysType"),
					retMap.get("iTranType"),
					Util.getSqlDate(retMap.get("dTranDate").toString()),//日期字段仅保存年月日
					retMap.get("cCreatorGUID"),
					retMap.get("iStatus"),
					retMap.get("iReverse"),
					retMap.get("iForeignCur"),
					retMap.get("cOrignalVouGUID"),
					timeStamp,
					iTaxSign,
					retMap.get("cPosterGUID")
			};
			// 21 types, matched to params by position. Adding a column means adding to the SQL,
			// params and this array together.
			int[] paramsType = {Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
					Types.TIMESTAMP,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,
					Types.SMALLINT,Types.DECIMAL,Types.DECIMAL,Types.CHAR,
					Types.SMALLINT,Types.DATE,Types.VARCHAR,Types.SMALLINT,
					Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,
					Types.VARCHAR,Types.SMALLINT,Types.VARCHAR
			};
			// The header is written before its lines and cash flow rows.
			getAccount().update(sql.toString(), params, paramsType);
			//如果是insert则走蓝变红逻辑
			if (retMap.get("cOrignalVouGUID") != null && retMap.get("cOrignalVouGUID").toString().length() > 0) {
				// A new voucher with cOrignalVouGUID reverses an existing one. The original is
				// marked iReverse=1, and it and its lines take this save's stamp.
				String oldVouGUID = retMap.get("cOrignalVouGUID").toString();
				sql=new StringBuffer("update GL_Voucher set iReverse=1,cTimeStamp='"+timeStamp+"' where cGUID=?");
				getAccount().update(sql.toString(), new Object[]{oldVouGUID}, new int[]{Types.VARCHAR});
				sql = new StringBuffer("update GL_Voucherline set cTimeStamp='"+timeStamp+"' where cVouGUID=?");
				getAccount().update(sql.toString(), new Object[]{oldVouGUID}, new int[]{Types.VARCHAR});
				
				//关联凭证也要一块反关联				
				int iTranType = Integer.parseInt(retMap.get("iTranType").toString());
				// iTranType must parse as an int. A missing GL_TranType row or a null delVoucher
				// yields -1, and nothing is unlinked. Only delVoucher equal to 1 calls
				// deleteCoRelation.
				String strSql="select * from GL_TranType where cCode='"+iTranType+"'";
				Map tranTypeMap=getAccount().getOneRecorder(strSql,new Object[]{});
				int jsfs = tranTypeMap != null && tranTypeMap.get("delVoucher") != null ? Integer.parseInt(tranTypeMap.get("delVoucher").toString()) : -1;
				if (jsfs==1){//删除关联凭证
					deleteCoRelation(oldVouGUID, iTranType);					
				}
			}
			//保存关联票据
			if (retMap.get("billList") != null) {
				// Each bill needs billGUID. The voucher is the destination and iTranType is stored
				// as the create type. The key comes from SimpleKey per row.
				List billList = (List) retMap.get("billList");
				if (billList != null) {
					Iterator iterator = billList.iterator();
					Map bill = null;
					while (iterator.hasNext()) {
						bill = (Map) iterator.next();
						//写入关联主表
						sql = new StringBuffer();
						sql.append("insert into CO_RelationMain (cGUID,cSMainID,cDMainID,cCreateType) values(?,?,?,?)");
						// Prints every relation insert to standard output.
						System.out.println("insert into co_relationmain:" + sql);
						// Each bill row becomes a relation with the bill as source and this
						// voucher as destination. iTranType must be present, or toString throws.
						getAccount().update(sql.toString(),
								new Object[]{SimpleKey.getInstance().genKey(), bill.get("billGUID").toString(),
										retMap.get("cGUID").toString(), retMap.get("iTranType").toString()},
								new int[]{Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR});
					}
				}
			}
			
			//如果用户选中插入凭证，则重新整序凭证号
			if (retMap.get("insertVouFlag") != null && retMap.get("insertVouFlag").toString().equals("true") &&
					retMap.get("cCode") != null && retMap.get("cCode").toString().length() > 0) {
				String iYear = retMap.get("iYear").toString();
				String iMonth = retMap.get("iMonth").toString();				
				String pzZL = retMap.get("cVouTypeGUID").toString();
				String cCode = retMap.get("cCode").toString();				
				//查询当前插入凭证之后的凭证及号码				
				List list = getAfterThisVou(retMap.get("cGUID").toString(), iYear, iMonth, pzZL, cCode);
				
				// cCode must parse as an int. The vouchers after the inserted one are renumbered
				// consecutively in list order. For example, inserting code 5 ahead of three
				// vouchers gives them 6, 7 and 8, and the counter is then expected to be 8.
				int newCode = Integer.parseInt(cCode);//当前插入新凭证号
				for (int i = 0; i < list.size(); i++) {
					sql = new StringBuffer();
					// The new code is concatenated unquoted into the SQL. Only the voucher GUID is
					// bound.
					sql.append("update gl_voucher set cCode=" + (newCode + 1 + i) + " where cGUID=?");
					getAccount().update(sql.toString(), new Object[] {((Map)list.get(i)).get("cGUID").toString()}, new int[] {Types.VARCHAR});
				}
				//当前凭证号与整序后的最大凭证号不一致时重新设置
				Map codeMap = getNowVouCode(iYear, iMonth, pzZL);
				// With no counter record or no currvalue, the current code counts as 0, so
				// setVouCode always runs.
				int iCurrCode = 0;
				if (codeMap != null && codeMap.get("currvalue") != null)
					iCurrCode = Integer.parseInt(codeMap.get("currvalue").toString());
				// Example: newCode 5 with three renumbered vouchers expects currvalue 8. Any other
				// value is overwritten with 8.
				if (iCurrCode != (newCode + list.size())) {
					setVouCode(iYear, iMonth, pzZL, String.valueOf(newCode + list.size()));
				}
			}
		}else if (dbAct.equals("update")) {
			//如果是update则走直接更新逻辑
			StringBuffer sql = new StringBuffer();
			// cOrignalVouGUID, iReverse and cPosterGUID are not in this statement, so an update
			// leaves them as stored.
			sql.append("update GL_Voucher set cVouTypeGUID=?,cCode=?,dVouDate=?,iYear=?,iMonth=?,cRemark=?,iAffix=?,iDebitTotal=?,iCreditTotal=?,cSysType=?,iTranType=?,dTranDate=?,cCreatorGUID=?,iForeignCur=?,iStatus=?,cTimeStamp=?, iTaxSign=? where cGUID=?");
			if("undefined".equals(retMap.get("cRemark"))){
				retMap.put("cRemark",null);
			}
			Object[] params = new Object[] {
					retMap.get("cVouTypeGUID"),
					retMap.get("cCode"),
					Timestamp.valueOf(retMap.get("dVouDate").toString()),
					retMap.get("iYear"),
					retMap.get("iMonth"),
					retMap.get("cRemark"),
					retMap.get("iAffix"),
					new BigDecimal(retMap.get("iDebitTotal").toString()),
					new BigDecimal(retMap.get("iCreditTotal").toString()),
					retMap.get("cSysType"),
					retMap.get("iTranType"),
					Util.getSqlDate(retMap.get("dTranDate").toString()),
					retMap.get("cCreatorGUID"),
					retMap.get("iForeignCur"),
					retMap.get("iStatus"),
					timeStamp,
					iTaxSign,
					retMap.get("cGUID")
			};
			// 18 types for 17 set columns plus the cGUID key, in params order.
			int[] paramsType = {Types.VARCHAR,Types.VARCHAR,
					Types.TIMESTAMP,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,
					Types.SMALLINT,Types.DECIMAL,Types.DECIMAL,Types.CHAR,
					Types.SMALLINT,Types.DATE,Types.VARCHAR,Types.SMALLINT,
					Types.SMALLINT,Types.VARCHAR,Types.SMALLINT,Types.VARCHAR,
			};
			// When no row has that cGUID, the update changes nothing and raises no error here.
			getAccount().update(sql.toString(), params, paramsType);
		}
		//如果保存的是期初凭证，需要更新相应的期初凭证标记
		if (retMap.get("iTranType") != null && retMap.get("iTranType").toString().equals("102")){
			//判断凭证分录是否有非本位币科目，如果有，则需要更新相应科目期初
			String strBwb=getOneBwb().get("cGUID").toString();
			// For opening vouchers voucherLine must be non-null, and every line must carry
			// cCurGUID.
			List pzfl = (List) retMap.get("voucherLine");
			// 遍历分录数组
			Iterator fl = pzfl.iterator();
			while (fl.hasNext()) {
				Map retMap_line = (Map) fl.next();
				// Each line's currency is compared with the native currency's GUID, so getOneBwb
				// must find a native currency row.
				String strCurGUID=retMap_line.get("cCurGUID").toString();
				if(!strCurGUID.equals(strBwb)){//非本位币，则更新相应科目期初
					// Marks with cGenTranfVoucher '102' every line of this account on vouchers
					// whose poster is set or is an empty string.
					String sql = "update gl_voucherline set cGenTranfVoucher='102' where gl_voucherline.cAcctGUID=?" + 
						" and cvouguid in (select gl_voucher.cguid from gl_voucher where gl_voucherline.cvouguid=gl_voucher.cguid and (gl_voucher.cPosterGUID is not null or gl_voucher.cposterGUID=''))";						
					getAccount().update(sql, new Object[]{retMap_line.get("cAcctGUID")}, new int[]{Types.VARCHAR});
				}
			}
			
			//根据传入的参数将相应凭证及分录标记为期初凭证
			if (retMap.get("GenTranfVoucher") != null && retMap.get("GenTranfVoucher").toString().length() > 0) {
				// Format is voucherGUID:lineGUID1^lineGUID2, with several vouchers separated by
				// commas. For example "A:a1^a2,B:b1" marks vouchers A and B and lines a1, a2 and
				// b1. Every segment must contain a colon, or strArr[1] throws. The caret is
				// escaped because split takes a regex.
				String strMsg = retMap.get("GenTranfVoucher").toString();// 凭证GUID:分录GUID1^分录GUID2^分录GUID3...
				String[] strVouArr = strMsg.split(",");
				for (int i = 0; i < strVouArr.length; i++) {// 遍历凭证数组
					String strArr[] = strVouArr[i].split(":");// 分割当前凭证GUID和分录信息组
					String strVoucherGUID = strArr[0];// 凭证GUID
					String[] strVouFlArr = strArr[1].split("\\^");// 分录数组
					String sql = "update GL_Voucher set cGenTranfVoucher='102' where cGUID=?";
					getAccount().update(sql, new Object[] {strVoucherGUID}, new int[] {Types.VARCHAR});
					for (int k = 0; k < strVouFlArr.length; k++) {// 遍历当前凭证分录数组
						String strVouLineguid = strVouFlArr[k];
						sql = "update GL_VoucherLine set cGenTranfVoucher='102' where cGUID=?";
						getAccount().update(sql, new Object[] {strVouLineguid}, new int[] {Types.VARCHAR});
					}
				}
			}
		}
		
		//插入分录信息
		if(dbAct.equals("update")){
			//更新单据时，对于原来有的分录，但是在分录列表中没有找到的认为是需要删掉的记录。
			//按照cGUID删除
			List flList=this.getVoucherLineByGUID(retMap.get("cGUID").toString(), false);
			// Any stored line whose cGUID is absent from the new voucherLine list is deleted.
			// Dropping a line from the list therefore removes it.
			for(int i=0;i<flList.size();i++){
				String cGUID=((Map)flList.get(i)).get("cGUID").toString();
				boolean isFind=false;
				//在新的分录列表中查找cGUID，如果没有找到就按照这个cGUID删掉。
				List pzfl = (List) retMap.get("voucherLine");
				Iterator fl = pzfl.iterator();
				while (fl.hasNext()) {
					Map retMap_Line = (Map) fl.next();
					// The stored cGUID is compared with equals against the incoming value, so that
					// value must be a String with the same text.
					if(cGUID.equals(retMap_Line.get("cGUID"))){
						isFind=true;
						break;
					}
				}
				if(!isFind){
					StringBuffer sql=new StringBuffer("delete from gl_voucherline where cguid=?");
					getAccount().update(sql.toString(), new Object[]{cGUID}, new int[]{Types.VARCHAR});						
				}
			}
		}
		//先删除分录表中现金流量对应信息
		StringBuffer sql = new StringBuffer();
		// All cashflow rows of the voucher are deleted before the line loop. Only the XJLL entries
		// sent with this save survive, so a line sent without XJLL ends up with none.
		sql.append("delete from GL_VoucherLineCashflow where cVouGUID=?");
		// The key is bound through String.valueOf, so a missing cGUID is bound as the text "null".
		getAccount().update(sql.toString(), new Object[] {String.valueOf(retMap.get("cGUID"))}, new int[] {Types.VARCHAR});
		// 遍历凭证分录
		List list = (List) retMap.get("voucherLine");
		Iterator fl = list.iterator();
		while (fl.hasNext()) {
			Map retMap_line = (Map) fl.next();
			sql = new StringBuffer();
			// Each line must carry DbAct. "insert" and "update" are the only values that write
			// GL_VoucherLine. Any other value leaves the line row untouched.
			if (retMap_line.get("DbAct").toString().equals("insert")) {
				// The insert lists 58 columns, each with its own placeholder.
				sql.append("insert into GL_VoucherLine (cGUID,cVouGUID,iRows,cAcctGUID," +
				"cAcctDispName,cSummary,cSummDispName,cCurGUID,iCurRate,iDebitAMT_F,iDebitAMT," +
				"iCreditAMT_F,iCreditAMT,iCheckAMT,iCheckAMT_F,iCashFlowAMT,iDebitQTY,iCreditQTY,cUOMGUID,iUnitPrice," +
				"cSysType,cOppAcctGUID,cSettleTypeGUID,cSettleNo,cTranNo,dTranDate,dExpDate,iSingle," +
				"cDeptGUID,cCustGUID,cSupGUID,cEmpGUID,cAccItemGUID1,cAccItemGUID2,cAccItemGUID3," +
				"cAccItemGUID4,cAccItemGUID5,cAccItemGUID6,cAccItemGUID7,cAccItemGUID8,cAccItemGUID9," +
				"cAccItemGUID10,cMateGUID,cStorGUID,CRevenueGUID,CFuntionOutGUID,CEcomomicOutGUID,cCashItemGUID," +
				"cCashSubItemGUID,iStatus,cDefine1,iDefine2,iDefine3,CDefine4,CDefine5,cCashAcctOpp,cTimeStamp,iOppSign)");
				sql.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				// Blank or whitespace-only amounts, quantities, rate and price become 0. Empty
				// dates and an empty cUOMGUID become null.
				Object[] params = new Object[] {
						retMap_line.get("cGUID"),
						retMap_line.get("cVouGUID"),
						retMap_line.get("iRows"),
						retMap_line.get("cAcctGUID"),
						retMap_line.get("cAcctDispName"),
						retMap_line.get("cSummary"),
						retMap_line.get("cSummDispName"),
						retMap_line.get("cCurGUID"),							
						new BigDecimal((retMap_line.get("iCurRate") == null || retMap_line.get("iCurRate").toString().trim().length()==0) ? "0" : retMap_line.get("iCurRate").toString()),
						new BigDecimal((retMap_line.get("iDebitAMT_F") == null || retMap_line.get("iDebitAMT_F").toString().trim().length()==0) 
								? "0" : retMap_line.get("iDebitAMT_F").toString()),
						new BigDecimal((retMap_line.get("iDebitAMT") == null || retMap_line.get("iDebitAMT").toString().trim().length()==0) 
								? "0" : retMap_line.get("iDebitAMT").toString()),
						new BigDecimal((retMap_line.get("iCreditAMT_F") == null || retMap_line.get("iCreditAMT_F").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCreditAMT_F").toString()),
						new BigDecimal((retMap_line.get("iCreditAMT") == null || retMap_line.get("iCreditAMT").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCreditAMT").toString()),
						new BigDecimal((retMap_line.get("iCheckAMT") == null || retMap_line.get("iCheckAMT").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCheckAMT").toString()),
						new BigDecimal((retMap_line.get("iCheckAMT_F") == null || retMap_line.get("iCheckAMT_F").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCheckAMT_F").toString()),
						new BigDecimal((retMap_line.get("iCashFlowAMT") == null || retMap_line.get("iCashFlowAMT").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCashFlowAMT").toString()),
						new BigDecimal((retMap_line.get("iDebitQTY") == null || retMap_line.get("iDebitQTY").toString().trim().length()==0) 
								? "0" : retMap_line.get("iDebitQTY").toString()),
						new BigDecimal((retMap_line.get("iCreditQTY") == null || retMap_line.get("iCreditQTY").toString().trim().length()==0) 
								? "0" : retMap_line.get("iCreditQTY").toString()),
						(retMap_line.get("cUOMGUID") == null || retMap_line.get("cUOMGUID").toString().length() == 0) ? 
								null : retMap_line.get("cUOMGUID").toString(),
						new BigDecimal((retMap_line.get("iUnitPrice") == null || retMap_line.get("iUnitPrice").toString().trim().length()==0) 
								? "0" : retMap_line.get("iUnitPrice").toString()),
						retMap_line.get("cSysType"),
						retMap_line.get("cOppAcctGUID"),
						retMap_line.get("cSettleTypeGUID"),
						retMap_line.get("cSettleNo"),
						retMap_line.get("cTranNo"),
						(retMap_line.get("dTranDate") == null || retMap_line.get("dTranDate").toString().length()==0) ? null : 
							Util.getSqlDate(retMap_line.get("dTranDate").toString()),
						(retMap_line.get("dExpDate") == null || retMap_line.get("dExpDate").toString().length()==0) ? null : 
								Util.getSqlDate(retMap_line.get("dExpDate").toString()),
						retMap_line.get("iSingle"),
						retMap_line.get("cDeptGUID"),
						retMap_line.get("cCustGUID"),
						retMap_line.get("cSupGUID"),
						retMap_line.get("cEmpGUID"),
						retMap_line.get("cAccItemGUID1"),
						retMap_line.get("cAccItemGUID2"),
						retMap_line.get("cAccItemGUID3"),
						retMap_line.get("cAccItemGUID4"),
						retMap_line.get("cAccItemGUID5"),
						retMap_line.get("cAccItemGUID6"),
						retMap_line.get("cAccItemGUID7"),
						retMap_line.get("cAccItemGUID8"),
						retMap_line.get("cAccItemGUID9"),
						retMap_line.get("cAccItemGUID10"),
						retMap_line.get("cMateGUID"),
						retMap_line.get("cStorGUID"),
						retMap_line.get("CRevenueGUID"),
						retMap_line.get("CFuntionOutGUID"),
						retMap_line.get("CEcomomicOutGUID"),
						retMap_line.get("cCashItemGUID"),
						retMap_line.get("cCashSubItemGUID"),
						retMap_line.get("iStatus"),
						retMap_line.get("cDefine1"),
						retMap_line.get("iDefine2"),
						retMap_line.get("iDefine3"),
						retMap_line.get("cDefine4"),
						retMap_line.get("cDefine5"),
						retMap_line.get("cCashAcctOpp"),
						timeStamp,
						retMap_line.get("iOppSign")
				};
				// 58 types for 58 columns. iStatus is bound as INTEGER here.
				int[] paramsType = {Types.VARCHAR,Types.VARCHAR,Types.SMALLINT,Types.VARCHAR,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,
						Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,
						Types.VARCHAR,Types.DECIMAL,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.DATE,Types.DATE,Types.SMALLINT,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR,Types.INTEGER,
						Types.VARCHAR,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR,Types.VARCHAR,Types.SMALLINT
				};
				// Bill-line links are written only after the line row exists.
				getAccount().update(sql.toString(), params, paramsType);
				
				//如果有关联票据，插入关联数据 
				if (retMap_line.get("bill_line") != null) {
					// Line-to-bill links are written only when the voucher is not a reversal. Each
					// entry needs bill_line_guid and bill_guid, or toString throws.
					if (retMap.get("cOrignalVouGUID") == null || retMap.get("cOrignalVouGUID").toString().length() <= 0) {
						List billLineList = (List) retMap_line.get("bill_line");
						if (billLineList != null) {
							Iterator billLineIterator = billLineList.iterator();
							Map billLineMap = null;
							while (billLineIterator.hasNext()) {
								billLineMap = (Map) billLineIterator.next();
								sql = new StringBuffer();
								sql.append("insert into CO_RelationDetail (cGUID,cSLineID,cDLineID,cCreateType,cSMainID,cDMainID) values(?,?,?,?,?,?)");
								System.out.println("insert into co_relationdetail:" + sql);
								getAccount().update(sql.toString(),
										new Object[]{SimpleKey.getInstance().genKey(), billLineMap.get("bill_line_guid").toString(),
												retMap_line.get("cGUID").toString(), retMap.get("iTranType").toString(),
												billLineMap.get("bill_guid").toString(), retMap.get("cGUID").toString()},
										new int[]{Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR});
							}
						}
					}
				}
			}else{
				// An "update" line is overwritten in full, every column from the map.
				if(retMap_line.get("DbAct").toString().equals("update")){
					sql.append("update GL_VoucherLine set cVouGUID=?,iRows=?,cAcctGUID=?,cAcctDispName=?,cSummary=?,cSummDispName=?,cCurGUID=?,iCurRate=?,iDebitAMT_F=?,iDebitAMT=?,iCreditAMT_F=?,iCreditAMT=?,iCheckAMT=?,iCheckAMT_F=?,iCashFlowAMT=?,iDebitQTY=?,iCreditQTY=?,cUOMGUID=?,iUnitPrice=?,cSysType=?,cOppAcctGUID=?,cSettleTypeGUID=?,cSettleNo=?,cTranNo=?,dTranDate=?,dExpDate=?,iSingle=?,cDeptGUID=?,cCustGUID=?,cSupGUID=?,cEmpGUID=?,cAccItemGUID1=?,cAccItemGUID2=?,cAccItemGUID3=?,cAccItemGUID4=?,cAccItemGUID5=?,cAccItemGUID6=?,cAccItemGUID7=?,cAccItemGUID8=?,cAccItemGUID9=?,cAccItemGUID10=?,cMateGUID=?,cStorGUID=?,CRevenueGUID=?,CFuntionOutGUID=?,CEcomomicOutGUID=?,cCashItemGUID=?,cCashSubItemGUID=?,iStatus=?,cDefine1=?,iDefine2=?,iDefine3=?,CDefine4=?,CDefine5=?,cCashAcctOpp=?,cTimeStamp=?,iOppSign=? where cGUID=?");
					// As in the insert path, null or blank amounts, quantities, rate and price
					// become 0.
					Object[] params = new Object[] {
							retMap_line.get("cVouGUID"),
							retMap_line.get("iRows"),
							retMap_line.get("cAcctGUID"),
							retMap_line.get("cAcctDispName"),
							retMap_line.get("cSummary"),
							retMap_line.get("cSummDispName"),
							retMap_line.get("cCurGUID"),
							new BigDecimal((retMap_line.get("iCurRate") == null || retMap_line.get("iCurRate").toString().trim().length()==0) ? "0" : retMap_line.get("iCurRate").toString()),
							new BigDecimal((retMap_line.get("iDebitAMT_F") == null || retMap_line.get("iDebitAMT_F").toString().trim().length()==0) ? "0" : retMap_line.get("iDebitAMT_F").toString()),
							new BigDecimal((retMap_line.get("iDebitAMT") == null || retMap_line.get("iDebitAMT").toString().trim().length()==0) ? "0" : retMap_line.get("iDebitAMT").toString()),
							new BigDecimal((retMap_line.get("iCreditAMT_F") == null || retMap_line.get("iCreditAMT_F").toString().trim().length()==0) ? "0" : retMap_line.get("iCreditAMT_F").toString()),
							new BigDecimal((retMap_line.get("iCreditAMT") == null || retMap_line.get("iCreditAMT").toString().trim().length()==0) ? "0" : retMap_line.get("iCreditAMT").toString()),
							new BigDecimal((retMap_line.get("iCheckAMT") == null || retMap_line.get("iCheckAMT").toString().trim().length()==0) ? "0" : retMap_line.get("iCheckAMT").toString()),
							new BigDecimal((retMap_line.get("iCheckAMT_F") == null || retMap_line.get("iCheckAMT_F").toString().trim().length()==0) ? "0" : retMap_line.get("iCheckAMT_F").toString()),
							new BigDecimal((retMap_line.get("iCashFlowAMT") == null || retMap_line.get("iCashFlowAMT").toString().trim().length()==0) ? "0" : retMap_line.get("iCashFlowAMT").toString()),
							new BigDecimal((retMap_line.get("iDebitQTY") == null || retMap_line.get("iDebitQTY").toString().trim().length()==0) ? "0" : retMap_line.get("iDebitQTY").toString()),
							new BigDecimal((retMap_line.get("iCreditQTY") == null || retMap_line.get("iCreditQTY").toString().trim().length()==0) ? "0" : retMap_line.get("iCreditQTY").toString()),
							(retMap_line.get("cUOMGUID") == null || retMap_line.get("cUOMGUID").toString().length()==0)
								? null : retMap_line.get("cUOMGUID").toString(), 
							new BigDecimal((retMap_line.get("iUnitPrice") == null || retMap_line.get("iUnitPrice").toString().trim().length()==0) ? "0" : retMap_line.get("iUnitPrice").toString()),
							retMap_line.get("cSysType"),
							retMap_line.get("cOppAcctGUID"),								
							retMap_line.get("cSettleTypeGUID"),
							retMap_line.get("cSettleNo"),
							retMap_line.get("cTranNo"),
							retMap_line.get("dTranDate") == null || retMap_line.get("dTranDate").toString().length()==0 ? null : Util.getSqlDate(retMap_line.get("dTranDate").toString()),
							retMap_line.get("dExpDate") == null || retMap_line.get("dExpDate").toString().length()==0 ? null : Util.getSqlDate(retMap_line.get("dExpDate").toString()),
							retMap_line.get("iSingle"),								
							retMap_line.get("cDeptGUID"),
							retMap_line.get("cCustGUID"),
							retMap_line.get("cSupGUID"),
							retMap_line.get("cEmpGUID"),
							retMap_line.get("cAccItemGUID1"),
							retMap_line.get("cAccItemGUID2"),
							retMap_line.get("cAccItemGUID3"),
							retMap_line.get("cAccItemGUID4"),
							retMap_line.get("cAccItemGUID5"),
							retMap_line.get("cAccItemGUID6"),
							retMap_line.get("cAccItemGUID7"),
							retMap_line.get("cAccItemGUID8"),
							retMap_line.get("cAccItemGUID9"),
							retMap_line.get("cAccItemGUID10"),
							retMap_line.get("cMateGUID"),
							retMap_line.get("cStorGUID"),
							retMap_line.get("CRevenueGUID"),
							retMap_line.get("CFuntionOutGUID"),
							retMap_line.get("CEcomomicOutGUID"),
							retMap_line.get("cCashItemGUID"),
							retMap_line.get("cCashSubItemGUID"),
							retMap_line.get("iStatus"),
							retMap_line.get("cDefine1"),
							retMap_line.get("iDefine2"),
							retMap_line.get("iDefine3"),
							retMap_line.get("cDefine4"),
							retMap_line.get("cDefine5"),
							retMap_line.get("cCashAcctOpp"),
							timeStamp,
							retMap_line.get("iOppSign"),
							retMap_line.get("cGUID")
					};
					// Same 58-column order as the insert, with cVouGUID first and cGUID moved to
					// the end as the key.
					int[] paramsType = {Types.VARCHAR,Types.SMALLINT,Types.VARCHAR,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,
							Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,Types.DECIMAL,
							Types.VARCHAR,Types.DECIMAL,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.DATE,Types.DATE,Types.SMALLINT,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.VARCHAR,Types.INTEGER,
							Types.VARCHAR,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,Types.VARCHAR,
							Types.VARCHAR,Types.VARCHAR,Types.SMALLINT,
							Types.VARCHAR
					};
					getAccount().update(sql.toString(), params, paramsType);
				}
			}
			// Cashflow rows are rebuilt for every line whatever its DbAct, including lines that
			// were neither inserted nor updated above.
			List xjll = (List) retMap_line.get("XJLL");
			// XJLL entries belong to this line. Their own iRows becomes 0 when blank, and a blank
			// opposite account is stored as null.
			if (xjll != null) {
				Iterator xjll_it = xjll.iterator();
				while (xjll_it.hasNext()) {
					Map retMap_xjll = (Map) xjll_it.next();
					sql = new StringBuffer();
					sql.append("insert into GL_VoucherLineCashflow");
					sql.append("(cGUID,cVouGUID,cVouLineGUID,iRows,cAcctGUID,cOppAcctGUID,cCashItemGUID,cCashSubItemGUID," +
							"iStatus,iCashFlowAMT,cTimeStamp)");
					sql.append(" values (?,?,?,?,?,?,?,?,?,?,?)");
					Object[] params = new Object[] {
							SimpleKey.getInstance().genKey(),
							retMap.get("cGUID"),
							retMap_line.get("cGUID"),
							retMap_xjll.get("iRows") == null || retMap_xjll.get("iRows").toString().length()==0 ? 0 : Integer.parseInt(retMap_xjll.get("iRows").toString()),
							retMap_line.get("cAcctGUID"),
							retMap_xjll.get("cOppAcctGUID") == null || "".equals(retMap_xjll.get("cOppAcctGUID").toString()) ? null : retMap_xjll.get("cOppAcctGUID"),
							retMap_xjll.get("cCashItemGUID"),
							retMap_xjll.get("cCashSubItemGUID"),
							1,
							new BigDecimal(retMap_xjll.get("iCashFlowAMT") == null ? "0" : retMap_xjll.get("iCashFlowAMT").toString()),
							timeStamp
					};
					// 11 types in params order. iStatus is always written as 1.
					int[] paramsType = {Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.SMALLINT,
							Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
							Types.SMALLINT,Types.DECIMAL,Types.VARCHAR,
					};
					getAccount().update(sql.toString(), params, paramsType);
				}
			}
		}
		// Stays empty when no type GUID is given or no type record is found. A found record must
		// have a non-null cName.
		String vouTypeName = "";
		// The type name only feeds the log text below.
		if (retMap.get("cVouTypeGUID") != null) {
			Map vouTypeMap = getVouTypeByGUID(retMap.get("cVouTypeGUID").toString());
			if (vouTypeMap != null)
				vouTypeName = vouTypeMap.get("cName").toString();
		}
		// A missing cCode logs as an empty voucher number, while a missing year or month logs as
		// the text "null".
		String vouDesc = "期间:" + retMap.get("iYear") + "." + retMap.get("iMonth") + "," + 
			"凭证类型:" + vouTypeName + "," + 
			"凭证号:" + (retMap.get("cCode") == null ? "" : retMap.get("cCode"));
		// getRequest returns null outside a web-service call, and the log then goes through
		// Util.log. When accountID is in the session, userID must be too, or toString throws.
		HttpServletRequest request = XFireServletController.getRequest();
		// Without a web-service request the session is null, and the log goes through Util.log.
		HttpSession session = request == null ? null : request.getSession();
		if (session != null && session.getAttribute("accountID")!=null) {
			String accountID = session.getAttribute("accountID").toString();
			String userID = session.getAttribute("userID").toString();
			String ip = request.getRemoteAddr();
			// Only insert and update are logged; any other DbAct writes no log line.
			if (dbAct.equals("insert")) {
				LogService.log("凭证管理", "insert", "添加凭证:" + vouDesc, userID, ip, accountID);
			}else if (dbAct.equals("update")) {
				LogService.log("凭证管理", "update", "修改凭证:" + vouDesc, userID, ip, accountID);
			}
		}else {//非web接口日志
			if (dbAct.equals("insert")) {
				Util.log("凭证管理", "insert", "添加凭证:" + vouDesc);
			}else if (dbAct.equals("update")) {
				Util.log("凭证管理", "update", "修改凭证:" + vouDesc);
			}
		}
	}

    /**
     * 批量保存凭证附件信息(针对存在单张凭证付多个附件的抽象实现)
     *
     * @param affixmap 附件数据
     * @param id       目标账套id
     */
    private void batchSaveVouAffix(Map affixmap, String id) {
        // 缓存sql语句
        List sqlList = new ArrayList();

        // Every affix of every voucher is gathered into one list before anything is written.
        List affixList = new ArrayList(); // 更新内容
        Map map = null;
        Object key = null;

        String cGUID = ""; // 基本附件信息表id
        String cVouGUID = ""; // 凭证id
        String cAffixType = ""; // 业务单据类型
        String cAffixName = ""; // 业务单据id

        try {
            // The rows go to the account named by id, through its own data source, not to the
            // database that getAccount() picks.
            DataSource ds = U3AccountDataSource.createDataSourceById(id);
            if (ds == null) {
                throw new CodeException("finance_gl_voucher.common.acctnotexist",
                        new String[]{"\u76ee\u6807"});
            }
            DbSvr db = DbSvr.getDbServiceWithDataSource(ds);

            for (Iterator it = affixmap.keySet().iterator(); it.hasNext(); ) {
                key = it.next();

                if (affixmap.get(key) == null) {
                    continue;
                }

                for (Iterator it2 = ((Collection) affixmap.get(key)).iterator(); it2.hasNext(); ) {
                    map = (Map) it2.next();
                    // Each affix map takes its voucher's GUID from the map key, so the caller's
                    // maps are changed in place.
                    map.put("cVouGUID", key);
                }
                affixList.addAll((Collection) affixmap.get(key));
            }

            /* ========== 基本附件数据 ========== */
            for (Iterator it = affixList.iterator(); it.hasNext(); ) {
                map = (Map) it.next();
                // 单引号转义后拼入语句
                cGUID = String.valueOf(map.get("cGUID")).replace("'", "''"); // 附件信息表id
                cVouGUID = String.valueOf(map.get("cVouGUID")).replace("'", "''"); // 凭证id
                cAffixType = String.valueOf(map.get("cAffixType")).replace("'", "''"); // 业务单据类型
                cAffixName = String.valueOf(map.get("cAffixName")).replace("'", "''"); // 业务单据id

                // 更新凭证附件信息表
                String sql = "insert into gl_voucheraffix(cguid,cvouguid,caffixtype,caffixname) values('"
                        + cGUID + "','" + cVouGUID + "','" + cAffixType
                        + "','" + cAffixName + "')";

                Eso e2 = new Eso(sql, null);
                sqlList.add(e2);

                // Each insert runs at once through db.execute.
                db.execute(e2);
            }

            if (sqlList.size() > 0) {

            }

        } catch (SQLException s) {
            // A SQLException is rethrown wrapped in a RuntimeException.
            throw new RuntimeException(s);
        }

    }

    private void saveTempVoucher(Map vouM) {
        // Before saving, temp headers whose dAddDate is earlier than the date from Util.getDate
        // are removed, so only recent temp vouchers remain.
        String date = Util.getDate();
        String sql = "delete from GL_Voucher_Temp where dAddDate<cast('" + date
                + "' as datetime)";
        getAccount().update(sql, new Object[0]);

        // One stamp is shared by the header and all its lines.
        String timeStamp = String.valueOf(System.nanoTime());

        StringBuffer strBUf = new StringBuffer();
        strBUf.append("insert into GL_Voucher_Temp (cGUID,cVouTypeGUID,cCode,"
                + "dVouDate,iYear,iMonth,cRemark,iAffix,iDebitTotal,iCreditTotal,"
                + "cSysType,iTranType,dTranDate,cCreatorGUID,iStatus,"
                + "iReverse,iForeignCur,cOrignalVouGUID,cTimeStamp,dAddDate,cBills) "
                + "values (?,?,?,?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?)");

        if ("undefined".equals(vouM.get("cRemark"))) {
            vouM.put("cRemark", null);
        }

        // dAddDate takes Util.getSqlDate() and cBills takes the map's "bills" value. dVouDate must
        // parse with Timestamp.valueOf, and both totals must be non-null.
        Object[] data = new Object[]{vouM.get("cGUID"),
                vouM.get("cVouTypeGUID"), vouM.get("cCode"),
                Timestamp.valueOf(vouM.get("dVouDate").toString()),
                vouM.get("iYear"), vouM.get("iMonth"), vouM.get("cRemark"),
                vouM.get("iAffix"),
                new BigDecimal(vouM.get("iDebitTotal").toString()),
                new BigDecimal(vouM.get("iCreditTotal").toString()),
                vouM.get("cSysType"), vouM.get("iTranType"),
                Util.getSqlDate(vouM.get("dTranDate").toString()),
                vouM.get("cCreatorGUID"), vouM.get("iStatus"),
                vouM.get("iReverse"), vouM.get("iForeignCur"),
                vouM.get("cOrignalVouGUID"), timeStamp,
                Util.getSqlDate(), vouM.get("bills")};
        // 21 types for the 21 columns, in column order.
        int[] types = new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.TIMESTAMP, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR,
                Types.SMALLINT, Types.DECIMAL, Types.DECIMAL, Types.CHAR,
                Types.SMALLINT, Types.DATE, Types.VARCHAR, Types.SMALLINT,
                Types.SMALLINT, Types.SMALLINT, Types.VARCHAR,
                Types.VARCHAR, Types.DATE, Types.VARCHAR};
        getAccount().update(strBUf.toString(), data, types);

        List assistAcctList;
        // voucherLine must be present. Each line also stores its "bill_lines" value as cBillLines.
        assistAcctList = (List) vouM.get("voucherLine");
        for (Iterator it = assistAcctList.iterator(); it.hasNext(); ) {
            Map map = (Map) it.next();
            strBUf = new StringBuffer();
            strBUf.append("insert into GL_VoucherLine_Temp (cGUID,cVouGUID,iRows,"
                            + "cAcctGUID,cAcctDispName,cSummary,cSummDispName,cCurGUID,iCurRate,iDebitAMT_F,iDebitAMT,"
                            + "iCreditAMT_F,iCreditAMT,iCheckAMT,iCheckAMT_F,iCashFlowAMT,iDebitQTY,iCreditQTY,cUOMGUID,"
                            + "iUnitPrice,cSysType,cOppAcctGUID,cSettleTypeGUID,cSettleNo,cTranNo,dTranDate,dExpDate,"
                            + "iSingle,cDeptGUID,cCustGUID,cSupGUID,cEmpGUID,cAccItemGUID1,cAccItemGUID2,cAccItemGUID3,"
                            + "cAccItemGUID4,cAccItemGUID5,cAccItemGUID6,cAccItemGUID7,cAccItemGUID8,cAccItemGUID9,"
                            + "cAccItemGUID10,cMateGUID,cStorGUID,CRevenueGUID,CFuntionOutGUID,CEcomomicOutGUID,cCashItemGUID,"
                            + "cCashSubItemGUID,iStatus,cDefine1,iDefine2,iDefine3,CDefine4,CDefine5,"
                            + "cCashAcctOpp,cTimeStamp,iOppSign,cBillLines"
                            + ") values (?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                            + "?,?,?,?,?)"
            );
            // Blank amounts, rates, quantities and price become 0, and blank dates and an empty
            // cUOMGUID become null, as in saveVoucher.
            data = new Object[]{map.get("cGUID"),
                    map.get("cVouGUID"), map.get("iRows"),
                    map.get("cAcctGUID"), map.get("cAcctDispName"),
                    map.get("cSummary"), map.get("cSummDispName"),
                    map.get("cCurGUID"),

                    new BigDecimal(map.get("iCurRate") == null
                            || map.get("iCurRate").toString().trim().length() == 0 ? "0"
                            : map.get("iCurRate").toString()),
                    new BigDecimal(map.get("iDebitAMT_F") == null
                            || map.get("iDebitAMT_F").toString().trim().length() == 0 ? "0"
                            : map.get("iDebitAMT_F").toString()),
                    new BigDecimal(map.get("iDebitAMT") == null
                            || map.get("iDebitAMT").toString().trim().length() == 0 ? "0"
                            : map.get("iDebitAMT").toString()),

                    new BigDecimal(map.get("iCreditAMT_F") == null
                            || map.get("iCreditAMT_F").toString().trim().length() == 0 ? "0"
                            : map.get("iCreditAMT_F").toString()),
                    new BigDecimal(map.get("iCreditAMT") == null
                            || map.get("iCreditAMT").toString().trim().length() == 0 ? "0"
                            : map.get("iCreditAMT").toString()),
                    new BigDecimal(map.get("iCheckAMT") == null
                            || map.get("iCheckAMT").toString().trim().length() == 0 ? "0"
                            : map.get("iCheckAMT").toString()),

                    new BigDecimal(map.get("iCheckAMT_F") == null
                            || map.get("iCheckAMT_F").toString().trim().length() == 0 ? "0"
                            : map.get("iCheckAMT_F").toString()),
                    new BigDecimal(map.get("iCashFlowAMT") == null
                            || map.get("iCashFlowAMT").toString().trim().length() == 0 ? "0"
                            : map.get("iCashFlowAMT").toString()),
                    new BigDecimal(map.get("iDebitQTY") == null
                            || map.get("iDebitQTY").toString().trim().length() == 0 ? "0"
                            : map.get("iDebitQTY").toString()),

                    new BigDecimal(map.get("iCreditQTY") == null
                            || map.get("iCreditQTY").toString().trim().length() == 0 ? "0"
                            : map.get("iCreditQTY").toString()),
                    map.get("cUOMGUID") == null
                            || map.get("cUOMGUID").toString().length() == 0 ? null : map
                            .get("cUOMGUID").toString(),
                    new BigDecimal(map.get("iUnitPrice") == null
                            || map.get("iUnitPrice").toString().trim().length() == 0 ? "0"
                            : map.get("iUnitPrice").toString()),


                    map.get("cSysType"), map.get("cOppAcctGUID"),
                    map.get("cSettleTypeGUID"), map.get("cSettleNo"),
                    map.get("cTranNo"),
                    map.get("dTranDate") == null
                            || map.get("dTranDate").toString().length() == 0 ? null : Util
                            .getSqlDate(map.get("dTranDate").toString()),
                    map.get("dExpDate") == null
                            || map.get("dExpDate").toString().length() == 0 ? null : Util
                            .getSqlDate(map.get("dExpDate").toString()),


                    map.get("iSingle"), map.get("cDeptGUID"),
                    map.get("cCustGUID"), map.get("cSupGUID"),
                    map.get("cEmpGUID"), map.get("cAccItemGUID1"),
                    map.get("cAccItemGUID2"), map.get("cAccItemGUID3"),
                    map.get("cAccItemGUID4"), map.get("cAccItemGUID5"),
                    map.get("cAccItemGUID6"), map.get("cAccItemGUID7"),
                    map.get("cAccItemGUID8"), map.get("cAccItemGUID9"),
                    map.get("cAccItemGUID10"), map.get("cMateGUID"),
                    map.get("cStorGUID"), map.get("CRevenueGUID"),
                    map.get("CFuntionOutGUID"), map.get("CEcomomicOutGUID"),
                    map.get("cCashItemGUID"), map.get("cCashSubItemGUID"),
                    map.get("iStatus"), map.get("cDefine1"),
                    map.get("iDefine2"), map.get("iDefine3"),
                    map.get("cDefine4"), map.get("cDefine5"),
                    map.get("cCashAcctOpp"), timeStamp,
                    map.get("iOppSign"), map.get("bill_lines")
            };
            types = new int[]{Types.VARCHAR, Types.VARCHAR, Types.SMALLINT,
                    Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.DECIMAL, Types.DECIMAL, Types.DECIMAL,
                    Types.DECIMAL, Types.DECIMAL, Types.DECIMAL, Types.DECIMAL,
                    Types.DECIMAL, Types.DECIMAL, Types.DECIMAL, Types.VARCHAR,
                    Types.DECIMAL, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR, Types.DATE, Types.DATE,
                    Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR,
                    Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR};
            getAccount().update(strBUf.toString(), data, types);

        }
    }


    private void saveVoucherTpl(DataMsgBus data) {

        Map tplM = (Map) data.getValue("vouM");
        // tpl_name and tpl_choice must be present, and each choice flag must be a Boolean, or
        // unboxing throws.
        String cName = tplM.get("tpl_name").toString(); // 模板名称
        Map tplChoice = (Map) tplM.get("tpl_choice"); // 模板可选内容
        boolean summary = (Boolean) tplChoice.get("summary"); // 引入摘要
        boolean acctitem = (Boolean) tplChoice.get("acctitem"); // 辅助项
        boolean currate = (Boolean) tplChoice.get("currate"); // 汇率
        boolean bwbje = (Boolean) tplChoice.get("bwbje"); // 本位币金额
        boolean wbje = (Boolean) tplChoice.get("wbje"); // 外币金额
        boolean voutype = (Boolean) tplChoice.get("voutype"); // 凭证类型
        boolean affix = (Boolean) tplChoice.get("affix"); // 附件数
        boolean jsh = (Boolean) tplChoice.get("jsh"); // 结算号
        boolean qty = (Boolean) tplChoice.get("qty"); // 数量
        boolean jsfs = (Boolean) tplChoice.get("jsfs"); // 结算方式

        StringBuffer strBuf = new StringBuffer();
        // The template type is always stored as '1'.
        strBuf.append("insert into GL_VoucherTpl (cGUID,cName,cVouTypeGUID" +
                ",cVoucherTplTypeGUID,iAffix,iStatus) values (?,?,?,'1',?,?)");
        // With voutype or affix off, the voucher type or attachment count is stored as null.
        Object[] o = new Object[]{tplM.get("cGUID"), cName,
                voutype ? tplM.get("cVouTypeGUID") : null,
                affix ? tplM.get("iAffix") : null, tplM.get("iStatus")};
        int[] types = new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.SMALLINT, Types.SMALLINT};
        getAccount().update(strBuf.toString(), o, types);


        List assistAcctList;
        assistAcctList = (List) tplM.get("voucherLine");
        for (Iterator it = assistAcctList.iterator(); it.hasNext(); ) {
            Map map = (Map) it.next();
            strBuf = new StringBuffer();
            strBuf.append("insert into GL_VoucherTplLine (cGUID,cFVoucherTplGUID,iRowNumber,"
                            + "cAcctGUID,cSummary,cCurGUID,iCurRate,iDebitAMT_F,iDebitAMT,"
                            + "iCreditAMT_F,iCreditAMT,iDebitQTY,iCreditQTY,cUOMGUID,"
                            + "iUnitPrice,cSysType,cSettleTypeGUID,cSettleNo,cTranNo,dTranDate,dExpDate," +
                            "cDeptGUID,cCustGUID,cSupGUID,cEmpGUID,cAccItemGUID1,cAccItemGUID2,cAccItemGUID3,"
                            + "cAccItemGUID4,cAccItemGUID5,cAccItemGUID6,cAccItemGUID7,cAccItemGUID8,cAccItemGUID9,"
                            + "cAccItemGUID10,cMateGUID,cStorGUID,cCashItemGUID,cCashSubItemGUID,iStatus," +
                            "cDefine1,iDefine2,iDefine3,CDefine4,CDefine5) values (?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                            + "?)"
            );
            // A line's iRows is stored as iRowNumber. A choice that is off stores null in its
            // columns; with qty off, both quantities are null.
            o = new Object[]{map.get("cGUID"),
                    tplM.get("cGUID"), map.get("iRows"),
                    map.get("cAcctGUID"),
                    summary ? map.get("cSummary") : null,
                    map.get("cCurGUID"),

                    currate ? map.get("iCurRate") == null ? null : new BigDecimal(
                            map.get("iCurRate").toString()) : null,
                    wbje ? map.get("iDebitAMT_F") == null ? null : new BigDecimal(
                            map.get("iDebitAMT_F").toString()) : null,
                    bwbje ? map.get("iDebitAMT") == null ? null : new BigDecimal(
                            map.get("iDebitAMT").toString()) : null,
                    wbje ? map.get("iCreditAMT_F") == null ? null : new BigDecimal(
                            map.get("iCreditAMT_F").toString()) : null,
                    bwbje ? map.get("iCreditAMT") == null ? null : new BigDecimal(
                            map.get("iCreditAMT").toString()) : null,
                    qty ? map.get("iDebitQTY") == null ? null : new BigDecimal(
                            map.get("iDebitQTY").toString()) : null,

                    qty ? map.get("iCreditQTY") == null ? null : new BigDecimal(
                            map.get("iCreditQTY").toString()) : null,
                    map.get("cUOMGUID"),
                    map.get("iUnitPrice") == null ? null : new BigDecimal(map.get("iUnitPrice")
                            .toString()),

                    map.get("cSysType"),
                    jsfs ? map.get("cSettleTypeGUID") : null,
                    jsh ? map.get("cSettleNo") : null,
                    map.get("cTranNo"),
                    map.get("dTranDate") == null || map.get("dTranDate").equals("") ? null
                            : Util.getSqlDate(map.get("dTranDate").toString()),
                    map.get("dExpDate") == null || map.get("dExpDate").equals("") ? null
                            : Util.getSqlDate(map.get("dExpDate").toString()),

                    acctitem ? map.get("cDeptGUID") : null,
                    acctitem ? map.get("cCustGUID") : null,
                    acctitem ? map.get("cSupGUID") : null,
                    acctitem ? map.get("cEmpGUID") : null,
                    acctitem ? map.get("cAccItemGUID1") : null,
                    acctitem ? map.get("cAccItemGUID2") : null,
                    acctitem ? map.get("cAccItemGUID3") : null,
                    acctitem ? map.get("cAccItemGUID4") : null,
                    acctitem ? map.get("cAccItemGUID5") : null,
                    acctitem ? map.get("cAccItemGUID6") : null,
                    acctitem ? map.get("cAccItemGUID7") : null,
                    acctitem ? map.get("cAccItemGUID8") : null,
                    acctitem ? map.get("cAccItemGUID9") : null,
                    acctitem ? map.get("cAccItemGUID10") : null,
                    acctitem ? map.get("cMateGUID") : null,
                    acctitem ? map.get("cStorGUID") : null,

                    map.get("cCashItemGUID"), map.get("cCashSubItemGUID"),
                    map.get("iStatus"), map.get("cDefine1"),
                    map.get("iDefine2"), map.get("iDefine3"),
                    map.get("cDefine4"), map.get("cDefine5")
            };
            types = new int[]{
                    Types.VARCHAR, Types.VARCHAR, Types.SMALLINT,
                    Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR,
                    Types.DECIMAL, Types.DECIMAL, Types.DECIMAL,
                    Types.DECIMAL, Types.DECIMAL, Types.DECIMAL,
                    Types.DECIMAL,
                    Types.VARCHAR,
                    Types.DECIMAL,

                    Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR,
                    Types.DATE, Types.DATE,
                    Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR,

                    Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR,

                    Types.INTEGER, Types.VARCHAR,
                    Types.SMALLINT, Types.SMALLINT,
                    Types.VARCHAR, Types.VARCHAR};
            // One insert runs per line, after the header.
            getAccount().update(strBuf.toString(), o, types);
        }
    }

    private void auditVoucher(DataMsgBus data) {
        String timeStamp = String.valueOf(System.nanoTime());
        String cAuditMemo = data.getString("cAuditMemo");
        // A missing auditPass counts as 0, and a missing iTranType as 10.
        int auditPass = Integer.parseInt(data.getString("auditPass") == null ? "0"
                : data.getString("auditPass"));
        String auditDate = data.getString("date");
        String userId = data.getString("userId");
        String cVouGUID = data.getString("cGUID");
        String isTimeCheck = data.getString("GL_IsTimeCheck");
        String autoPost = data.getString("GL_IsVoucherAutoPost");
        // GL_IsAutoPos is read from PT_csgl. It matters only together with the five transaction
        // types tested before posting.
        String autoPos_prg = getCS("GL_IsAutoPos"); //联动审核过账
        int tranType = Integer.parseInt(data.getString("iTranType") == null ? "10"
                : data.getString("iTranType"));

        // 执行审核并更新凭证审核状态。
        String sql = "update gl_voucher set"
                + " cAuditorGUID=?,dAuditDate=?,cAuditMemo=?,iAuditStatus=?,cTimeStamp=?"
                + " where cGUID=?";
        Object[] param = new Object[]{userId, Util.getSqlDate(auditDate),
                cAuditMemo, auditPass, timeStamp, cVouGUID};
        // The auditor is stored only when auditPass is 1. Any other value clears cAuditorGUID
        // while the date, memo and status are still written.
        param[0] = auditPass == 1 ? userId : null;
        int[] types = {Types.VARCHAR, Types.DATE, Types.VARCHAR,
                Types.SMALLINT, Types.VARCHAR, Types.VARCHAR};
        getAccount().update(sql, param, types);

        sql = "update gl_voucherline set cTimeStamp=?"
                + " where cVouGUID=?"; // 对明细表加瞬时标记
        // Lines take the header's stamp, so both change together.
        getAccount().update(sql, new Object[]{timeStamp, cVouGUID}, new int[]{Types.VARCHAR, Types.VARCHAR});


        if (auditPass == 1) {
            // isTimeCheck must be non-null when the audit passes, since equals is called on it.
            if ((isTimeCheck.equals("y") || isTimeCheck.equals("true"))) {
                // 执行自动勾对
                List vouLinelist = getVoucherLineByGUID(cVouGUID, false);

                for (Iterator it1 = vouLinelist.iterator(); it1.hasNext(); ) {
                    Map map2 = (Map) it1.next();
                    // Each line needs iContact, iBalanceDir, iDebitAMT and iCreditAMT, which
                    // getVoucherLineByGUID supplies from the account.
                    int f = Integer.parseInt(map2.get("iContact").toString());
                    int b = Integer
                            .parseInt(map2.get("iBalanceDir").toString());
                    Double dd = Double.parseDouble(map2.get("iDebitAMT")
                            .toString());
                    Double dc = Double.parseDouble(map2.get("iCreditAMT")
                            .toString());
                    String cGUID = map2.get("cGUID").toString();


                    String cAcctCode = map2.get("cAcctCode").toString();
                    String cCurGUID = map2.get("cCurGUID").toString();
                    String dTranDate1 = new Timestamp(
                            System.currentTimeMillis()).toString();
                    String cTranNo = null;
                    if (map2.get("cTranNo") != null)
                        cTranNo = (String) map2.get("cTranNo");


                    // Runs only for contact accounts whose amount lies on the side opposite the
                    // balance direction. With direction 1, debit 0 and credit 100, 1*(0-100) is
                    // negative, so the check runs.
                    if (f == 1 && b * (dd - dc) < 0) {
                        // Prefer must return a value for GL_IsCheckCodeEqu, since equals is called
                        // on it.
                        String isCheckCodeEqu = Prefer
                                .get("GL_IsCheckCodeEqu");// 是否单据编号相等进行自动勾对

                        /*
                         * -- 勾对记账凭证不同业务日期：(同一业务单据号) 勾对处理参数类型gathertype iType=31；
                         *
                         */
                        List fzhsList = getFzhsByKmGUID(map2.get("cAcctGUID")
                                .toString());
                        boolean flag = true;
                        String cfzhs = "";
                        for (int i = 0; i < fzhsList.size(); i++) {
                            Map fsmap = (Map) fzhsList.get(i);

                            if (flag) {
                                cfzhs += fsmap.get("cIDFieldName");
                                flag = false;
                            } else {
                                cfzhs += "," + fsmap.get("cIDFieldName");
                            }
                        }
                        // ID fields become code fields, so "cCustGUID,cDeptGUID" is sent as
                        // "cCustCode,cDeptCode".
                        cfzhs = cfzhs.replaceAll("GUID", "Code");

                        String type;
                        String str;

                        // A transaction number with GL_IsCheckCodeEqu set to y or true selects
                        // type "31" and a filter on that number. Otherwise type "33" and a filter
                        // on this line's GUID are used.
                        if ((isCheckCodeEqu.equals("y") || isCheckCodeEqu
                                .equals("true"))
                                && cTranNo != null && !cTranNo.equals("")) {
                            type = "31";
                            str = " and cTranNo='" + cTranNo.replace("'", "''") + "'";
                        } else {
                            type = "33";
                            str = " and cEntryGUID='" + cGUID.replace("'", "''") + "'";
                        }

                        try {
                            StringBuffer sb = new StringBuffer();
                            sb.append("exec p_GL_AcctCheck_AutoCheck ?,?,?,?,?,null,?,?");
                            Object[] procParams = new Object[]{type, cAcctCode,
                                    cCurGUID, str, cfzhs, "system", dTranDate1};
                            System.out.println("\u5ba1\u6838\u8c03\u7528\u6838\u9500:" + sb.toString());
                            getAccount().update(sb.toString(), procParams);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure of the procedure becomes CodeException "ex008", carrying
                            // the transaction number.
                            throw new CodeException("ex008",
                                    new String[]{cTranNo});
                        }
                    }
                }
            }

            // 执行过账并更新凭证过账状态
            if ("y".equalsIgnoreCase(autoPost)
                    || "true".equalsIgnoreCase(autoPost)
                    || ("y".equalsIgnoreCase(autoPos_prg) || "true"
                    .equalsIgnoreCase(autoPos_prg))
                    && (tranType == 101 || tranType == 102 || tranType == 103
                    || tranType == 105 || tranType == 106)) {
                // Reached when autoPost is y or true, or when GL_IsAutoPos is y or true and the
                // transaction type is 101, 102, 103, 105 or 106. With autoPost "n", GL_IsAutoPos
                // "y" and type 10, nothing is posted.
                GlVoucherWriteAccountList accountList = new GlVoucherWriteAccountList();
                List usecodes = new ArrayList();
                usecodes.add(cVouGUID);

                // Posting uses the same three steps as the "poster" action, with "system" as
                // poster.
                accountList.addGlAccountAndAssitBook(usecodes, "system");
                GlVoucherWriteUtils.exeCheck(usecodes);

                GlVoucherWriteUtils.exeExpned(usecodes);
            }
        }
    }
	
	/**
	 * 
	 * @see 出纳签字或者反签字.
	 * 
	 * @param bus
	 */
	private void cashierVoucher(DataMsgBus bus) {
		String stamp = String.valueOf(System.nanoTime());
		// userId and cGUID must be on the bus, or toString throws.
		String userGUID = bus.getValue("userId").toString();
		String cGuid = bus.getValue("cGUID").toString();
		String sql = "update gl_voucher set cCashierGUID=?,cTimeStamp=? where cGUID=?";
		this.getAccount().update(sql, new Object[]{userGUID, stamp, cGuid});
		if(bus.getValue("voucherLine")!=null){
			List<Map> cashFlowList = (List<Map>) bus.getValue("voucherLine");
			for(int i=0;i<cashFlowList.size();i++){
				Map map=cashFlowList.get(i);
				String cLineGUID = map.get("cGUID").toString();
				// Lines with a settlement type also rewrite summary, settlement type, number and
				// date, and cSummDispName must then be present. Other lines only take the stamp.
				if(map.get("cSettleTypeGUID")!=null){
					String cSummDispName = map.get("cSummDispName").toString();
					String cSettleTypeGUID = map.get("cSettleTypeGUID").toString();
					String cSettleNo = null;
					String dTranDate = null;
					if(map.get("cSettleNo")!=null){
						cSettleNo = map.get("cSettleNo").toString();
					}
					if(map.get("dTranDate")!=null){
						dTranDate = map.get("dTranDate").toString();
					}
					String line_sql = "update gl_voucherline set cSummDispName=?,cSettleTypeGUID=?,cSettleNo=?,dTranDate=?,cTimeStamp=? where cGUID=?";
					Object[] values = new Object[] {cSummDispName,cSettleTypeGUID,cSettleNo,dTranDate,stamp,cLineGUID};   
			        // dTranDate is passed as text and bound as DATE.
			        int[] argTypes = new int[] {Types.VARCHAR, Types.VARCHAR,Types.VARCHAR,Types.DATE,Types.VARCHAR,Types.VARCHAR}; 
			        this.getAccount().update(line_sql, values, argTypes);
				}else{
					String line_sql = "update gl_voucherline set cTimeStamp=? where cGUID=?";
					this.getAccount().update(line_sql, new Object[]{stamp, cLineGUID});
				}
			}
		}
		//出纳签字
		String typeCode = this.getCS("U3_CA_TallyType");
		System.out.println(typeCode.equals("full"));
		// typeCode must be non-null, since equals is called on it. Only a value other than "full"
		// leads to journal entries.
		if(!typeCode.equals("full")){
			//做出纳签字与记账状态同步处理
			String bankVoucherTally = this.getCS("U3_CA_BankVoucherTally");
			String cashVoucherTally = this.getCS("U3_CA_CashVoucherTally");
			// Journal entries are made only when a bank or cash tally setting is "y", the CA
			// subsystem has a state row, the voucher's cSysType is not CA, and none of its lines
			// has iCAImport=1.
			if(bankVoucherTally.equals("y") || cashVoucherTally.equals("y")){
				Map accState = this.getAccState("CA");
				if(accState!=null){
					Map map = this.getVoucherByGUID(cGuid);
					if(!(map.get("cSysType").toString().equals("CA"))){
						List<Map> vouCaImport = this.getVouCaImport(cGuid);
						if(vouCaImport==null || vouCaImport.size()==0){
							PzService ps = (PzService)Context.getBean("PzService");
							// PzService prepares the voucher map that djrjz reads. djrjz is called
							// with iType 4 and no delete list.
							Map obj = ps.djrjzCheck(cGuid, null);
							this.djrjz(userGUID, cGuid, obj, null, 4);
						}
					}
				}
			}
		}
		
	}
	/**
	 * 
	 * @see 删除凭证（整张）.
	 * 
	 * @param bus
	 */
	private void deleteVoucher(DataMsgBus bus) {
		String stamp = String.valueOf(System.nanoTime());
		String cGUID = bus.getValue("cGUID").toString();
		// iTranType must parse as an integer.
		int iTranType = Integer.parseInt(bus.getValue("iTranType").toString());
		String cOrignalVouGUID = null;
		if(bus.getValue("cOrignalVouGUID")!=null){
			cOrignalVouGUID = bus.getValue("cOrignalVouGUID").toString();
		}
		//删除凭证主表数据
        String sql = "delete gl_voucher where cGUID=?";
        // Header, lines and cash flow rows are removed in that order.
        this.getAccount().update(sql, new Object[]{cGUID});
        //删除凭证分录
        sql = "delete gl_voucherline where cVouGUID=?";
        this.getAccount().update(sql, new Object[]{cGUID});
        //删除现金流量分配信息
        sql = "delete GL_VoucherLineCashFlow where cvouGUID=?";
        this.getAccount().update(sql, new Object[]{cGUID});
        //更新红冲凭证状态
        if((cOrignalVouGUID!=null)&&(cOrignalVouGUID.length()>0)){
        	// A deleted reversal voucher releases its original. iReverse goes back to 0, and the
        	// original and its lines are restamped.
        	sql = "update gl_voucher set iReverse=0,cTimeStamp=? where cGUID=?";
        	this.getAccount().update(sql, new Object[]{stamp, cOrignalVouGUID});
        	sql = "update gl_voucherline set cTimeStamp=? where cVouGUID=?";
        	this.getAccount().update(sql, new Object[]{stamp, cOrignalVouGUID});
        }
        //删除凭证附件方法
        List<Map> affixList = this.getAccount().getListResult("select cAffixName from gl_voucheraffix where cvouguid=?", new Object[]{cGUID});
        // Each stored file is removed first, then the voucher's folder, then the affix rows.
        if((affixList!=null)&&(affixList.size()>0)){
        	for(int i=0;i<affixList.size();i++){
        		if(affixList.get(i).get("cAffixName")!=null){
        			String cAffixName = affixList.get(i).get("cAffixName").toString();
        			VouFileLoadPlugin.deleteFlie(cGUID, cAffixName);
        		}
        	}
        }
        VouFileLoadPlugin.getFileFolder(cGUID).delete();
        sql = "delete gl_voucheraffix where cvouguid=?";
        this.getAccount().update(sql, new Object[]{cGUID});
		//判断是否为委托代销或者委托代销出库
		Map iRelationMap = this.getAccount().getOneRecorder("select * from GL_TranType where cCode='"+iTranType+"'", new Object[0]);
		// The transaction type's hasRelation decides whether relations are removed. A missing row
		// or value gives -1 and keeps them. saveVoucher reads delVoucher instead.
		int iRelation = -1;
		if(iRelationMap!=null){
			if(iRelationMap.get("hasRelation")!=null){
			    iRelation = Integer.parseInt(iRelationMap.get("hasRelation").toString());
			}
		}
		if(iRelation==1){
			//删除委托代销，委托代销出库与单据的关联关系
			this.deleteCoRelation(cGUID, iTranType);
		}
	}
	
	/**
	 * 获取凭证列表（按分页方式传送数据）
	 * @param sqlPra
	 * @param paged
	 * @return
	 */
	public Map getVoucherList(Map sqlPra,int paged){
		// userGUID drives the rights subquery, and a missing value becomes "".
		String userGUID = sqlPra.get("userGUID") == null ? "" : sqlPra.get("userGUID").toString();
		Map result = new HashMap();
		List<Map> list = new ArrayList<Map>();
		StringBuffer sql = new StringBuffer();
		// The base from clause joins only the line with iRows=1, so its summary can be shown.
		// "where 0=0" lets every filter start with "and".
		sql.append(" from V_GL_Voucher vgva inner join GL_VoucherType gvt on vgva.cVouTypeGUID=gvt.cGUID inner join pl_user pus on vgva.cCreatorGUID=pus.cPKID left outer join gl_voucherline glvcl on vgva.cGUID=glvcl.cVouGUID and glvcl.iRows=1 where 0=0 ");
		//是否税审凭证查询bgn-
		if(sqlPra.get("ftc")!=null){
			if("true".equals(sqlPra.get("ftc"))){
				// With ftc "true", tax-marked vouchers and TX vouchers with iTaxSign 0 are kept.
				sql.append(" and (iTaxSign=1 or (iTaxSign=0 and vgva.cSysType='TX')) ");
			}
		}
		//end-
		String cSysType = sqlPra.get("ly") == null ? "" : sqlPra.get("ly").toString();
		if (cSysType.length() != 0) {
			sql.append("and vgva.cSysType='").append(escapeQuotes(cSysType)).append("'");
		}
		String cVouTypeGUID = sqlPra.get("pzlx") == null ? "" : sqlPra.get("pzlx").toString();
		if (cVouTypeGUID.length() != 0) {
			sql.append("and cVouTypeGUID='").append(escapeQuotes(cVouTypeGUID)).append("' ");
		}
		int year_q = Integer.parseInt(sqlPra.get("year_q").toString());
		int month_q = Integer.parseInt(sqlPra.get("month_q").toString());
		// Periods fold into year*12+month, so year Y and month 3 become Y*12+3. year_q, month_q,
		// year_z and month_z are all required.
		sql.append(" and iYear*12+iMonth>=").append(year_q*12+month_q);
		int year_z = Integer.parseInt(sqlPra.get("year_z").toString());
		int month_z = Integer.parseInt(sqlPra.get("month_z").toString());
		sql.append(" and iYear*12+iMonth<=").append(year_z*12+month_z);
		String cCreatorGUID = sqlPra.get("Creator") == null ? "" : sqlPra.get("Creator").toString();
		if (cCreatorGUID.length() != 0) {
			sql.append(" and cCreatorGUID='").append(escapeQuotes(cCreatorGUID)).append("'");
		}
		String cCashierGUID = sqlPra.get("Cashier") == null ? "" : sqlPra.get("Cashier").toString();
		if (cCashierGUID.length() != 0) {
			sql.append(" and cCashierGUID='").append(escapeQuotes(cCashierGUID)).append("'");
		}
		String cAuditorGUID = sqlPra.get("Auditor") == null ? "" : sqlPra.get("Auditor").toString();
		if (cAuditorGUID.length() != 0) {
			sql.append(" and cAuditorGUID='").append(escapeQuotes(cAuditorGUID)).append("'");
		}
		String pzh_q = sqlPra.get("pzh_q") == null ? "" : sqlPra.get("pzh_q").toString();
		if (pzh_q.length() != 0) {
			// The quoted bound is compared with the code's integer value. pzh_q "5" and pzh_z "12"
			// keep codes 5 through 12.
			sql.append(" and cast(vgva.cCode as integer)>='").append(escapeQuotes(pzh_q)).append("'");
		}
		String pzh_z = sqlPra.get("pzh_z") == null ? "" : sqlPra.get("pzh_z").toString();
		if (pzh_z.length() != 0) {
			sql.append(" and cast(vgva.cCode as integer)<='").append(escapeQuotes(pzh_z)).append("'");
		}
		String rq_q = sqlPra.get("rq_q") == null ? "" : sqlPra.get("rq_q").toString();
		if (rq_q.length() != 0) {
			sql.append(" and dVouDate>='").append(escapeQuotes(rq_q)).append("'");
		}
		String rq_z = sqlPra.get("rq_z") == null ? "" : sqlPra.get("rq_z").toString();
		if (rq_z.length() != 0) {
			sql.append(" and dVouDate<='").append(escapeQuotes(rq_z)).append("'");
		}
		String iAffix = sqlPra.get("iAffix") == null ? "" : sqlPra.get("iAffix").toString();
		if (iAffix.length() != 0) {
			sql.append(" and iAffix='").append(escapeQuotes(iAffix)).append("'");
		}
		String jzzt = sqlPra.get("jzzt") == null ? "" : sqlPra.get("jzzt").toString();
		if(jzzt.length()!=0){
			// jzzt "1" keeps unposted vouchers and "2" posted ones. shzt below does the same for
			// audit.
			if (jzzt.equals("1")) {sql.append(" and cPosterGUID is null");}
			if (jzzt.equals("2")) {sql.append(" and cPosterGUID is not null");}
		}
		String shzt = sqlPra.get("shzt") == null ? "" : sqlPra.get("shzt").toString();
		if(shzt.length()!=0){
			if (shzt.equals("1")) {sql.append(" and cAuditorGUID is null");}
			if (shzt.equals("2")) {sql.append(" and cAuditorGUID is not null");}
		}
		String pzzt = sqlPra.get("pzzt") == null ? "" : sqlPra.get("pzzt").toString();
		if(pzzt.length()!=0){
			// pzzt must parse as an integer.
			sql.append(" and vgva.iStatus=").append(Integer.parseInt(pzzt.trim())).append(" ");
		}
		
		//条件过滤 bgn-
		StringBuffer sub = new StringBuffer(" and vgva.cGUID in (select DISTINCT VL.cVouGUID from V_GL_VoucherLine VL where 0=0");
		
		//1.辅助核算
		String cCusCode = sqlPra.get("cCustCode") == null ? "" : sqlPra.get("cCustCode").toString();
		if(cCusCode.length()!=0){
			sub.append(" and cCustCode = '"+escapeQuotes(cCusCode)+"'");
		}
		
		String cSupCode = sqlPra.get("cSupCode") == null ? "" : sqlPra.get("cSupCode").toString();
		if(cSupCode.length()!=0){
			sub.append(" and cSupCode = '"+escapeQuotes(cSupCode)+"'");
		}
		
		String cDeptCode = sqlPra.get("cDeptCode") == null ? "" : sqlPra.get("cDeptCode").toString();
		if(cDeptCode.length()!=0){
			sub.append(" and cDeptCode = '"+escapeQuotes(cDeptCode)+"'");
		}
		
		String cEmpCode = sqlPra.get("cEmpCode") == null ? "" : sqlPra.get("cEmpCode").toString();
		if(cEmpCode.length()!=0){
			sub.append(" and cEmpCode = '"+escapeQuotes(cEmpCode)+"'");
		}
		
		String cMateCode = sqlPra.get("cMateCode") == null ? "" : sqlPra.get("cMateCode").toString();
		if(cMateCode.length()!=0){
			sub.append(" and cMateCode = '"+escapeQuotes(cMateCode)+"'");
		}
		
		String cStorCode = sqlPra.get("cStorCode") == null ? "" : sqlPra.get("cStorCode").toString();
		if(cStorCode.length()!=0){
			sub.append(" and cStorCode = '"+escapeQuotes(cStorCode)+"'");
		}
		
		//2:核算项目
		String cOBGUID ="";//核算项目对象guid
		String cmGUID = "";//核算项目具体值guid
		String cColumn = "";//核算项目具体值字段
		String cOB_value = ( sqlPra.get("zdyxmGUID") == null ? "" : sqlPra.get("zdyxmGUID").toString() );//核算对象
		String cM_value = ( sqlPra.get("xmGUID") == null ? "" : sqlPra.get("xmGUID").toString() );//核算具体项目
		if( cOB_value.length()>0){
			// The item type GUID picks one of the ten cAccItemGUID columns: 000000000000000005
			// maps to column 1, and each following value to the next, through ...14 for column 10.
			// Other values add no filter.
			if("000000000000000005".equals( cOB_value)){
				cColumn = "cAccItemGUID1";
			}else if("000000000000000006".equals( cOB_value)){
				cColumn = "cAccItemGUID2";
			}else if("000000000000000007".equals( cOB_value)){
				cColumn = "cAccItemGUID3";
			}else if("000000000000000008".equals( cOB_value)){
				cColumn = "cAccItemGUID4";
			}else if("000000000000000009".equals( cOB_value)){
				cColumn = "cAccItemGUID5";
			}else if("000000000000000010".equals( cOB_value)){
				cColumn = "cAccItemGUID6";
			}else if("000000000000000011".equals( cOB_value)){
				cColumn = "cAccItemGUID7";
			}else if("000000000000000012".equals( cOB_value)){
				cColumn = "cAccItemGUID8";
			}else if("000000000000000013".equals( cOB_value)){
				cColumn = "cAccItemGUID9";
			}else if("000000000000000014".equals( cOB_value)){
				cColumn = "cAccItemGUID10";
			}
		}if(cColumn.length()>0 && cM_value.length()>0 && !"all".equals(cM_value)){
			// xmGUID "all", the first entry getZdyAcctDetailLm returns, only requires the column
			// to be set.
			sub.append(" and "+cColumn+" = '"+escapeQuotes(cM_value)+"'");
		}else if(cColumn.length()>0 && cM_value.length()>0 && "all".equals(cM_value)){
			sub.append(" and "+cColumn+" is not null ");
		}
		//3.摘要
		String cSummary = (sqlPra.get("cSummary") == null ?"":sqlPra.get("cSummary").toString().trim());
		// The summary goes through Util.tranSqlData before it is placed in a LIKE.
		cSummary = Util.tranSqlData(cSummary);
		if(cSummary.length()!=0){
			sub.append(" and cSummary like '%").append(cSummary).append("%'");
		}
		
		//4.科目代码
		String cAcctCode = (sqlPra.get("cAcctCode") == null ? "" : sqlPra.get("cAcctCode").toString().trim());
		if(cAcctCode.length()!=0){
			// Account codes match as a prefix.
			sub.append(" and cAcctCode like '").append(escapeQuotes(cAcctCode)).append("%'");
		}
		
		//5.结算方式
		String jsfs = sqlPra.get("jsfs") == null ? "" : sqlPra.get("jsfs").toString();
		if(jsfs.length()!=0){
			sub.append(" and cSettleTypeGUID = '"+escapeQuotes(jsfs)+"'");
		}
		
		//6.结算号
		String jsh = (sqlPra.get("jsh") == null ? "" : sqlPra.get("jsh").toString().trim());
		jsh = Util.tranSqlData(jsh);
		if(jsh.length()!=0){
			sub.append(" and cSettleNo = '"+jsh+"'");
		}
		
		//7.金额
		String money_q = (sqlPra.get("je_q") == null ? "" : sqlPra.get("je_q").toString());
		String money_z = (sqlPra.get("je_z") == null ? "" : sqlPra.get("je_z").toString());
		// A line matches on a nonzero debit or credit within the bounds. With je_q 100 and je_z
		// 500, a debit of 300 matches and a credit of 50 does not.
		if(money_q.length() != 0 && money_z.length() != 0 ){
			Double je_q = Double.parseDouble(money_q);
			Double je_z = Double.parseDouble(money_z);
			sub.append(" and ((iDebitAMT!=0 and iDebitAMT>=").append(je_q).append(" and iDebitAMT<=").append(je_z).append(") or (iCreditAMT!=0 and iCreditAMT>=").append(je_q).append(" and iCreditAMT<=").append(je_z).append("))");
		}else if(money_q.length() != 0 && money_z.length() == 0){
			Double je_q = Double.parseDouble(money_q);
			sub.append(" and ((iDebitAMT!=0 and iDebitAMT>=").append(je_q).append(") or (iCreditAMT!=0 and iCreditAMT>=").append(je_q).append("))");
		}else if(money_q.length() == 0 && money_z.length() != 0){
			Double je_z = Double.parseDouble(money_z);
			sub.append(" and ((iDebitAMT!=0 and iDebitAMT<=").append(je_z).append(") or (iCreditAMT!=0 and iCreditAMT<=").append(je_z).append("))");
		}
		
		//8.是否显示停用科目
		String showDisableAcct = sqlPra.get("showDisableAcct") == null ? "" : sqlPra.get("showDisableAcct").toString();
		// showDisableAcct "0" leaves out lines whose account status is 2 and keeps lines with no
		// status.
		if(showDisableAcct.equals("0")){
			sub.append(" and (iCurStatus!=2 or iCurStatus is null)");
		}
		
		//9、币别
		String iNative = sqlPra.get("currency") == null ? "" : sqlPra.get("currency").toString();
		if(iNative.length()!=0){
			// currency must parse as an integer, and it is compared with the line's iNative.
			sub.append(" and VL.iNative=").append(Integer.parseInt(iNative.trim()));
		}	
		
		// Every line filter above shares one subquery, so a single line must meet all of them at
		// once.
		sub.append(")");
		//现金银行日记账查询 bgn-
		String cashBankAcctOnly = sqlPra.get("cashBankAcctOnly") == null ? "" : sqlPra.get("cashBankAcctOnly").toString();
		if(cashBankAcctOnly.length()!=0){
			if("1".equals(cashBankAcctOnly)){
				// cashBankAcctOnly "1" adds a separate subquery. The cash or bank line may
				// therefore differ from the line that meets the other filters.
				sub.append(" and vgva.cGUID in (select DISTINCT VL.cVouGUID from V_GL_VoucherLine VL where 0=0 and (VL.iCash=1 or VL.iBank=1))");
			}
		}
		//end
		sql.append(sub);
		//end
		String allPzGUIDSbyUserGUID = this.getAllPzGUIDSbyUserGUID(userGUID);
		// The line filters are now part of sql, and the rights SQL, computed just above, is reused
		// by every query below.
		if(paged==1){
			int current=Integer.parseInt(sqlPra.get("current").toString());//当前页
			int pagesize=Integer.parseInt(sqlPra.get("pagesize").toString());//每页多少条		
			// pagesize -1 returns every voucher and all their lines, with pagenum and current both
			// 0.
			if(pagesize==-1){//-1表示不分页
				String sqlTemp = "select vgva.* "+ sql.toString();
				// The data-right rewrite runs first, and the NOT IN of the rights subquery is
				// appended after it.
				sqlTemp = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sqlTemp);
				//避开那些没有操作权限的凭证
				sqlTemp = sqlTemp+" and vgva.cguid not in("+allPzGUIDSbyUserGUID+")";
				sqlTemp = sqlTemp +" order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc";
				list = this.getAccount().getListResult(sqlTemp, new Object[0]);
				result.put("list", list);
				//不分页默认取全部凭证分录信息
				sqlTemp = "select vgvla.*,cmm.cSpec,gl_account.iLevel from v_gl_voucherline vgvla left outer join cm_material cmm on vgvla.cMateGUID=cmm.cGUID left outer join gl_account on gl_account.cGUID=vgvla.cAcctGUID  where cvouguid in (select vgva.cguid "+ sql.toString()+")";
				sqlTemp = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sqlTemp);
				list = this.getAccount().getListResult(sqlTemp, new Object[0]);
				result.put("mxlist", list);
				result.put("pagenum", 0);
				result.put("current", 0);
			}else{
				//获取符合条件的总记录数
				String sqlTemp = "select count(*) as totalnum"+ sql.toString();
				sqlTemp = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sqlTemp);
				sqlTemp = sqlTemp+" and vgva.cguid not in("+allPzGUIDSbyUserGUID+")";
				Map map = this.getAccount().getOneRecorder(sqlTemp, new Object[0]);
				int totalnum = Integer.parseInt(map.get("totalnum").toString());
				// The page count is a ceiling division, so 25 vouchers at 10 per page give 3
				// pages.
				int intpagenum = totalnum%pagesize==0 ? (totalnum/pagesize) : (totalnum/pagesize+1);
				if(current==0){current=1;}
				// With no vouchers, intpagenum is 0, so current is set to 1 and then back to 0.
				// selrow and selrown both end at 0.
				if(current>intpagenum){current=intpagenum;}
				int selrow = pagesize*current;
				int selrown = pagesize;
				if(totalnum>0){
					if(selrow>totalnum){//如果查询记录数大于总记录数，则选取最后一页的记录
						if(totalnum==pagesize*(current-1)){
							current--;
							if(current<0){
								current=0;
							}
							selrow = pagesize*current;
						}else{
							// A partial last page takes only what remains. With 25 vouchers, page
							// size 10 and page 3, selrow is 30 and selrown is 25 - 20 = 5.
							selrown = totalnum-pagesize*(current-1);
						}									
					}								
				}else{
					selrown = 0;
				}
				// The inner TOP selrow takes vouchers in ascending order, and the outer TOP
				// selrown keeps the last of them by sorting descending.
				sqlTemp = "select top "+selrown+" * from v_gl_voucher vgv2 where vgv2.cguid in (select top "+selrow+" vgva.cguid "+ sql.toString();
				sqlTemp = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sqlTemp);
				sqlTemp = sqlTemp+" and vgva.cguid not in("+allPzGUIDSbyUserGUID+")";
				sqlTemp = sqlTemp +" order by vgva.iYear*12+vgva.iMonth asc,vgva.cVouTypeGUID asc,cast(vgva.cCode as integer) asc,vgva.dVouDate asc,vgva.cguid asc) ";
				sqlTemp = sqlTemp +"order by iYear*12+iMonth desc,cVouTypeGUID desc,cast(vgv2.cCode as integer) desc,vgv2.dVouDate desc,vgv2.cguid desc";
				list = this.getAccount().getListResult(sqlTemp, new Object[0]);
				// Reversing the list restores ascending order for display.
				Collections.reverse(list);
				//根据凭证信息查询分录信息
				sqlTemp = "select vgvl.*,cmm.cSpec,gl_account.iLevel from v_gl_voucherline vgvl left outer join cm_material cmm on vgvl.cMateGUID=cmm.cGUID left outer join gl_account on gl_account.cGUID=vgvl.cAcctGUID where vgvl.cvouguid in (select top "+selrown+" vgv2.cguid from v_gl_voucher vgv2 where vgv2.cguid in (select top "+selrow+" vgva.cguid "+ sql.toString();
				// The line query built just above repeats the same nested TOP queries, so its
				// lines belong to exactly the vouchers on the page, ordered by iRows.
				sqlTemp = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sqlTemp);
				sqlTemp = sqlTemp+" and vgva.cguid not in("+allPzGUIDSbyUserGUID+")";
				sqlTemp = sqlTemp+" order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc,dVouDate asc,vgva.cguid asc) ";
				sqlTemp = sqlTemp+" order by iYear*12+iMonth desc,cVouTypeGUID desc,cast(cCode as integer) desc,dVouDate desc,cguid desc) order by iRows";
				List<Map> mxlist = this.getAccount().getListResult(sqlTemp, new Object[0]);
				result.put("mxlist", mxlist);
				result.put("list",list);
				result.put("pagenum", intpagenum);
				result.put("current", current);
			}		
			//获取所有数据ID
			String sqlTemp = "select vgva.cGUID"+ sql.toString();
			sqlTemp = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sqlTemp);
			sqlTemp = sqlTemp+" and vgva.cguid not in("+allPzGUIDSbyUserGUID+")";
			sqlTemp = sqlTemp +" order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc";
			// browseArr holds every matching GUID in display order, for stepping to the previous
			// or next voucher.
			List<Map> guidlist = this.getAccount().getListResult(sqlTemp, new Object[0]);
			String[] browsePzGUIDArr = new String[guidlist.size()];
			for(int i=0;i<guidlist.size();i++){
				browsePzGUIDArr[i] = guidlist.get(i).get("cGUID").toString();
			}
			result.put("browseArr", browsePzGUIDArr);
		}else{
			// Without paging, the list carries the first line's summary columns from the base
			// join.
			String sqlTemp = "select vgva.*,glvcl.cSummDispName,glvcl.cSummary "+ sql.toString();
			sqlTemp = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sqlTemp);
			sqlTemp = sqlTemp+" and vgva.cguid not in("+allPzGUIDSbyUserGUID+")";
			sqlTemp = sqlTemp +" order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc";
			list = this.getAccount().getListResult(sqlTemp, new Object[0]);
			result.put("list", list);
		}
		// "SQL" is the from fragment without data rights or exclusion, the form that getVouBySQL
		// and getVouLineBySQL accept.
		result.put("SQL", sql.toString());
		return result;
	}

	/**
	 * Doubles single quotes for a SQL literal, so O'Neil becomes O''Neil. A null value throws.
	 */
	private static String escapeQuotes(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Uses the same paging shape as getVoucherList for an explicit GUID list, with no data-right
	 * rewrite and no rights exclusion.
	 */
	public Map getVoucherListByCoQqury(Map m, int cur) {

		String cGUIDArrS = "";
		if (m.get("pzCGUIDArrS") != null) {
			cGUIDArrS = m.get("pzCGUIDArrS").toString().trim();
		}

		Map res = new HashMap();
		List list = new ArrayList();
		int totalNum = 0;
		StringBuffer sql = new StringBuffer();

		// "where 0=0" lets every later filter be appended with " and". Only the voucher line with
		// iRows=1 is joined. The string starts at " from" so each query below, and the caller
		// through "SQL", can put its own select list in front.
		sql.append(
				" from V_GL_Voucher vgva inner join pl_user pus on vgva.cCreatorGUID=pus.cPKID left outer join gl_voucherline glvcl on vgva.cGUID=glvcl.cVouGUID and glvcl.iRows=1 where 0=0 ");

		// An empty pzCGUIDArrS adds no GUID filter, so every voucher matches.
		if (cGUIDArrS.length() > 0) {
			sql.append(" and vgva.cGUID in (" + quoteGuidList(cGUIDArrS) + ")");
		}
		if (cur == 1) {
			int curPage = Integer.parseInt(m.get("current").toString());
			int pagesize = Integer.parseInt(m.get("pagesize").toString());
			int firstRowIndex = 0;

			// A pagesize of -1 means no paging. Every matching voucher and its lines are returned,
			// with pagenum 0 and current 1.
			if (pagesize == -1) {
				String getList = "select vgva.* " + sql.toString();
				getList = getList
						+ " order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc";
				list = this.getAccount().getListResult(getList);
				getList = "select * from v_gl_voucherline vgvla where cvouguid in (select vgva.cguid "
						+ sql.toString() + ")";
				List mxList = this.getAccount().getListResult(getList);
				res.put("list", list);
				res.put("mxlist", mxList);
				res.put("pagenum", 0);
				res.put("current", 1);

			} else { // 分页
				String getTotalNum = "select count(*) as totalnum" + sql.toString();
				totalNum = Integer.parseInt(getAccount()
						.getOneRecorder(getTotalNum).get("totalnum").toString());
				// This is a ceiling division: 25 rows at 10 per page gives 3 pages, and 20 rows
				// gives 2.
				int pageNum = totalNum % pagesize == 0 ? (totalNum / pagesize)
						: (totalNum / pagesize + 1);

				if (curPage > pageNum)
					curPage = pageNum;
				// With no rows, pageNum is 0, so the page is forced to 1. toolMaxRow then becomes
				// 0 and TOP 0 returns nothing.
				if (curPage == 0)
					curPage = 1;
				firstRowIndex = pagesize * curPage;
				int toolMaxRow = pagesize;
				if (totalNum > 0) {
					if (firstRowIndex > totalNum) {
						if (totalNum == pagesize * (curPage - 1)) {
							curPage -= 1;
							if (curPage <= 0)
								curPage = 1;
							firstRowIndex = pagesize * curPage;
						} else {
							// A partial last page is shortened to the rows that remain. With 25
							// rows and pagesize 10, page 3 has 25 - 20 = 5 rows.
							toolMaxRow = (totalNum - pagesize * (curPage - 1));
						}
					}
				} else {
					toolMaxRow = 0;
				}

				// Paging picks the rows by nesting two TOP queries. The inner query takes the
				// first pagesize*curPage vouchers in ascending order, and the outer query takes
				// the last toolMaxRow of those by sorting descending. For example, with pagesize
				// 10, 25 vouchers and page 3, the inner query returns 25 rows and the outer query
				// returns rows 25 down to 21.
				String getList = "select top " + toolMaxRow
						+ " * from v_gl_voucher vgv2 where vgv2.cguid in "
						+ "(select top " + firstRowIndex + " vgva.cguid "
						+ sql.toString()
						+ " order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc,dVouDate asc,vgva.cguid desc) ";
				getList = getList + "order by iYear*12+iMonth desc,cVouTypeGUID desc,cast(vgv2.cCode as integer) desc,dVouDate desc,vgv2.cguid desc";
				List mxList = this.getAccount().getListResult(getList);
				// The outer query returned the page in descending order, so reversing it restores
				// the ascending order used for display.
				Collections.reverse(mxList);
				// Detail lines for the same page repeat the same two TOP subqueries, so they cover
				// exactly the vouchers in "list". They are ordered by iRows.
				getList = "select * from v_gl_voucherline vgvl where vgvl.cvouguid in "
						+ "(select top " + toolMaxRow
						+ " vgv2.cguid from v_gl_voucher vgv2 where vgv2.cguid in "
						+ "(select top " + firstRowIndex + " vgva.cguid "
						+ sql.toString()
						+ " order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc,dVouDate asc,vgva.cguid desc) ";
				getList = getList
						+ " order by iYear*12+iMonth desc,cVouTypeGUID desc,cast(vgv2.cCode as integer) desc,dVouDate desc,cguid desc) order by iRows";
				List mmxList = this.getAccount().getListResult(getList);
				res.put("mxlist", mmxList);
				res.put("list", mxList);
				res.put("pagenum", pageNum);
				res.put("current", curPage);

			}

			// 全部凭证GUID的浏览顺序，用于上一张、下一张
			String cgbrSql = "select vgva.cGUID" + sql.toString()
					+ " order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc";
			// browseArr lists every matching GUID in display order.
			List getBroseAll = this.getAccount().getListResult(cgbrSql);
			String[] zz = new String[getBroseAll.size()];
			for (int i = 0; i < getBroseAll.size(); i++) {
				Map item = (Map) getBroseAll.get(i);
				zz[i] = item.get("cGUID").toString();
			}
			res.put("browseArr", zz);

		}
		res.put("SQL", sql.toString());

		return res;
	}

	/**
	 * Turns a comma-separated GUID list into quoted SQL literals. One pair of surrounding quotes
	 * is removed and inner quotes are doubled. For example, "'a', b" becomes 'a','b' and x'y
	 * becomes 'x''y'. An empty item between commas becomes ''.
	 */
	private static String quoteGuidList(String guids) {
		StringBuilder b = new StringBuilder();
		for (String item : guids.split(",")) {
			String v = item.trim();
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
				v = v.substring(1, v.length() - 1);
			}
			if (b.length() > 0) {
				b.append(",");
			}
			b.append("'").append(v.replace("'", "''")).append("'");
		}
		return b.toString();
	}

	/**
	 * 获取凭证打印的主体数据
	 * 
	 * @param m
	 */
	public List getPzPrintList(Map m) {
		// Read from PT_csgl. A null value is treated like an empty one.
		String canPrintDisabled = this.getCS("GL_CanPrintDisabledVou");  // 是否可以打印作废凭证

		StringBuffer sql = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		sql.append(
				"select gl_voucher.cGUID from gl_voucher inner join GL_VoucherType gvt"
						+ " on gl_voucher.cVouTypeGUID=gvt.cGUID "
						+ " inner join pl_user on gl_voucher.cCreatorGUID=pl_user.cPKID where 1=1 ");

		// An empty or missing setting allows only status 1. "y" also allows status 2, and "n"
		// allows only status 1. Any other value adds no status filter.
		if (canPrintDisabled == null || "".equals(canPrintDisabled)) {
			sql.append(" and gl_voucher.iStatus=1 ");
		} else {
			if ("y".equalsIgnoreCase(canPrintDisabled)) { // 可以打印作废凭证
				sql.append(" and (gl_voucher.iStatus=1 or gl_voucher.iStatus=2) ");
			} else if ("n".equalsIgnoreCase(canPrintDisabled)) { // 不能打印作废凭证
				sql.append(" and gl_voucher.iStatus=1 ");
			}
		}

		if (m.get("pzlx") != null && !m.get("pzlx").equals("")) {
			sql.append(" and cVouTypeGUID=?");
			params.add(m.get("pzlx").toString());
		}
		// pzhfw is a comma-separated list of codes or "from-to" ranges. For example, "1-5,8"
		// matches numeric codes 1 through 5 or code 8.
		if (m.get("pzhfw") != null && !m.get("pzhfw").equals("")) {
			sql.append(" and (");
			String[] ss = m.get("pzhfw").toString().split(",");
			for (int i = 0; i < ss.length; i++) {
				sql.append(i == 0 ? "" : " or ");
				if (ss[i].indexOf("-") >= 0) {
					// A range item splits on "-", so "1-5" binds 1 and 5. A plain item is compared
					// with cCode as text.
					String[] range = ss[i].split("-");
					sql.append("(cast(gl_voucher.cCode as integer)>=?").append(
							" and cast(gl_voucher.cCode as integer)<=?").append(")");
					params.add(range[0]);
					params.add(range[1]);
				} else {
					sql.append("gl_voucher.cCode=?");
					params.add(ss[i]);
				}
			}
			sql.append(")");
		}

		// 制单期间区间
		if (m.get("year_q") != null && !m.get("year_q").equals("")) {
			// The month is read only when the matching year is given. Both are folded into
			// iYear*12+iMonth to compare against the period.
			if (!m.get("month_q").equals("")) {
				int year = Integer.parseInt(m.get("year_q").toString());
				int month = Integer.parseInt(m.get("month_q").toString());
				sql.append(" and iYear*12+iMonth>=").append((year * 12 + month));
			}
		}
		if (m.get("year_z") != null && !m.get("year_z").equals("")) {
			if (!m.get("month_z").equals("")) {
				int year = Integer.parseInt(m.get("year_z").toString());
				int month = Integer.parseInt(m.get("month_z").toString());
				sql.append(" and iYear*12+iMonth<=").append((year * 12 + month));
			}
		}

		// 记账状态和制单人
		if (m.get("postStatus") != null && !m.get("postStatus").equals("")) {
			String postStatus = m.get("postStatus").toString();
			if (postStatus.equals("1"))
				sql.append(" and cPosterGUID is not null");
			else if (postStatus.equals("2"))
				sql.append(" and cPosterGUID is null");
		}
		if (m.get("Creator") != null && !m.get("Creator").equals("")) {
			sql.append(" and cCreatorGUID=?");
			params.add(m.get("Creator").toString());
		}

		// A missing templateType becomes "", which matches neither template branch. fanwei, read
		// next, must be present and numeric.
		String templateType = m.get("templateType") == null ? ""
				: m.get("templateType").toString();

		// 打印范围判断
		int fanwei = Integer.parseInt(m.get("fanwei").toString());
		// Template filtering applies only when fanwei is 0. "pz_je" keeps vouchers with no foreign
		// currency and no quantity lines, and "pz_slwb" keeps those with either.
		if (fanwei == 0) {
			if (templateType.equals("pz_je")) { // 金额凭证：无外币、无数量
				sql.append(
						" and iForeignCur=0 and gl_voucher.cGUID not in (select Distinct cVouGUID from gl_voucherline where cUOMGUID!='')");
			} else if (templateType.equals("pz_slwb")) {// 数量外币凭证：有外币或有数量
				sql.append(
						" and (iForeignCur=1 or gl_voucher.cGUID in (select Distinct cVouGUID from gl_voucherline where cUOMGUID!=''))");
			}
		}

		sql.append(
				" order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(gl_voucher.cCode as integer) asc");
		// The finished query, including its order by, goes through the data-right wrapper before
		// it runs.
		sql = new StringBuffer(RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql.toString()));

		// Returns GUIDs only, in period, type and numeric code order.
		List list = this.getAccount().getListResult(sql.toString(), params.toArray());

		return list;
	}

	/**
	 * 
	 * void 方法出错时候事务回滚需要事务接口
	 * 
	 * @param messageForm
	 * @param context
	 */
	public void doSubmitInTransaction(AbstractForm messageForm,
			DataMsgBus context) {
		// Branches on the action name set by the public wrappers. An action name not listed here
		// does nothing.
		if (context.isAction("saveVoucher")) {
			saveVoucher((Map) context.getValue("vouM"));
		} else if (context.isAction("saveVoucherList")) {
			List list = (List) context.getValue("vouList");
			// Vouchers are saved in list order, and an exception stops the rest.
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				Map item = (Map) iter.next();
				this.saveVoucher(item);
			}
		} else if (context.isAction("saveTempVoucherList")) {
			List list = (List) context.getValue("vouList");
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				Map item = (Map) iter.next();
				this.saveTempVoucher(item);
			}

		} else if (context.isAction("saveVouAffixs")) {// 保存凭证的附件
			this.batchSaveVouAffix((Map) context.getValue("vouAffixLM"),
					(String) context.getValue("cAcctId"));
		} else if (context.isAction("deleteVoucher")) {
			deleteVoucher(context);
		} else if (context.isAction("cashier")) {
			// Passes the bus to cashierVoucher, which reads userId, cGUID and voucherLine from it.
			cashierVoucher(context);
		} else if (context.isAction("uncashier")) {
			String cGUID = context.getValue("cGUID").toString();
			// Header and lines get the same nanoTime stamp, so they can be matched as one change.
			String cTimeStamp = String.valueOf(System.nanoTime());
			String update = "update gl_voucher set cCashierGUID=null,cTimeStamp='"
					+ cTimeStamp + "' where cGUID=?";
			this.getAccount().update(update, new Object[] { cGUID });
			update = "update gl_voucherline set cTimeStamp='"
					+ cTimeStamp + "' where cvouGUID=?";
			this.getAccount().update(update, new Object[] { cGUID });
			// 出纳记账方式不是"full"时，取消出纳签字要删除相关的银行、现金日记账
			if (!"full".equals(Prefer.get("U3_CA_TallyType"))) {
				// Here the tally type comes from Prefer, while cashierVoucher reads it through
				// getCS.
				unDjrjz(cGUID);
			}
		} else if (context.isAction("poster")) {
			List voucherList = new ArrayList();
			voucherList.add(context.getValue("cGUID").toString());
			String posterGUID = context.getValue("userId").toString();

			// Book entries are written first, and the check and expense steps then run on the same
			// GUID list. batchPost passes no poster GUID.
			new GlVoucherWriteAccountList().addGlAccountAndAssitBook(
					voucherList, posterGUID);
			// After the book entries, the check and then the expense steps run on the same
			// single-voucher list.
			GlVoucherWriteUtils.exeCheck(voucherList);
			GlVoucherWriteUtils.exeExpned(voucherList);
		} else if (context.isAction("unpost")) {
			List voucherList = new ArrayList();
			voucherList.add(context.getValue("cGUID").toString());
			// Reversal subtracts from the books first and then runs the expense cancel step.
			new GlVoucherCancelWriteAccountList()
					.minusGlAccountAndAssitBook(voucherList);
			GlVoucherWriteUtils.exeExpnedCancel(voucherList);
		} else if (context.isAction("batchPost")) {
			List voucherList = (List) context.getValue("cGUIDList");
			new GlVoucherWriteAccountList().addGlAccountAndAssitBook(
					voucherList, null);
			GlVoucherWriteUtils.exeCheck(voucherList);
			GlVoucherWriteUtils.exeExpned(voucherList);
		} else if (context.isAction("batchUnPost")) {
			List voucherList = (List) context.getValue("cGUIDList");
			new GlVoucherCancelWriteAccountList()
					.minusGlAccountAndAssitBook(voucherList);
			GlVoucherWriteUtils.exeExpnedCancel(voucherList);
		} else if (context.isAction("zuofei")) {
			String cGUID = context.getValue("cGUID").toString();
			// flag is written as the status of the voucher, its lines and its cash-flow lines,
			// with one shared stamp.
			String flag = context.getValue("flag").toString();
			String cTimeStamp = String.valueOf(System.nanoTime());
			String voudateSql = "update gl_voucher set istatus=?"
					+ ",cTimeStamp='" + cTimeStamp + "' where cGUID=?";
			// flag is bound as the status value for all three tables.
			this.getAccount().update(voudateSql, new Object[] { flag, cGUID });
			voudateSql = "update gl_voucherline set istatus=?"
					+ ",cTimeStamp='" + cTimeStamp + "' where cvouGUID=?";
			this.getAccount().update(voudateSql, new Object[] { flag, cGUID });
			voudateSql = "update gl_voucherlinecashflow set istatus=?"
					+ ",cTimeStamp='" + cTimeStamp + "' where cvouGUID=?";
			this.getAccount().update(voudateSql, new Object[] { flag, cGUID });
		} else if (context.isAction("unaudit")) {  // 取消审核凭证
			String cGUID = context.getValue("cGUID").toString();
			String cTimeStamp = String.valueOf(System.nanoTime());
			String update = "update gl_voucher set cAuditorGUID=null,dAuditDate=null,"
					+ "cAuditMemo=null,iAuditStatus=0,cTimeStamp='"
					+ cTimeStamp + "' where cGUID=?";
			// Clears auditor, date and memo and resets iAuditStatus to 0. The lines take the same
			// stamp.
			this.getAccount().update(update, new Object[] { cGUID });
			update = "update gl_voucherline set cTimeStamp='"
					+ cTimeStamp + "' where cVouGUID=?";
			this.getAccount().update(update, new Object[] { cGUID });
		} else if (context.isAction("unauditall")) { // 全部取消审核凭证
			String year = context.getValue("iYear").toString();
			String month = context.getValue("iMonth").toString();
			String ly = context.getValue("ly").toString();
			String cTimeStamp = String.valueOf(System.nanoTime());
			// The vouchers the current user may not see in this period are collected so the
			// updates can leave them out.
			String allPrivPzGUIDS = this.getAllPzGUIDSbyUserGUID(SecurityService
					.getUserId(), year, month);
			// getAllPzGUIDSWithNoR runs the rights SQL and returns the GUIDs as strings.
			List unAuditList = this.getAllPzGUIDSWithNoR(allPrivPzGUIDS);
			// Both updates below reuse these parameters. Each adds "cSysType=?" under the same
			// condition, so the placeholders stay as year, month and optionally ly.
			List<Object> params = new ArrayList<Object>();
			params.add(year);
			params.add(month);
			// Only vouchers that are valid (iStatus=1), unposted and audited in the period are
			// cleared. Vouchers with any line that has check amounts or an import into the cashier
			// module are excluded.
			String update = "update gl_voucher set cAuditorGUID=null,dAuditDate=null,cAuditMemo=null,iAuditStatus=0,cTimeStamp='"
					+ cTimeStamp
					+ "' where cGUID in(select cguid from gl_voucher where iStatus=1 and cPosterGUID is null and cAuditorGUID is not null"
					+ " and iYear=?"
					+ " and iMonth=?"
					+ " and "
					+ "cguid not in ( select DISTINCT(cvouguid) from gl_voucherline where icheckamt!=0 or icheckamt_f!=0 or icaimport=1 )";
			if (!"".equals(ly)) {
				update = update + " and cSysType=?";
				params.add(ly);
			}
			update = update
					+ ")";

			String inSqlStr = "";
			// The GUIDs are joined as they are, so each must already be a quoted SQL literal.
			if (unAuditList != null && unAuditList.size() > 0) {
				String tmpStr = "(";
				for (Iterator iter = unAuditList.iterator(); iter.hasNext();) {
					String oneStr = (String) iter.next();
					tmpStr += oneStr + ",";
				}
				// Removes the trailing comma before the closing bracket.
				tmpStr = tmpStr.substring(0, tmpStr.length() - 1);
				inSqlStr = tmpStr + ")";
			}

			if (!"".equals(inSqlStr)) {
				// The exclusion follows the subquery's bracket, so it limits the outer update.
				update = update + " and cguid not in" + inSqlStr;
			}
			this.getAccount().update(update, params.toArray());

			// Lines are restamped with the same filter, so they match the headers just cleared.
			update = "update gl_voucherline set cTimeStamp="
					+ "'" + cTimeStamp + "' where cVouGUID  in(select cguid from gl_voucher where iStatus=1 and cPosterGUID is null "
					+ "and cAuditorGUID is not null"
					+ " and iYear=?"
					+ " and iMonth=?"
					+ " and "
					+ "cguid not in ( select DISTINCT(cvouguid) from gl_voucherline where icheckamt!=0 or icheckamt_f!=0 or icaimport=1 )";
			if (!"".equals(ly)) {
				update = update + " and cSysType=?";
			}
			update = update + ")";
			if (!"".equals(inSqlStr)) {
				update = update + " and cvouguid not in" + inSqlStr;
			}
			// One parameter list serves both updates.
			this.getAccount().update(update, params.toArray());

		} else if (context.isAction("audit")) {
			auditVoucher(context);
		} else if (context.isAction("saveTpl")) {
			saveVoucherTpl(context);
		} else if (context.isAction("deleteTpl")) {
			String gguid = context.getValue("cGUID").toString();

			// The header is deleted first, then its lines.
			String deleteFGLtpl = "delete gl_vouchertpl where cGUID=?";
			String deleteFGLtplline = "delete gl_vouchertplline where cFVoucherTplGUID=?";
			this.getAccount().update(deleteFGLtpl, new Object[] { gguid });
			this.getAccount().update(deleteFGLtplline, new Object[] { gguid });
		} else if (context.isAction("savePrintGather")) {
			List<Map> list = (List<Map>) context.getValue("gridData");
			// Every account's print group is cleared first, so accounts missing from the grid end
			// up with none.
			String updateAcct = "update gl_account set cPrintGatherGUID=null";
			this.getAccount().update(updateAcct);
			// Each grid row needs gatherGUID and cGUID.
			for (Map item : list) {
				String updateSql = "update gl_account set cPrintGatherGUID=? where cGUID=?";
				this.getAccount().update(updateSql, new Object[] {
						item.get("gatherGUID").toString(),
						item.get("cGUID").toString() });
			}
		}
	}

	public Map checkCheque(String cChequeNo) {
		String sql = "select * from CA_ChequeMgt where cChequeNo=?";
		Object[] obj = new Object[1];
		obj[0] = cChequeNo;
		Map res = this.getAccount().getOneRecorder(sql, obj);
		return res;
	}

	public Map getCorpStatement(String cVoucherGUID) {
		String sql = "select * from CA_CorpStatement where cVoucherGUID =?";
		Map cs = this.getAccount().getOneRecorder(sql, new Object[] { cVoucherGUID });

		return cs;
	}

	public List<Map> getVouCaImport(String cVoucherGUID) {
		// Returns the voucher's lines with iCAImport=1. cashierVoucher and djrjz test whether this
		// list is empty.
		String sql = "select cGUID from gl_voucherline where iCAImport=1 and cVouGUID=?";

		List<Map> list = this.getAccount().getListResult(sql, new Object[] { cVoucherGUID });
		return list;
	}

	/**
	 * 登入日记账
	 * 
	 * @param cAcct
	 *            账套号
	 * @param cVoucherGUID
	 *            凭证的GUID
	 * @param cVoucher
	 *            凭证的主表
	 * @param delList
	 *            不为空时直接删除该凭证已登入的日记账
	 * @param iType
	 */
	public void djrjz(String cAcct, String cVoucherGUID, Map cVoucher,
			List<Map> delList, int iType) {
		// 1、删除
		if (cVoucherGUID == null) {
			// A null GUID becomes "" so the queries still get a bound value.
			cVoucherGUID = "";
		}
		// A non-null delList always removes this voucher's journal entries with data source 4.
		// Otherwise they are removed only if some line is marked as imported.
		if (delList != null) {
			String delCorpSql = "delete from ca_corpstatement where "
					+ " iDataSource=4 and cVoucherGUID=?";
			String delCashSql = "delete from ca_cashstatement where "
					+ " iDataSource=4 and cVoucherGUID=?";

			this.getAccount().update(delCorpSql, new Object[] { cVoucherGUID });
			this.getAccount().update(delCashSql, new Object[] { cVoucherGUID });
		} else {
			List<Map> vouList = this.getVouCaImport(cVoucherGUID);
			if (vouList != null && vouList.size() > 0) {
				// 有已导入出纳的分录
				String delCorpSql = "delete from ca_corpstatement where "
						+ " iDataSource=4 and cVoucherGUID=?";
				String delCashSql = "delete from ca_cashstatement where "
						+ " iDataSource=4 and cVoucherGUID=?";

				this.getAccount().update(delCorpSql, new Object[] { cVoucherGUID });
				this.getAccount().update(delCashSql, new Object[] { cVoucherGUID });
			}

		}

		// 2、导入
		List<Map> voucherLine = (List<Map>) cVoucher.get("voucherLine");
		// cVoucher must hold voucherLine. Both settings must have values, since equals is called
		// on them.
		String corpBook = Prefer.get("U3_CA_BankVoucherTally");
		String cashBook = Prefer.get("U3_CA_CashVoucherTally");

		List cAcctGUIDList = new ArrayList();

		for (Map line : voucherLine) {
			// Each line needs iBank and iCash as integers.
			int iBank = Integer.parseInt(line.get("iBank").toString());
			int iCash = Integer.parseInt(line.get("iCash").toString());
			if (iBank == 1 || iCash == 1) {
				String sql1 = "select * from CA_InitBankBookPara where dStartDate<=? "
						+ "and cAccountGUID=?";
				// Bank or cash lines are skipped when their account's book starts after the
				// voucher date. The first 10 characters of dVouDate are the date part.
				Map rs = this.getAccount().getOneRecorder(sql1, new Object[] {
						cVoucher.get("dVouDate").toString().substring(0, 10),
						line.get("cAcctGUID").toString() });
				if (rs == null) {
					continue;
				}
			}

			Object acctGUID = line.get("cAcctGUID");

			// 银行科目
			if (iBank == 1 && corpBook.equals("y")) {
				// A line that is both bank and cash is added once, because continue ends its
				// checks. Lines that are neither are skipped.
				cAcctGUIDList.add(acctGUID);
				continue;
			}
			// 现金科目
			if (iCash == 1 && cashBook.equals("y")) {
				cAcctGUIDList.add(acctGUID);
				continue;
			}

		}
		Map fgl = new HashMap();
		// The importer gets a map from the voucher GUID to its collected accounts. The list may be
		// empty.
		fgl.put(cVoucherGUID, cAcctGUIDList);

		// The importer builds statement rows from the voucher-to-accounts map, and they are saved
		// under "GL".
		List getList = CommonVoucherImporter.getInstance()
				.getStatementList(fgl);
		getList = convert(getList);
		CommonVoucherImporter.getInstance().saveStatment(getList, "GL");

	}

	private List<Map<String, Object>> convert(List<Map> list) {
		List converList = new ArrayList();

		for (Map m : list) {
			Map conVerM = new HashMap<String, Object>();
			converList.add(m);
		}

		return converList;
	}

	/**
	 * 取消日记账记录
	 * 
	 * @param cVoucherGUID
	 */
	public void unDjrjz(String cVoucherGUID) {
		// 1、删除
		if (cVoucherGUID == null) {
			cVoucherGUID = "";
		}
		
		// 单据是否登入流水帐本
		String unDelCashSql = "select * from ca_cashstatement where "
				+ " iDataSource=4 and cVoucherGUID=?";
		String unDelCorpSql = "select * from ca_corpstatement where "
				+ " iDataSource=4 and cVoucherGUID=?";

		// Both lists are read before the deletes, so the flag reset below knows whether anything
		// had been entered.
		List cashList = this.getAccount().getListResult(unDelCashSql, new Object[] { cVoucherGUID });
		List corpList = this.getAccount().getListResult(unDelCorpSql, new Object[] { cVoucherGUID });

		String delCorpSql = "delete from ca_corpstatement where "
				+ " iDataSource=4 and cVoucherGUID=?";
		String delCashSql = "delete from ca_cashstatement where "
				+ " iDataSource=4 and cVoucherGUID=?";

		this.getAccount().update(delCashSql, new Object[] { cVoucherGUID });
		this.getAccount().update(delCorpSql, new Object[] { cVoucherGUID });

		if ((cashList != null && cashList.size() > 0)
				|| (corpList != null && corpList.size() > 0)) {
			// Lines go back to iCAImport=0 only when some entry existed.
			String updateSql = "update gl_voucherline set iCAImport=0 where cVouGUID=?";
			this.getAccount().update(updateSql, new Object[] { cVoucherGUID });
		}
	}

	/**
	 * 查询该凭证已对账或已勾对的单位日记账
	 */
	public List getCorpStatementDZ(String cVoucherGUID) {
		// Returns the voucher's bank statement rows that are contrasted or checked.
		String sql = "select * from ca_corpstatement where cVoucherGUID=?"
				+ " and (iBankContrast=1 or iCheckFlag=1)";
		return this.getAccount().getListResult(sql, new Object[] { cVoucherGUID });
	}

	public List doTest(Map m) {
		StringBuffer sql = new StringBuffer();

		sql.append("select * from gl_voucher where cGUID in(");
		for (int j = 0; j < 29995; j++) {
			sql.append(j == 0 ? "'" : ",'").append("000000000000000000")
					.append("'");
		}

		sql.append(")");
		List cList = this.getAccount().getListResult(sql.toString());
		return cList;
	}

	public void modifyAcctDispNameInVL(String acctguid, String oldName,
			String newName) {
		StringBuffer sql = new StringBuffer();
		// REPLACE changes every occurrence inside the display name. "1001 Cash" with old "Cash"
		// and new "Bank" becomes "1001 Bank".
		sql.append("update GL_VoucherLine set cAcctDispName=REPLACE(cAcctDispName,?,?) where cAcctGUID=?");
		this.getAccount().update(sql.toString(),
				new Object[] { oldName, newName, acctguid });
	}

	/**
	 * 执行传入的更新语句，更新凭证行的科目显示名称
	 * @param sql 直接更新语句
	 */
	public void modifyAcctDispNameInVLByAcctItem(String sql) {
		// The statement runs as given, with no parameters.
		this.getAccount().update(sql, new Object[0]);
	}

	public String getTplDefaultGUID(String nodeGUID) {
		// Returns the default template GUID configured for a template type node, or null.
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
		// Table names go into the SQL, so the same query can read the main or the temp voucher
		// tables. The two are tied only through the two bound GUIDs.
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
		// Lists item types whose version contains the given text.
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

		// The first entry, cGUID "all", is the choice getVoucherList treats as any set value in
		// the column.
		Map defaultValue = new HashMap();
		defaultValue.put("cGUID", "all");
		defaultValue.put("cName", "--全部--");
		returnLm.add(defaultValue);
		List<Object> objs = new ArrayList<Object>();
		// Each leaf is named with its parent's name as a prefix, so leaf B under A is "A-B".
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
		// Selects every unposted voucher with iStatus 1 in the period. The query has no auditor
		// condition, and cPeriod is not used.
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
		// Does the same, limited to one cSysType.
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
		// Returns vouchers in the period whose cashier is set and not empty.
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
		// Lists the leaf children of one account; getAllSubNoLeafAcctsLM below lists the non-leaf
		// ones.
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

		// "-1" for year and month means no period filter.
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
		// Builds, as SQL text, a query listing the vouchers the user may not see, and callers
		// place it inside NOT IN. The result always has a select list, so the NOT IN stays well
		// formed.
		String sql = "";

		boolean hasAsist = false;
		// hasAsist becomes true when the user has any ASJQX entry on the listed items, the account
		// entry included.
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
		// cDataValues goes into the brackets unchanged, so it must already be a quoted list. An
		// empty value gives "()".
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
			// With account rights, a voucher is listed when any line uses an account outside the
			// list. When item rights exist, it is also listed when a line on an allowed account
			// has an item value outside that item's list.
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
                    // A stored list "a,b" becomes 'a','b'.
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

			// The period filter is added only when year and month both differ from "-1", and both
			// must parse as integers.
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
							// Rights on cAcctIItemNGuid map to the view column cAccItemGuidN, so
							// "cAcctIItem3Guid" becomes "cAccItemGuid3".
							curItem = "cAccItemGuid"
									+ curItem.substring(10, curItem.length() - 4);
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
				// With neither account nor item rights, this query returns no rows, so nothing is
				// excluded.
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
		// Runs the SQL from getAllPzGUIDSbyUserGUID and keeps the non-blank cguid values as
		// strings.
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
		// Returns the first row of Co_versionInfo. getKmById reads cDataVersion from it.
		result = getAccount().getOneRecorder("select top 1 * from Co_versionInfo", new Object[0]);
		return result;
	}

	public Map getProductVerInfo(Map contextInfo) {
		Map result = new HashMap();

		// A map without accountID falls back to getAccount(). Otherwise that account is opened
		// through getAccount(Map).
		if ((contextInfo != null)
				&& (contextInfo.get("accountID") == null)) {
			return getProductVerInfo();
		}

		result = getAccount(contextInfo).getOneRecorder("select top 1 * from Co_versionInfo"
						, new Object[0]);
		return result;
	}

	/**
	 * Maps each cash flow item GUID to its name. Rows lacking either one are skipped.
	 */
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
		// guids goes inside IN() unchanged, so it must be a quoted list. A null or blank value
		// returns null.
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
		// Returns the enabled item lines of all accounts, with data rights applied.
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
		// Returns the same columns as getXjllOfVouLine plus cVouLineGUID, for every cash flow row
		// at once.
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
		// The count is written into the SQL as a number, and only the GUID is bound.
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
		// Returns -1 when the lookup gives null or a blank value, and the parsed count otherwise.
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
