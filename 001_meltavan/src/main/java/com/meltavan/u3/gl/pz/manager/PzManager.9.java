package com.meltavan.u3.gl.pz.manager;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.gl.pz.plugin.VouFileLoadPlugin;
import com.meltavan.u3.gl.pz.service.PzService;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 凭证的增删改查.
 */
public class PzManager extends AbstractTransactionPlugin {
	
	/**
	 * 
	 * @see 出纳签字或者反签字.
	 * 
	 * @param bus
	 */
	private void cashierVoucher(DataMsgBus bus) {
		String stamp = String.valueOf(System.nanoTime());
		String userGUID = bus.getValue("userId").toString();
		String cGuid = bus.getValue("cGUID").toString();
		String sql = "update gl_voucher set cCashierGUID=?,cTimeStamp=? where cGUID=?";
		this.getAccount().update(sql, new Object[]{userGUID, stamp, cGuid});
		if(bus.getValue("voucherLine")!=null){
			List<Map> cashFlowList = (List<Map>) bus.getValue("voucherLine");
			for(int i=0;i<cashFlowList.size();i++){
				Map map=(Map)(cashFlowList.get(i));
				String cLineGUID = map.get("cGUID").toString();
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
		if(!typeCode.equals("full")){
			//做出纳签字与记账状态同步处理
			String bankVoucherTally = this.getCS("U3_CA_BankVoucherTally");
			String cashVoucherTally = this.getCS("U3_CA_CashVoucherTally");
			if(bankVoucherTally.equals("y") || cashVoucherTally.equals("y")){
				Map accState = this.getAccState("CA");
				if(accState!=null){
					Map map = this.getVoucherByGUID(cGuid);
					if(!(map.get("cSysType").toString().equals("CA"))){
						List<Map> vouCaImport = this.getVouCaImport(cGuid);
						if(vouCaImport==null || vouCaImport.size()==0){
							PzService ps = (PzService)Context.getBean("PzService");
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
		int iTranType = Integer.parseInt(bus.getValue("iTranType").toString());
		String cOrignalVouGUID = null;
		if(bus.getValue("cOrignalVouGUID")!=null){
			cOrignalVouGUID = bus.getValue("cOrignalVouGUID").toString();
		}
		//删除凭证主表数据
        String sql = "delete gl_voucher where cGUID=?";
        this.getAccount().update(sql, new Object[]{cGUID});
        //删除现金流量分配信息
        sql = "delete GL_VoucherLineCashFlow where cvouGUID=?";
        this.getAccount().update(sql, new Object[]{cGUID});
        //更新红冲凭证状态
        if((cOrignalVouGUID!=null)&&(cOrignalVouGUID.length()>0)){
        	sql = "update gl_voucher set iReverse=0,cTimeStamp=? where cGUID=?";
        	this.getAccount().update(sql, new Object[]{stamp, cOrignalVouGUID});
        	sql = "update gl_voucherline set cTimeStamp=? where cVouGUID=?";
        	this.getAccount().update(sql, new Object[]{stamp, cOrignalVouGUID});
        }
        //删除凭证附件方法
        List<Map> affixList = this.getAccount().getListResult("select cAffixName from gl_voucheraffix where cvouguid=?", new Object[]{cGUID});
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
		String userGUID = sqlPra.get("userGUID") == null ? "" : sqlPra.get("userGUID").toString();
		Map result = new HashMap();
		List<Map> list = new ArrayList<Map>();
		StringBuffer sql = new StringBuffer();
		sql.append(" from V_GL_Voucher vgva inner join GL_VoucherType gvt on vgva.cVouTypeGUID=gvt.cGUID inner join pl_user pus on vgva.cCreatorGUID=pus.cPKID left outer join gl_voucherline glvcl on vgva.cGUID=glvcl.cVouGUID and glvcl.iRows=1 where 0=0 ");
		//是否税审凭证查询bgn-
		if(sqlPra.get("ftc")!=null){
			if("true".equals(sqlPra.get("ftc"))){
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
			sub.append(" and "+cColumn+" = '"+escapeQuotes(cM_value)+"'");
		}else if(cColumn.length()>0 && cM_value.length()>0 && "all".equals(cM_value)){
			sub.append(" and "+cColumn+" is not null ");
		}
		//3.摘要
		String cSummary = (sqlPra.get("cSummary") == null ?"":sqlPra.get("cSummary").toString().trim());
		cSummary = Util.tranSqlData(cSummary);
		if(cSummary.length()!=0){
			sub.append(" and cSummary like '%").append(cSummary).append("%'");
		}
		
		//4.科目代码
		String cAcctCode = (sqlPra.get("cAcctCode") == null ? "" : sqlPra.get("cAcctCode").toString().trim());
		if(cAcctCode.length()!=0){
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
		if(showDisableAcct.equals("0")){
			sub.append(" and (iCurStatus!=2 or iCurStatus is null)");
		}
		
		//9、币别
		String iNative = sqlPra.get("currency") == null ? "" : sqlPra.get("currency").toString();
		if(iNative.length()!=0){
			sub.append(" and VL.iNative=").append(Integer.parseInt(iNative.trim()));
		}	
		
		sub.append(")");
		//现金银行日记账查询 bgn-
		String cashBankAcctOnly = sqlPra.get("cashBankAcctOnly") == null ? "" : sqlPra.get("cashBankAcctOnly").toString();
		if(cashBankAcctOnly.length()!=0){
			if("1".equals(cashBankAcctOnly)){
				sub.append(" and vgva.cGUID in (select DISTINCT VL.cVouGUID from V_GL_VoucherLine VL where 0=0 and (VL.iCash=1 or VL.iBank=1))");
			}
		}
		//end
		sql.append(sub);
		//end
		String allPzGUIDSbyUserGUID = this.getAllPzGUIDSbyUserGUID(userGUID);
		if(paged==1){
			int current=Integer.parseInt(sqlPra.get("current").toString());//当前页
			int pagesize=Integer.parseInt(sqlPra.get("pagesize").toString());//每页多少条		
			if(pagesize==-1){//-1表示不分页
				String sqlTemp = "select vgva.* "+ sql.toString();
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
				int intpagenum = totalnum%pagesize==0 ? (totalnum/pagesize) : (totalnum/pagesize+1);
				if(current==0){current=1;}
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
							selrown = totalnum-pagesize*(current-1);
						}									
					}								
				}else{
					selrown = 0;
				}
				sqlTemp = "select top "+selrown+" * from v_gl_voucher vgv2 where vgv2.cguid in (select top "+selrow+" vgva.cguid "+ sql.toString();
				sqlTemp = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sqlTemp);
				sqlTemp = sqlTemp+" and vgva.cguid not in("+allPzGUIDSbyUserGUID+")";
				sqlTemp = sqlTemp +" order by vgva.iYear*12+vgva.iMonth asc,vgva.cVouTypeGUID asc,cast(vgva.cCode as integer) asc,vgva.dVouDate asc,vgva.cguid asc) ";
				sqlTemp = sqlTemp +"order by iYear*12+iMonth desc,cVouTypeGUID desc,cast(vgv2.cCode as integer) desc,vgv2.dVouDate desc,vgv2.cguid desc";
				list = this.getAccount().getListResult(sqlTemp, new Object[0]);
				Collections.reverse(list);
				//根据凭证信息查询分录信息
				sqlTemp = "select vgvl.*,cmm.cSpec,gl_account.iLevel from v_gl_voucherline vgvl left outer join cm_material cmm on vgvl.cMateGUID=cmm.cGUID left outer join gl_account on gl_account.cGUID=vgvl.cAcctGUID where vgvl.cvouguid in (select top "+selrown+" vgv2.cguid from v_gl_voucher vgv2 where vgv2.cguid in (select top "+selrow+" vgva.cguid "+ sql.toString();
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
			List<Map> guidlist = this.getAccount().getListResult(sqlTemp, new Object[0]);
			String[] browsePzGUIDArr = new String[guidlist.size()];
			for(int i=0;i<guidlist.size();i++){
				browsePzGUIDArr[i] = guidlist.get(i).get("cGUID").toString();
			}
			result.put("browseArr", browsePzGUIDArr);
		}else{
			String sqlTemp = "select vgva.*,glvcl.cSummDispName,glvcl.cSummary "+ sql.toString();
			sqlTemp = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sqlTemp);
			sqlTemp = sqlTemp+" and vgva.cguid not in("+allPzGUIDSbyUserGUID+")";
			sqlTemp = sqlTemp +" order by iYear*12+iMonth asc,cVouTypeGUID asc,cast(vgva.cCode as integer) asc";
			list = this.getAccount().getListResult(sqlTemp, new Object[0]);
			result.put("list", list);
		}
		result.put("SQL", sql.toString());
		return result;
	}

	private static String escapeQuotes(String value) {
		return value.replace("'", "''");
	}
}
