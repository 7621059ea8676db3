package com.meltavan.u3.gl.pz.manager;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.u3.U3C;
import com.meltavan.platform.util.SessUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.codehaus.xfire.transport.http.XFireServletController;

public class PzManager extends AbstractTransactionPlugin {

	private DbSvr getAccount() {
		DbSvr db = null;
		HttpSession s = SessUtil.getSession();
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
			System.out.println("帐套获取出错！");
		}
		return db;
	}
	
	private DbSvr getAccount(Map param) {
		DbSvr db = null;
		try {
			if (param.get("accountID") != null&&!"".equals(param.get("accountID").toString())){
				db = U3C.getAccountDbSvr(param.get("accountID").toString());
			}
		} catch (Exception e) {
			System.out.println("帐套获取出错！");
		}
		return db;
	}
	
	public Map getMap(String sql){
		Map m = getAccount().getOneRecorder(sql, new Object[0]);
		return m;
	}

	public String getString(String sql){
		return getAccount().getStringResult(sql, new Object[0]);
	}
	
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
		String strsql = "insert into pt_project_save (cGuid,name,formid,thevalue,username) values(?,?,?,?,?)";
		Object objs[] = { cGUID, cName, FORMID, strValue, USER };
		int types[] = { 12, 12, 12, 12, 12 };
		getAccount().update(strsql, objs, types);
	}

	// 删除项目设置
	public void delProject(String cGUID) {
		String strsql = "delete from pt_project_save where cGuid=?";
		getAccount().update(strsql, new Object[] { cGUID });
	}

	// 获取改业务类型凭证编号现有值情况
	public Map getNowVouCode(String iYear, String iMonth, String cTranType) {
		String sql = "select * from PT_SequenceKeyTable where name=?";
		Map m = getAccount().getOneRecorder(sql,
				new Object[] { "pzcode_" + cTranType + "_" + iYear + iMonth });
		return m;
	}

	public void setVouCode(String iYear, String iMonth, String cTranType,
			String vouCode) {
		String sql = "update PT_SequenceKeyTable set currvalue=?"
				+ " where name=?";
		getAccount().update(sql,
				new Object[] { vouCode, "pzcode_" + cTranType + "_" + iYear + iMonth });
	}
	
	public void updateKeyTable(Map<String,Double> map){
		for(String key  : map.keySet()){
			Map tmp = this.getAccount().getOneRecorder("select * from PT_SequenceKeyTable where name=?",new Object[] { key });
			String sql = "";
			if(tmp==null){
				sql = "insert into PT_SequenceKeyTable values (?,"+map.get(key)+")";
				
			}else{
				sql = "update PT_SequenceKeyTable set currvalue="+map.get(key)+" where name=?";
			}
			getAccount().update(sql, new Object[] { key });
		}
	}

	public List getUserList(String logType) {
		String sql = "select * from pl_user ";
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

	public boolean getBwkmFlag(String type) {
		boolean flag = false;
		String sql = "select * from co_accounttypeinit where cTradeFinCode=?"
				+ " and cCode='6' and cName like '%表外%'";
		List list = getAccount().getListResult(sql, new Object[] { type });
		if (list != null && list.size() > 0)
			flag = true;

		return flag;
	}

	public List getPeriod_PassJZ(String year) {
		String sql = "select max(iMonth) as iMonth from CO_SysClosing where cSubSysCode='GL' and iYear=?";
		Map resultset = getAccount().getOneRecorder(sql, new Object[] { year });

		sql = "select p.* from GL_Period p,(select * from CO_SysInit where cSubSysCode='GL' and iYear=?"
				+ ") i where p.iLeaf=1 and p.iYear=?"
				+ " and p.iMonth>=i.iMonth order by p.imonth";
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

	public void deleteCoRelation(String billGuid, int code) {
		String sql = "delete from CO_RelationMain where cDMainID=?"
				+ " and cCreateType='" + code + "' ";
		getAccount().update(sql, new Object[] { billGuid });

		sql = "delete from CO_RelationDetail where cDMainID=?"
				+ " and cCreateType='" + code + "' ";
		getAccount().update(sql, new Object[] { billGuid });
	}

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
		String sql = "select * from gl_acctitemtype where cguid not in (select cguid from GL_AcctItemType where idefault=1) and cversion like ?";
		return getAccount().getListResult(sql, new Object[] { "%" + version + "%" });
	}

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
				tableNames.add(m.get("cSQLTableName").toString());
			}
		}

		// 每个自定义项目表取末级项目，名称带上级名称前缀
		StringBuffer str = new StringBuffer();
		str.append("(select t1."
				+ "cGUID,cName=case when t2.cName IS NULL then "
				+ "t1.cName else t2.cName+'-'+t1.cName end from "
				+ tableNames.get(0).toString() + " t1 left outer join "
				+ tableNames.get(0).toString() + " t2 on t2."
				+ "cGUID=" + "t1.cParentID where t1.iLeaf=1) ");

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
	
	public Map getPeriodM(String date){
		String sql = "select * from GL_Period where iLeaf=1 and dbegindate<=?"
				+ " and denddate>=?";
		return getAccount().getOneRecorder(sql, new Object[] { date, date });
	}

	public List getPzlx() {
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
		String sql = "select * from GL_ExchangRate where ccurguid=? and iYear*12+iMonth<=?*12+?";
		List params = new ArrayList();
		params.add(guid);
		params.add(year);
		params.add(month);
		if(isFix==0) {
			sql += " and iFix=0 and dCurDate <=?";
			params.add(date);
		}
		if(isFix==1)
			sql += " and iFix =1";	
		sql+=" order by iYear*12+iMonth desc,dCurDate desc";		
		return getAccount().getListResult(sql, params.toArray());
	}

	
	
	public Double getDqhl(String ccy,int isFix,String date){
		Double result=null;

		Object dqhl=null;
		Map per = this.getPeriodM(date);
		if(per==null)
			return result;
		List list = this.getCurRateByCurGUID(ccy, (String)per.get("iYear").toString(),(String)per.get("iMonth").toString(), date, isFix);
		if(list!=null&&list.size()>0)
		dqhl=((Map)list.get(0)).get("iCurRate");
		if(dqhl!=null)
		result = Double.valueOf(dqhl.toString());	
		return result;
	}
	
	public Map getZyByCodeOrHelpCode(String code){
		String sql = "select s.cName,a.cCode as cRelaAcct,s.iLeaf as iLeaf from gl_summary s LEFT OUTER JOIN gl_account a on s.cRelaAcct=a.cGUID where s.istatus=1 and (s.cCode=? or s.cHelpCode=?)";
		Object[] ops={code,code};
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		return this.getAccount().getOneRecorder(sql, ops);
	}
	
		
}
