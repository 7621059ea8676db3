/*
 * Closes a general-ledger accounting period after a chain of checks, then carries the period's
 * account and assist-book balances forward into the next period. doSubmitInTransaction is the full
 * path: it can also post a year-end profit-distribution voucher and build a new account set at
 * year end. doSubmitAction is a narrower path that runs against a supplied database service. Both
 * paths check in this order: the fixed-asset amortization guard, then a match with the stored
 * current period, then not already closed, unbalanced vouchers, ledger consistency and the four
 * balance tests. Only then do they insert the next period's book rows and a CO_SysClosing record
 * and move CO_SysInit forward. The private helpers read preferences and account data, audit
 * vouchers and compute profit-and-loss balances.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.a6.ftctax.util.TaxtUtil;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.accounts.plugins.CreateAccountPlugin;
import com.meltavan.platform.system.accounts.plugins.DeleteAccountPlugin;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.u3.U3C;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctclose.util.Balance;
import com.meltavan.u3.finance.gl.acctclose.util.Check;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;
import com.meltavan.u3.finance.gl.acctclose.util.MathUtil;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.service.PzService;
import com.meltavan.u3.gl.voucher.write.plugin.GlVoucherWriteAccount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 总账结账插件类
 */
public class CloseAcctPlugin extends AbstractTransactionPlugin {
	/**
	 * Every check either throws a CodeException or BusinessException or lets control reach the
	 * writes. The writes are the carried-forward books and the closing records for both the GL and
	 * TX subsystem codes.
	 */
	public void doSubmitInTransaction(AbstractForm form, DataMsgBus dataMsgBus) {
		String editionCode=EditionService.getCode();//获取版本号
		DbSvr dbSvr = DbSvr.getDbService(null);// 获取总账数据库引用
		Crud crud = null;
		Crud crud1 = null;
		List list = new ArrayList();
		List list1 = new ArrayList();
		SimpleKey key = SimpleKey.getInstance();// 生成Guid
		String STR_SYSCODE_GL="GL";
        String STR_SYSCODE_TX="TX";
		// IsNull turns a missing value into "", so an absent year or month never matches the
		// stored period. sign is not passed through IsNull; a null sign fails the "M" test and
		// takes the year-end branch.
		String year = IsNull(dataMsgBus.getString("year"));
		String month = IsNull(dataMsgBus.getString("month"));
		String isCheck=IsNull(dataMsgBus.getString("isCheck"));
		
		String profitcode=IsNull(dataMsgBus.getString("profitcode"));
		String check1=IsNull(dataMsgBus.getString("check1"));
		String vouchtype=IsNull(dataMsgBus.getString("vouchtype"));
		
		String sign = dataMsgBus.getString("sign");
		String ileaf = null;
		String irefdata = null;
		String iclose = null;
		// A single nanoTime value is stamped into every book row written by this call, so all rows
		// from one close share the same cTimeStamp.
		long timeStamp = System.nanoTime();
		String excelPath="";

		//判断业财系统是否结账前结业务系统
		String closeBussFirst = Prefer.get(Constants.STR_CSCODE_CloseBussFirst); 
		//判断是否生成FA自动摊销单据
		String isProlosFazo = Prefer.get(Constants.STR_CSCODE_IsProlosFAZo);
		
		String controlSec=IsNull(dataMsgBus.getString("PT_CONTROL_SEC"));//判断是否包含税务系统
		// When PT_CONTROL_SEC is "ftc_va_", the guard queries use the "TX" subsystem code and the
		// "_TX" message keys; otherwise they use the GL constant.
		if(controlSec.equals("ftc_va_")){
			//结账检测是否有未完成摊销的FA
			if(!dbSvr.isExist("finance_gl_acctclose.17",new Object[] { STR_SYSCODE_TX})){
				throw new CodeException("finance_gl_acctclose_10_TX");	
			}
		}else{
		//结账检测是否有未完成摊销的FA
		if (!dbSvr.isExist("finance_gl_acctclose.17",new Object[] { Constants.STR_SYSCODE_GL})) {
			throw new CodeException("finance_gl_acctclose_10");
		}
		}
		
		// 取得当前帐套中总账中系统初始化年月（即当前年月） 取得当前已经结转到的会计年月
		Map currentMap = getCurrentPeriod();
		// The stored period comes back as a row keyed "year" and "month"; a missing row field
		// becomes "" through IsNull.
		String currentYear = IsNull(currentMap.get("year"));
		String currentMonth = IsNull(currentMap.get("month"));

		// 如果用户看到的时间(页面传上来的时间) 未结转时间(数据库中查出来的时间)相符
		if (year.equals(currentYear) && month.equals(currentMonth)) {
			if(controlSec.equals("ftc_va_")){
				// 当前要结转的年月是否已经结转
				if (dbSvr.isExist("finance_gl_acctclose.18", new Object[] { year, month,STR_SYSCODE_TX})) {
					throw new CodeException("finance_gl_acctclose_11_TX" ,new String[]{year, month});

				}
			}else{
			// 当前要结转的年月是否已经结转
			if (dbSvr.isExist("finance_gl_acctclose.18", new Object[] { year, month,STR_SYSCODE_GL})) {
				throw new CodeException("finance_gl_acctclose_11" ,new String[]{year, month});
			}
			}
			
			if(controlSec.equals("ftc_va_")){
			// This extra tax check runs only in the "ftc_va_" mode, after the already-closed test
			// and before any voucher is generated.
			TaxtUtil.checkShouldAcctAMT(dbSvr,year,month);
			}
			
			// An empty year or month is left as 0 instead of being parsed.
			int yearInt = 0;
			int monthInt = 0;
			if (!year.equals("")) {
				yearInt = Integer.parseInt(year);
			}
			if (!month.equals("")) {
				monthInt = Integer.parseInt(month);
			}
			// In month 12 the profit-distribution voucher is generated and posted before the
			// balance checks below, so those checks see it. acctcode comes straight from the bus.
			if(monthInt == 12) {
				saveVocher(dbSvr, check1, profitcode, IsNull(dataMsgBus.getString("acctcode")), vouchtype, year, month, editionCode);
			 }
			
			// 判断凭证是否平衡
			if (dbSvr.isExist("finance_gl_acctclose.02", new Object[] {month, year })) {
				throw new CodeException("finance_gl_acctclose_02");
			}

			// 判断科目余额一致性(包含辅助核算与总账核对,往来科目与客户供应商核对,总账与凭证一致性)
			Map map = Check.checkFuZhu(yearInt, monthInt);
			// Any non-empty text from checkMingXi means the detail ledger and balances disagree,
			// and the close stops.
			if (!Check.checkMingXi(yearInt, monthInt).equalsIgnoreCase("")) {
				throw new CodeException("finance_gl_acctclose_05");
			}

			// If this preference is empty, the assist and receivable/payable mismatch messages
			// from checkFuZhu are ignored. If it is "n" or "false", either message blocks the
			// close. Any other value also lets the close proceed.
			String isPermitClose = IsNull(Prefer.get("GL_IspermitCloseAccountBookComAssistBook"));// 结账时辅助核算项目与总账核对是否不通过也允许结账
			if (!isPermitClose.equals("")) {
				if ((isPermitClose.equalsIgnoreCase("n") || isPermitClose.equalsIgnoreCase("false"))
					&& (!(map.get("errorMessage_fuzhu")).equals("") || !(map.get("errorMessage_wanglai")).equals(""))) {
					throw new CodeException("finance_gl_acctclose_05");
				}
			}

			// 判断借贷是否平衡,判断方程式是否平衡,判断年初余额档余额是否平衡,判断期初余额档余额是否平衡
			if (Balance.fcBalance(yearInt, monthInt).equalsIgnoreCase("")
				&& Balance.formulaBalance(yearInt, monthInt).equalsIgnoreCase("=")
				&& Balance.dcYearBalance(yearInt, monthInt).equals(Constants.STR_BALANCE_YEARDC_EQUAL)
				&& Balance.dcMonthEndBalance(yearInt, monthInt).equals(Constants.STR_BALANCE_ENDDC_EQUAL)) {
				// 提前警告
				if (isCheck.equals("")) {
					//业财系统是否结账前结业务系统
					if ("Y".equalsIgnoreCase(closeBussFirst)) {					
						checkBussSys(form, dataMsgBus, dbSvr,controlSec);
					}
					
					//判断是否生成FA自动摊销单据
					if ("Y".equalsIgnoreCase(isProlosFazo)) {
						checkPlZo(form, dataMsgBus, dbSvr);
					}
				}

				// 获取对应到账簿表的月份
				String accnts = "" ;
				String assts = "" ;
				Integer year1 = null;
				Integer month1 = null;
				// "M" is a month close: year Y, month 5 carries forward to Y, 6 using query keys
				// 07/08. Any other sign is a year close: Y carries forward to Y+1, month 1 using
				// keys 09/10.
				if ("M".equalsIgnoreCase(sign)) {
					accnts = "finance_gl_acctclose.07";
					assts = "finance_gl_acctclose.08";
					year1 = yearInt;
					month1 = monthInt + 1;
				} else {
					accnts = "finance_gl_acctclose.09";
					assts = "finance_gl_acctclose.10";
					year1 = yearInt + 1;
					month1 = 1;
					
	                {//是否需要创建新账套
				        String isCreate = IsNull(Prefer.get("GL_CloseCreateAcct"));// 
				        // A new account set is built only on a year close with GL_CloseCreateAcct
				        // set to "y" or "true". All account-set metadata lives in the "xtdbsvr"
				        // database.
				        if(isCreate.equalsIgnoreCase("y") || isCreate.equalsIgnoreCase("true")){
				        	DbSvr accdbSvr = DbSvr.getDbService("xtdbsvr") ;
				    		String accId = IsNull(dataMsgBus.getString("accid")) ;
				    		String accName = IsNull(dataMsgBus.getString("accname")) ;
				    		
				    		boolean isHasAccId = false ;
				    		boolean isHasAccName = false ;
					        // The set is created and users are granted only when an account name
					        // is supplied and neither the id nor the name is already in accinfo.
					        // The copy below runs whatever this block decides.
					        if(!accName.equalsIgnoreCase("")){
					        	isHasAccId = accdbSvr.isHasResult("select accid from accinfo where accid=?",new Object[]{accId}) ;
					        	isHasAccName = accdbSvr.isHasResult("select accname from accinfo where accname=?",new Object[]{accName}) ;
					        	if(isHasAccId)
					        		throw new CodeException("finance_gl_acctclose_19");
					        	
					        	if(isHasAccName)
					        		throw new CodeException("finance_gl_acctclose_20");
					        	
					        	if(!isHasAccId && !isHasAccName){
					        		CreateAccountPlugin cap = new CreateAccountPlugin() ;
					        		cap.doSubmitAction(form, dataMsgBus);
					        		
					        		//授权部分
					        		grantUser(accId,dbSvr,accdbSvr);
					        	}
					        }
					        /********************************************************
					         * 开始结账一些操作
					         */
					        try{
					        // From here to the catch, data is copied into the account database for
					        // accId. Any failure sends control to the catch, which tears the
					        // account set down.
					        List<Eso> esos = new ArrayList<Eso>() ;
			                List<Eso> newSetInsertEsos = new ArrayList<Eso>() ; //用于存放从老账套中的数据导入的SQL语句
			                List<Eso> newSetDeleteEsos = new ArrayList<Eso>() ;
			                // Row deletes are collected in a HashSet and appended after the two
			                // book-table deletes. All deletes run before any insert, so
			                // re-imported rows do not collide with existing ones.
			                Set<Eso> deleteEsos = new HashSet<Eso>() ; //导入前需要先执行的删除语句
			                
			                if(accdbSvr.isHasResult("select accid from accinfo where accid=?",new Object[]{accId})) // 如果帐套存在，删除账簿信息
			                {
				                newSetDeleteEsos.add(new Eso("delete from GL_AssistBook",null));
								newSetDeleteEsos.add(new Eso("delete from GL_AccountBook",null));
							}
			                
			                DbSvr lastDb = null ;
			                StringBuilder sb = new StringBuilder() ;
			                sb.delete(0, sb.length());
			                String dbName = "" ;
			                String sql1 = "" ;
			                // Only the tables listed in CO_ImportExportData with istatus=1 and
			                // iclose=1 are copied, in cRefdata order, and every row of each table
			                // is copied.
			                sb.append("select cguid,cSQLTableName,cRefData from CO_ImportExportData where istatus=1 and  iclose=1   order by cRefdata ") ;
			                List<Map<String,Object>> importList = dbSvr.executeQuery(new Eso(sb.toString(),null));
			                
							if (importList != null && importList.size() > 0) { // 如果存在满足条件的数据
								for (Map<String, Object> map1 : importList) {
									String tableName = (String) map1.get("cSQLTableName"); // 提取表名
									String sql=("select * from "+tableName);
									
									List<Map<String,Object>> list2=dbSvr.executeQuery(new Eso(sql,null));
									if(list2!=null&&list2.size()>0){
										// 循环遍历表中的每条数据
										for (Map<String, Object> map2 : list2) {
													// 生成SQL语句
													Crud crdg = new Crud(tableName);
													// Each source row yields one delete and one insert
													// built by Crud from that row's full column map.
													crdg.defineValue(map2); // 定义要操作的值
													Eso delStr=crdg.getDeleteEso();
													Eso insStr=crdg.getInsertEso();
													deleteEsos.add(delStr);
													newSetInsertEsos.add(insStr); // 将每条SQL语句添加到集合中
										} // list中包含的map
									}  
									
								} // importList中包含的map
							} // importList存在判断
							
							if(deleteEsos!=null && deleteEsos.size()>0){
								for (Eso es : deleteEsos){
									newSetDeleteEsos.add(es);
								}
							}
							// Writes from here go to the new set's database, looked up by the
							// trimmed account id.
							lastDb = U3C.getAccountDbSvr(accId.trim());
							if(newSetDeleteEsos!=null && newSetDeleteEsos.size()>0){
								lastDb.executeAllEso(newSetDeleteEsos) ;
								newSetDeleteEsos=null;
							}
							if(newSetInsertEsos!=null && newSetInsertEsos.size()>0){
								
								lastDb.executeAllEso(newSetInsertEsos) ;
								newSetInsertEsos=null;
							}
				   			// These are the same carried-forward books that the current database
				   			// would get, with fresh GUIDs, written into the new set instead.
				   			List<Map> accntList = dbSvr.queryForList(accnts, new Object[] { year, month});
				   			List<Map> list2 = dbSvr.queryForList(assts, new Object[] { year, month});
							
				   			if (accntList != null && accntList.size() > 0) { // 如果存在满足条件的数据
				   				for (Map map1 : accntList) {
				   					map1.put("cGUID", key.genKey());
				   					map1.put("iYear", year1);
				   					map1.put("iMonth", month1);
				   					map1.put("cTimeStamp", timeStamp);
		
									crud = new Crud("GL_AccountBook");
									crud.defineValue(map1); 
									list.add(crud.getInsertEso());
				   				}// 添加到实例中
				    		}
								if (list2 != null && list2.size() > 0) {
									for (Map map1 : list2) {
										map1.put("cGUID", key.genKey());
										map1.put("iYear", year1);
										map1.put("iMonth", month1);
										map1.put("cTimeStamp", timeStamp);

										crud1 = new Crud("GL_AssistBook");
										crud1.defineValue(map1);
										list1.add(crud1.getInsertEso());
									}// 添加到实例中
								}// 添加到实例中
								// The method-level list and list1 hold the new set's book inserts
								// and are executed only on lastDb.
								lastDb.executeAllEso(list);
								lastDb.executeAllEso(list1);
			    			/***************************
			    			 * 更新新账套中的结账及初始化年月信息
			    			 */
			                sb.delete(0, sb.length()) ;
			                List<Eso> esos2 = new ArrayList<Eso>() ;
			    			//清空CO_SysClosing表中所有数据
							sb=new StringBuilder();
							// The new set starts with no closing history, and its GL init period
							// and current period both become the carried-forward period. It is
							// also marked as needing its initial detail check again.
							sb.append("delete from CO_SysClosing");
							esos2.add(new Eso(sb.toString(),null));
							sb.delete(0, sb.length()) ;
						    sb.append("UPDATE CO_SysInit SET iYear=").append(year1).append(",").append("iMonth=").append(month1).append(",").append("iInitYear=").append(year1).append(",").append("iInitMonth=").append(month1).append(",iInitState=0 WHERE cSubSysCode='").append("GL").append("'") ;
						    esos2.add(new Eso(sb.toString(),null));
												    
			    			sb.delete(0, sb.length()) ;
			    			sb.append("update PT_csgl set realvalue='n' where code='GL_Param_IsIniCheckDetail'") ;   //初始化检测标志改为'n'/false
			    			esos2.add(new Eso(sb.toString(),null)) ;
			    			lastDb.executeAllEso(esos2);
			    			esos2 = null ;
			    			
			    			{
			    				//授权的后续部分，记录新老账套的对应关系
			    				List<Eso> acctInfoEsos =new ArrayList<Eso>() ;
			    				StringBuilder acctInfoSb = new StringBuilder() ;
			    				
			    				// The old-to-new link is keyed by the current login account. Any
			    				// earlier link for that account is deleted first, so each old
			    				// account keeps at most one row.
			    				String acctPreId = SecurityService.getAccount(); 
			    				acctInfoSb.delete(0, acctInfoSb.length()) ;
			    				acctInfoSb.append("delete from GL_AcctInfo where cAcctPreId=?") ;
			    				acctInfoEsos.add(new Eso(acctInfoSb.toString(),new Object[]{acctPreId})) ;
			    				acctInfoSb.delete(0, acctInfoSb.length()) ;
			    				acctInfoSb.append(" insert into GL_AcctInfo(cGUID,cAcctNewId,cAcctPreId) values(?,?,?)") ;
			    				acctInfoEsos.add(new Eso(acctInfoSb.toString(),new Object[]{key.genKey(),accId,acctPreId})) ;
			    				
			    				accdbSvr.executeAllEso(acctInfoEsos) ; 
			    				acctInfoEsos =null ;
			    				acctInfoSb = null ;
			    			}
			    			accdbSvr = null ;
			    			lastDb=null;
			    		
					        }catch(Exception e){
						       	// Cleanup on failure: if the account exists, sessions on its
						       	// database are killed, then the account set is deleted and its
						       	// user grants are removed.
						       	e.printStackTrace() ;
						       	//如果账套已经创建，先断开其数据库连接，再删除账套
								try {
									if (accdbSvr.isHasResult("select accid from accinfo where accid=?", new Object[]{accId.trim()})) {
										String accName1 = IsNull(getAcctName(accId.trim()).get("dbname")) ;
									       List<Eso> esos1 = new ArrayList<Eso>() ;
										   // sp_who lists server sessions. Each one whose dbname
										   // equals the new set's dbname gets a "kill <spid>"
										   // statement.
										   List<Map> spList = accdbSvr.executeQuery(new Eso("exec sp_who",null)) ;  //查询所有正在使用的数据库
										   if(spList!=null&&spList.size()>0){
										   for(Map spMap : spList){
											if(IsNull(spMap.get("dbname")).equals(accName1)){   //将正在使用的数据库断开相关连接
												String killPid = "kill "+IsNull(spMap.get("spid")) ;
												esos1.add(new Eso(killPid,null)) ;
											}
										   }
										   }
											
										   accdbSvr.executeAllEso(esos1) ;
										   esos1 = null ;
					              }
							      DeleteAccountPlugin dap = new DeleteAccountPlugin() ;   //执行删账套
							      dap.doSubmitAction(form, dataMsgBus);
							      unGrantUser(accId,accdbSvr);
							 }catch(Exception ee){
								 // If cleanup itself fails, this error replaces the original
								 // failure.
								 throw new CodeException("finance_gl_acctclose_18") ; 
							 }
							 // Runtime exceptions keep their type; checked ones are wrapped as a
							 // BusinessException carrying their message.
							 if (e instanceof RuntimeException) {
								 throw (RuntimeException) e;
							 }
							 throw new BusinessException(IsNull(e.getMessage()));
						 }
					}//是否需要创建新账套 
				}
				}

				List<Eso> esos = new ArrayList<Eso>() ;
				List<Eso> assistEsos = new ArrayList<Eso>() ;
				// The books are queried again on every path. On a year close with a new account
				// set they are built but not written here.
				List<Map> accntList = dbSvr.queryForList(accnts, new Object[] { year, month});
				List<Map> list2 = dbSvr.queryForList(assts, new Object[] { year, month});
					
				// 账簿生成的地方
				if (accntList != null && accntList.size() > 0) { 
					for (Map map1 : accntList) {
						map1.put("cGUID", key.genKey());
						map1.put("iYear", year1);
						map1.put("iMonth", month1);
						map1.put("cTimeStamp", timeStamp);

						crud = new Crud("GL_AccountBook");
						crud.defineValue(map1);
						esos.add(crud.getInsertEso());
					}
				}
				if (list2 != null && list2.size() > 0) {
					for (Map map1 : list2) {
						map1.put("cGUID", key.genKey());
						map1.put("iYear", year1);
						map1.put("iMonth", month1);
						map1.put("cTimeStamp", timeStamp);

						crud1 = new Crud("GL_AssistBook");
						crud1.defineValue(map1);
						assistEsos.add(crud1.getInsertEso());
					}
				}
				if ("M".equalsIgnoreCase(sign)) {
					dbSvr.executeAllEso(esos);
					dbSvr.executeAllEso(assistEsos);
				} else {
					{// 是否需要创建新账套
						String isCreate = IsNull(Prefer.get("GL_CloseCreateAcct"));
						// With sign "M" the books are always written here. For a year-end close
						// they are written here only when GL_CloseCreateAcct is neither "y" nor
						// "true", because that case wrote them into the new set above.
						if (!isCreate.equalsIgnoreCase("y") && !isCreate.equalsIgnoreCase("true")) {
							dbSvr.executeAllEso(esos);
							dbSvr.executeAllEso(assistEsos);
						}
					}
				}

				// 写入结账记录并更新系统当前年月
				List<Eso> esos1 = new ArrayList<Eso>() ;
				StringBuilder sb = new StringBuilder() ;
					// Closing rows and CO_SysInit updates are written for both GL and TX whatever
					// controlSec is. Year and month are concatenated as SQL text: Y and 5 give
					// "values ('<guid>','GL',Y,5)".
					sb.append(" insert into CO_SysClosing(cGUID,cSubSysCode,iYear,iMonth ) values ('").append(key.genKey()).append("','").append("GL").append("',").append(year).append(",").append(month).append(")");
		            esos1.add(new Eso(sb.toString(),null));
					sb.delete(0, sb.length());
				    sb.append("UPDATE CO_SysInit SET iYear=").append(year1).append(",").append("iMonth=").append(month1).append(" WHERE cSubSysCode='").append("GL").append("'") ;
				    esos1.add(new Eso(sb.toString(),null));
					sb.delete(0, sb.length());
					sb.append(" insert into CO_SysClosing(cGUID,cSubSysCode,iYear,iMonth ) values ('").append(key.genKey()).append("','").append("TX").append("',").append(year).append(",").append(month).append(")");
		            esos1.add(new Eso(sb.toString(),null));
					sb.delete(0, sb.length());
				    sb.append("UPDATE CO_SysInit SET iYear=").append(year1).append(",").append("iMonth=").append(month1).append(" WHERE cSubSysCode='").append("TX").append("'") ;
				    esos1.add(new Eso(sb.toString(),null));
				    
	    			dbSvr.executeAllEso(esos1) ;
	    			esos1 = null ;
				    esos = null ;
				    sb = null ;

			} else {
				throw new CodeException("finance_gl_acctclose_06");
			}

		} else {
			throw new CodeException("finance_gl_acctclose_15",new String[] { year, month});
		}
	}

	/**
	 * Removes every pl_acct_user row for the account id; used only by the failure cleanup.
	 */
	private void unGrantUser(String accId, DbSvr accdbSvr) {
		accdbSvr.execute("delete from pl_acct_user where cAcct=?", new Object[]{accId}) ;
	}

	/**
	 * Grants the new account to every pl_user name except admin, adminsdp and adminudp. Users are
	 * read from the GL database passed as externDbSvr, and the grant rows are written to the
	 * account-metadata database.
	 */
	private void grantUser(String accId,DbSvr externDbSvr,DbSvr accdbSvr) {
		 List<Map> userSql = new ArrayList<Map>() ;
		 userSql = externDbSvr.getListResult("select cName from pl_user where cName<>'admin' and cName<>'adminsdp' and cName<>'adminudp'") ;
		 List<Eso> sqlList = new ArrayList<Eso>();
		 for(Map userMap:userSql){
			 sqlList.add(new Eso("insert into pl_acct_user(cAcct, cUser) values(?,?)",new Object[]{accId,userMap.get("cName").toString()}));
		 }
		 accdbSvr.executeAllEso(sqlList);
		
	}

	/**
	 * A narrower close: no tax mode, no December voucher, no business-system check, no new account
	 * set. The profit-and-loss check is not gated by isCheck, and only the GL subsystem is closed.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus, DbSvr dbSvr) {

		// When no service is passed, the plugin's own service is used; every query below goes
		// through dbSvr1.
		DbSvr dbSvr1 = dbSvr == null ? this.getDbService() : dbSvr;//获取插件数据引用
		
		Crud crud = null;
		Crud crud1 = null;
		List list = new ArrayList();
		List list1 = new ArrayList();
		String sql = null;
		String sql1 = null;
		SimpleKey key = SimpleKey.getInstance();// 生成Guid
		String STR_SYSCODE_GL="GL";
		String year = IsNull(dataMsgBus.getString("year"));
		String month = IsNull(dataMsgBus.getString("month"));
		
		String sign = dataMsgBus.getString("sign");
		
		long timeStamp = System.nanoTime();
		
		String isProlosFazo = Prefer.get(Constants.STR_CSCODE_IsProlosFAZo);//判断是否生成FA自动摊销单据
		

		//结账检测是否有未完成摊销的FA
		if (!dbSvr1.isExist("finance_gl_acctclose.17", new Object[] { Constants.STR_SYSCODE_GL})) {
			throw new CodeException("finance_gl_acctclose_10");
		}
		// 取得当前帐套中总账中系统初始化年月（即当前年月） 取得当前已经结转到的会计年月
		Map currentMap = getCurrentPeriod(dbSvr1);
		String currentYear = IsNull(currentMap.get("year"));
		String currentMonth = IsNull(currentMap.get("month"));

		// 如果用户看到的时间(页面传上来的时间) 未结转时间(数据库中查出来的时间)相符
		if (year.equals(currentYear) && month.equals(currentMonth)) {
			
			// 当前要结转的年月是否已经结转
			if (dbSvr1.isExist("finance_gl_acctclose.18", new Object[] { year, month,STR_SYSCODE_GL})) {
				throw new CodeException("finance_gl_acctclose_11" ,new String[]{year, month});
			}
			// 判断凭证是否平衡
			if (dbSvr1.isExist("finance_gl_acctclose.02", new Object[] {month, year })) {
				throw new CodeException("finance_gl_acctclose_02");
			}

			int yearInt = 0;
			int monthInt = 0;
			if (!year.equals("")) {
				yearInt = Integer.parseInt(year);
			}
			if (!month.equals("")) {
				monthInt = Integer.parseInt(month);
			}
			
			// 判断科目余额一致性 (包含辅助核算与总账核对,往来科目与客户供应商核对,总账与凭证一致性)
			Map map = Check.checkFuZhu(yearInt, monthInt, dbSvr1);
			//检测明细账与余额表是否平衡
			if (!Check.checkMingXi(yearInt, monthInt, dbSvr1).equalsIgnoreCase("")) {
				throw new CodeException("finance_gl_acctclose_05");
			}

			// This preference is read from PT_csgl in dbSvr1 rather than through Prefer, so it
			// follows the supplied database.
			String isPermitClose = IsNull(getPrefer(dbSvr1, "GL_IspermitCloseAccountBookComAssistBook"));// 结账时辅助核算项目与总账核对是否不通过也允许结账
			if (!isPermitClose.equals("")) {
				if ((isPermitClose.equalsIgnoreCase("n")
					|| isPermitClose.equalsIgnoreCase("false"))
					&& 
					(
						!(map.get("errorMessage_fuzhu")).equals("") 
						|| !(map.get("errorMessage_wanglai")).equals("")
					)
				) {
					throw new CodeException("finance_gl_acctclose_05");
				}
			}

			// 判断借贷是否平衡,判断方程式是否平衡,判断年初余额档余额是否平衡,判断期初余额档余额是否平衡
			if (Balance.fcBalance(yearInt, monthInt, dbSvr1).equalsIgnoreCase("")
				&& Balance.formulaBalance(yearInt, monthInt, dbSvr1).equalsIgnoreCase("=")
				&& Balance.dcYearBalance(yearInt, monthInt, dbSvr1).equals(Constants.STR_BALANCE_YEARDC_EQUAL)
				&& Balance.dcMonthEndBalance(yearInt, monthInt, dbSvr1).equals(Constants.STR_BALANCE_ENDDC_EQUAL)
				) {
				// 提前警告
				
				//判断是否生成FA自动摊销单据
				if ("Y".equalsIgnoreCase(isProlosFazo)) {
					// Here the check runs whenever the preference is "Y", with no isCheck bypass.
					checkPlZo(form, dataMsgBus, dbSvr1);
				}
				
				// 获取对应到账簿表的月份

				Integer year1 = null;
				Integer month1 = null;
				if ("M".equalsIgnoreCase(sign)) {
					sql = "finance_gl_acctclose.07";
					sql1 = "finance_gl_acctclose.08";
					year1 = yearInt;
					month1 = monthInt + 1;
				} else {
					sql = "finance_gl_acctclose.09";
					sql1 = "finance_gl_acctclose.10";
					year1 = yearInt + 1;
					month1 = 1;
				}
				List<Map> accntList = dbSvr1.queryForList(sql, new Object[] { year, month});
				List<Map> list2 = dbSvr1.queryForList(sql1, new Object[] { year, month});
				if (accntList != null && accntList.size() > 0) {
					for (Map map1 : accntList) {
						map1.put("cGUID", key.genKey());
						map1.put("iYear", year1);
						map1.put("iMonth", month1);
						map1.put("cTimeStamp", timeStamp);

						crud = new Crud("GL_AccountBook");
						crud.defineValue(map1); 
						list.add(crud.getInsertEso());
					}// 添加到实例中
				}
				if (list2 != null && list2.size() > 0) {
					for (Map map1 : list2) {
						map1.put("cGUID", key.genKey());
						map1.put("iYear", year1);
						map1.put("iMonth", month1);
						map1.put("cTimeStamp", timeStamp);

						crud1 = new Crud("GL_AssistBook");
						crud1.defineValue(map1);
						list1.add(crud1.getInsertEso());
					}// 添加到实例中
				}// 添加到实例中

				// The books are always written to dbSvr1 whatever the sign value, since this path
				// never creates a new account set.
				dbSvr1.executeAllEso(list);
				dbSvr1.executeAllEso(list1);
				
				// 写入结账记录并更新系统当前年月
				List<Eso> esos1 = new ArrayList<Eso>() ;
				StringBuilder sb = new StringBuilder() ;
				// Only the GL closing record and GL period are written; TX is left unchanged.
				sb.append(" insert into CO_SysClosing(cGUID,cSubSysCode,iYear,iMonth ) values ('").append(key.genKey()).append("','").append("GL").append("',").append(year).append(",").append(month).append(")");
				esos1.add(new Eso(sb.toString(),null));
				sb.delete(0, sb.length());
				sb.append("UPDATE CO_SysInit SET iYear=").append(year1).append(",").append("iMonth=").append(month1).append(" WHERE cSubSysCode='").append("GL").append("'") ;
				esos1.add(new Eso(sb.toString(),null));
				dbSvr1.executeAllEso(esos1) ;
				esos1 = null ;
				sb = null ;

			} else {
				throw new CodeException("finance_gl_acctclose_06");
			}
		} else {
			throw new CodeException("finance_gl_acctclose_15",new String[] { year, month});
		}
	}

	/**
	 * 获取当前账套年月份
	 */
	private Map getCurrentPeriod() {
		
		// Reads the GL current period through the plugin's own service, not
		// DbSvr.getDbService(null) as used elsewhere in doSubmitInTransaction.
		DbSvr dbSvr = this.getDbService();
		
		return dbSvr.queryFirstRow("finance_gl_acctclose.16",
				new Object[] { Constants.STR_SYSCODE_GL });
	}
	
	/**
	 * Same lookup against a caller-supplied service, used by doSubmitAction.
	 */
	private Map getCurrentPeriod(DbSvr dbSvr) {
		return dbSvr.queryFirstRow("finance_gl_acctclose.16",
				new Object[] { Constants.STR_SYSCODE_GL });
	}

	/**
	 * 判断是否生成FA自动摊销单据
	 * 
	 * @param form
	 * @param dataMsgBus
	 */
	private void checkPlZo(AbstractForm form, DataMsgBus dataMsgBus,DbSvr dbSvr) {
		// Passes only when the client did not flag "hasNotTranPlAcct" as "Y" and every
		// profit-and-loss leaf account balances to zero. Otherwise it throws
		// finance_gl_acctclose_04.
		String hasNotTranPlAcct = dataMsgBus.getString("hasNotTranPlAcct");
		
		boolean plptOk = this.getPlpt(form,dataMsgBus,dbSvr);

		if (!"Y".equalsIgnoreCase(hasNotTranPlAcct) && plptOk) {
			return;
		}
			throw new CodeException("finance_gl_acctclose_04");
		
	}
	
	/**
	 * Same test as checkPlZo, but it reports finance_gl_acctclose_17 with the bus year and month
	 * as arguments.
	 */
	private void checkPlZo1(AbstractForm form, DataMsgBus dataMsgBus,DbSvr dbSvr) {
		String year = IsNull(dataMsgBus.getString("year"));
		String month = IsNull(dataMsgBus.getString("month"));
		String hasNotTranPlAcct = dataMsgBus.getString("hasNotTranPlAcct");
		
		boolean plptOk = this.getPlpt(form,dataMsgBus,dbSvr);

		if (!"Y".equalsIgnoreCase(hasNotTranPlAcct) && plptOk) {
			return;
		}
			throw new CodeException("finance_gl_acctclose_17", new String[] { year, month });
		
	}

	/**
	 * 判断各业务系统是否都结账
	 * 
	 * @param form
	 * @param dataMsgBus
	 */
	private void checkBussSys(AbstractForm form, DataMsgBus dataMsgBus,DbSvr dbSvr,String controlSec) {
		// The message names the GL system, and also the tax system in "ftc_va_" mode.
		StringBuffer msg=new StringBuffer();
		msg.append("总账系统");
		
		if(controlSec.equals("ftc_va_")){
			msg.append("或税务系统");
		}
		
		msg.append("不能月结！");
		
		java.util.List<java.util.Map> list = this.getOtherSys(form, dataMsgBus,dbSvr);
		// 存在未结账的的业务系统
		if (list != null && list.size() > 0) {
			// The throw sits inside the loop, so only the first unclosed business system is
			// reported.
			for (Map map : list) {
				throw new BusinessException("【" + map.get("cSubName")
						+ "】系统没有月结，" +msg.toString()) ;
			}
		}
	}

	// 查找没有结账业务系统集合的方法
	public List<Map> getOtherSys(AbstractForm form,DataMsgBus dataMsgBus,DbSvr dbSvr) {
		// Returns one entry per business system that the configured query reports for the bus
		// period with an empty isClos or isPre. A "null" text counts as empty through IsNull.
		List<Map> list = new ArrayList<Map>();
		
		String year = IsNull(dataMsgBus.getString("year"));
		String month = IsNull(dataMsgBus.getString("month"));
		
		List l= dbSvr.queryForList("finance_gl_acctclose.test_other_system_close", new Object[] { year, month });
		int i = 0;
		for(Object o : l) {
			Object isClos = ((Map)o).get("isClos");
			Object isPre = ((Map)o).get("isPre");
			// 两个标志任一为空即视为该业务系统未结账
			if(IsNull(isClos).equals("") || IsNull(isPre).equals("") ) {
				i++;
				
				Map map = new HashMap();
				map.put("isOtherClose", "false");
				map.put("cSubName", ((Map)o).get("cSubName"));
				list.add(map);
			}
		}

		return list;
	}

	// 判断损益类末级科目余额是否都为零
	public boolean getPlpt(AbstractForm form,DataMsgBus dataMsgBus,DbSvr dbSvr) {
		
		// Profit-and-loss balances are checked per leaf account for the bus year and month. The
		// result is true only if every one is zero at currency precision.
		MathUtil math = MathUtil.getMathUtil();
		
		
		List list1=new ArrayList();
		String year = IsNull(dataMsgBus.getString("year"));
		String month = IsNull(dataMsgBus.getString("month"));
		
		StringBuilder sb = new StringBuilder();
	   
	    // The query keeps only accounts whose type has iProLo=1, that are leaves and that are
	    // active.
	    sb.append("SELECT a.cGUID id,a.cCode code,a.cName name,a.iBalanceDir dir,a.iProfitLoss checked,c.iInitAMT,c.iDebitAMT,c.iCreditAMT FROM GL_Account a,GL_AccountType b,GL_AccountBook c where a.cAcctTypeGUID=b.cGUID and a.cGUID=c.cAcctGUID and c.iYear=?")
                             .append(" and c.iMonth=?").append(" and b.iProLo=").append(1).append(" and a.iLeaf=").append(1).append(" and a.iStatus=").append(1);
        
	    List<Map> list = dbSvr.executeQuery(new Eso(sb.toString(), new Object[] { year, month }));   //获取结果列表
	    int numberCount = 0;
	    for(Map map :list) {
	        String dir = "1";
	        BigDecimal iInitAMT = (BigDecimal) map.get("iInitAMT");
	        BigDecimal iDebitAMT = (BigDecimal) map.get("iDebitAMT");
	        BigDecimal iCreditAMT = (BigDecimal) map.get("iCreditAMT");
	        BigDecimal sumThis;
	        if (map.get("dir") == null) {
	            throw new CodeException("finance_gl_autotrans_001", new String[] { "科目余额方向" });
	        }
	        // Direction "1" gives init+debit−credit, otherwise init+credit−debit. Init 100, debit
	        // 30, credit 50 gives 80 for direction 1 and 120 for any other.
	        if (dir.equals(map.get("dir").toString())) {
	            sumThis = iInitAMT.add(iDebitAMT).subtract(iCreditAMT);
	        } else {
	            sumThis = iInitAMT.add(iCreditAMT).subtract(iDebitAMT);            
	        }
	        
	        // Names of accounts with a non-zero balance are collected; the method only tests
	        // whether that list is empty.
	        if(!math.isZero(sumThis, Constants.INT_TYPE_CUR)) {
	        	numberCount++;
	        	list1.add(map.get("name"));
	        }
	                    
	    }
	    
	    return list1.size()==0?true:false;
	}


	// 取出数据库已有的账套名
	private Map getAcctName(String CTnumber) {
		// Reads AccName and dbname for an account id from "xtdbsvr"; the cleanup path uses the
		// "dbname" key to match sessions.
		DbSvr dbSvr = DbSvr.getDbService("xtdbsvr");
		Map map = null;
		StringBuffer sb = new StringBuffer();
		sb.append("select AccName,dbname from AccInfo where AccId=?");
		map = dbSvr.load(new Eso(sb.toString(), new Object[] { CTnumber }));
		return map;
	}
	
    /**
     * A missing PT_csgl row or a "null" value yields "".
     */
    private String getPrefer(DbSvr dbSvr,String code){
    	return IsNull(dbSvr.getStringResult("select realvalue from PT_csgl where code=?", new Object[]{code}));
    }
	/**
	 * Delegates with a null acctcode; the close path calls the eight-argument overload directly.
	 */
	private static void saveVocher(DbSvr dbSvr,String check1, String profitcode,String vouchtype,String year, String month,String editionCode) {
		saveVocher(dbSvr,check1, profitcode,null, vouchtype, year, month,editionCode);
	}
	/**
	 * Flow: checkOrSaveVocher returns voucher data; if non-empty, PzService saves it and returns
	 * an id. If the id is non-empty, the period's voucher codes are renumbered, the voucher may be
	 * audited, and it is then posted to the ledger.
	 */
	private static void saveVocher(DbSvr dbSvr,String check1, String profitcode,String acctcode,String vouchtype,String year, String month,String editionCode) {
		
		DbSvr dbSvr1 =dbSvr==null?DbSvr.getDbService(null):dbSvr;
				
		CheckVoucherPlugin1 checkVoucherPlugin = new CheckVoucherPlugin1();
		PzService pz = (PzService) Context.getBean("PzService");
			try{
				// An empty result from checkOrSaveVocher means no voucher is saved or posted, and
				// the method returns normally.
				String vc = IsNull(checkVoucherPlugin.checkOrSaveVocher(dbSvr1,check1, profitcode,acctcode, vouchtype, year,month,editionCode));
		        String vouchId = "";
				if(!vc.equals("")){
					vouchId =  IsNull(pz.saveVoucher(vc));
				}
				if (!vouchId.equals("")) {
						// Failures other than CodeException or BusinessException in renumbering,
						// audit or posting are printed and then raised as a BusinessException.
						try {
							new PzManager().tidyPzCode(year, month, vouchtype);
							auditVouch(dbSvr1, vouchId);
							//凭证生成总账分录
							new GlVoucherWriteAccount().addGlAccountAndAssitBook(vouchId, "system");
						} catch (Exception e) {
							if (e instanceof CodeException) {
								throw (CodeException) e;
							} else if (e instanceof BusinessException) {
								throw (BusinessException) e;
							} else {
								e.printStackTrace();
								throw new BusinessException(IsNull(e.getMessage()));
							}
						}
				}
			}catch(Exception e){
				e.printStackTrace();
				String messge=IsNull(e.getMessage());
				if(!messge.equals("")){
					messge=messge+"!";
				}
				throw new BusinessException("利润分配结转凭证不符合要求："+messge);
			}
	}

	/**
	 * Returns the GUID of the period's voucher with itrantype '104', or "" when none exists.
	 */
	private String getVouId(String year, String month,DbSvr dbSvr) {
		
		return IsNull(dbSvr.getStringResult("select cguid from gl_voucher where iyear=? and imonth=? and itrantype='104'", new Object[]{year,month}));
		
	}

	/**
	 * Auditing happens only if GL_IsFVAuditPrePost or U3_GL_AutoCheck is "y" or "true"; otherwise
	 * the voucher is left unchanged.
	 */
	private static void auditVouch(DbSvr dbSvr,String cGUID) {
		String isFVAuditPrePost=IsNull(Prefer.get("GL_IsFVAuditPrePost"));
		String autoCheck=IsNull(Prefer.get("U3_GL_AutoCheck"));
		if(isFVAuditPrePost.equalsIgnoreCase("y") || isFVAuditPrePost.equalsIgnoreCase("true")
			|| autoCheck.equalsIgnoreCase("y") ||autoCheck.equalsIgnoreCase("true")){
			
			DbSvr dbSvr1 =dbSvr==null?DbSvr.getDbService(null):dbSvr;
			String cAuditorGUID="system";
			String dAuditDate=new java.sql.Timestamp(SecurityService
					.getLoginDate().getTime()).toString();
			// Timestamp.toString starts with yyyy-mm-dd, so keeping 10 characters keeps only the
			// login date.
			if (dAuditDate.length() > 10) {
				dAuditDate = dAuditDate.substring(0, 10);
			}
			String cAuditMemo="审核通过";
			int iAuditStatus=1;
		String cTimeStamp=new java.sql.Timestamp(SecurityService
				.getLoginDate().getTime()).toString();
		if (cTimeStamp.length() > 18) {
			cTimeStamp = cTimeStamp.substring(0, 18);
		}
			
			String sql = "update gl_voucher set cAuditorGUID=?,dAuditDate=?,cAuditMemo=?,iAuditStatus=?,cTimeStamp=? where cGUID=?";
	        dbSvr1.update(sql,new Object[]{cAuditorGUID,dAuditDate,cAuditMemo,iAuditStatus,cTimeStamp,cGUID});
		}
	}

	/**
	 * 判断是明细科目还是汇总科目，从GL_Account表中取值加以判断
	 * 
	 * @name:IsLeafAcct
	 * @return:boolean
	 */
	private boolean IsLeafAcct(String ccode,DbSvr dbSvr) {

		// Only an iLeaf value of exactly "1" counts as a leaf. An unknown code yields "" and so
		// returns false.
		if (!IsNull(dbSvr.getStringResult(
				" SELECT a.iLeaf FROM GL_Account a where a.cCode=?",
				new Object[] { ccode })).equals("1")) {
			return false;
		}
		return true;

	}

	/**
	 * 判断是否为辅助核算项目
	 * 
	 * @param ccode
	 * @return
	 */
	private boolean isFuzhu(String ccode,DbSvr dbSvr) {
		
		// True when the active account has at least one GL_AccountLine row linked to it.
		String sql="select a.ccode from gl_account a,gl_accountline b where a.cguid=b.cacctguid  and  a.istatus=1 and a.ccode=?";
		return dbSvr.isHasResult(sql, new Object[]{ccode});

	}


	/**
	 * 获取科目代码
	 * 
	 * @param type,dbSvr
	 * @return
	 */
	private String getAcct(String type,DbSvr dbSvr) {
	
		// Looks up the account code on an active transfer-voucher line for the given transfer
		// type, or returns "" when none is found.
		String sql="SELECT b.cCode acctcode  FROM GL_TransferVoucherLine a JOIN GL_Account b ON a.cAcctGUID=b.cguid  WHERE a.iTranfType=? and a.iStatus=1 and b.iStatus=1 ";
		return IsNull(dbSvr.getStringResult(sql, new Object[] { type }));

	}	
	/**
	 * 获得损益凭证生成条件
	 * @param year,month,ccode,dbSvr
	 * @return
	 */
	private Map getPlptMap(String year,String month,String ccode,DbSvr dbSvr) {
		// Returns the account's direction, signed amount balance "dc", quantity balance "dq", GUID
		// and unit for one period, using the same direction rule as getPlpt.
		StringBuilder sb=new StringBuilder();
		
	    sb.append("SELECT a.cGUID id,a.cCode code,a.cName name,a.iBalanceDir dir,a.iProfitLoss checked,a.cUOMGUID cunit,c.iInitAMT,c.iDebitAMT,c.iCreditAMT,c.iInitQTY,c.iCreditQTY,c.iDebitQTY FROM GL_Account a,GL_AccountType b,GL_AccountBook c where a.cAcctTypeGUID=b.cGUID and a.cGUID=c.cAcctGUID and c.iYear=?")
                             .append(" and c.iMonth=?").append(" and  a.cCode=?").append("  and a.iStatus=1");
	    Map map = dbSvr.load(new Eso(sb.toString(), new Object[] { year, month, ccode }));
	    
	    String dir = "1";
        BigDecimal iInitAMT = (BigDecimal) map.get("iInitAMT");
        BigDecimal iDebitAMT = (BigDecimal) map.get("iDebitAMT");
        BigDecimal iCreditAMT = (BigDecimal) map.get("iCreditAMT");
		BigDecimal iInitQTY = (BigDecimal) map.get("iInitQTY");
		BigDecimal iDebitQTY = (BigDecimal) map.get("iDebitQTY");
		BigDecimal iCreditQTY = (BigDecimal) map.get("iCreditQTY");
        
        BigDecimal sumTotal;
		BigDecimal sumTotalQ ;
        if (map.get("dir") == null) {
            throw new CodeException("finance_gl_autotrans_001", new String[] { "科目余额方向" });
        }
        // Quantities follow the amount rule: direction "1" gives init+debit−credit for both.
        if (dir.equals(map.get("dir").toString())) {
            sumTotal = iInitAMT.add(iDebitAMT).subtract(iCreditAMT);
			sumTotalQ = iInitQTY.add(iDebitQTY).subtract(iCreditQTY);
        } else {
            sumTotal = iInitAMT.add(iCreditAMT).subtract(iDebitAMT);  
			sumTotalQ = iInitQTY.add(iCreditQTY).subtract(iDebitQTY);  
        }
        Map map1 = new HashMap();
		map1.put("dir", map.get("dir"));
		map1.put("dc", sumTotal);
		map1.put("dq", sumTotalQ);
		map1.put("acctId", map.get("id"));
		map1.put("cunit", map.get("cunit"));
		return map1;

	}

	

	/**
	 * Loads one active account with its type's profit-and-loss flag; iAcctItem is returned as the
	 * text 否 or 是.
	 */
	private Map getCodeMap(String code,DbSvr dbSvr) {		
		StringBuffer sb = new StringBuffer();
		sb.append(
                 "SELECT a.cGUID,a.ccode code,a.cname name,(CASE WHEN a.iAcctItem = '0' THEN '否' ELSE '是' END) as iAcctItem,b.iProLo codeplo ,a.ileaf codeleaf,a.iBank codebank,a.iCash codecash , a.iCashFlow codecashflow,a.iBalanceDir codedir,a.cUOMGUID codeunit FROM GL_Account a,GL_AccountType b where a.cAcctTypeGUID=b.cGUID and a.iStatus=1 ")
         .append(" and a.cCode=?").append(" order by a.ccode asc");
		return dbSvr.load(new Eso(sb.toString(),new Object[] { code }));
	     

	}

	/**
	 * Joins the names of the account's active assist item types, sorted by name, into a comma
	 * list; for example rows A and B give "A,B".
	 */
	private String getFzhscode(String code,DbSvr dbSvr) {
		StringBuffer sbFromConn = new StringBuffer(); 
		StringBuffer sbFromConn1 = new StringBuffer(); 
		String fzhscode = "";
	    sbFromConn.append("SELECT b.cName as cname  FROM GL_AccountLine a,GL_AcctItemType b,gl_account c  where a.cAcctGUID=c.cguid and a.cAcctItemTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1 and c.ccode=?").append("  order by b.cName");
	    List list=dbSvr.executeQuery(new Eso(sbFromConn.toString(),new Object[] { code }));
	    if(list!=null && list.size()>0){
	    for (Object o : list) {
	    	sbFromConn1.append(IsNull(((Map)o).get("cname"))).append(",");	      
	    }
	    }else{
	    	sbFromConn1.append("");
	    }
	    // Drops the trailing comma added after the last name.
	    if(sbFromConn1.length()>1){
	       fzhscode = IsNull(sbFromConn1.substring(0,sbFromConn1.length()-1));
	    }else {
	       fzhscode = IsNull(sbFromConn1.toString().trim());
	    }
	    
	    return fzhscode;
	}
	
	/**
	 * Returns a comma list of the codes of active leaf accounts whose full code starts with the
	 * given account's full code.
	 */
	private String getSubCode(String code,DbSvr dbSvr) {
		StringBuffer sbFromConn1 = new StringBuffer(); 
		String subcode = "";
		String sql="select cguid,ccode,cfullcode from gl_account where cfullcode like ? and ileaf=1 and istatus=1 ";
		// For an unknown code, getFullCode returns "", so the pattern is "%" and every active leaf
		// account matches.
		List list1=dbSvr.getListResult(sql, new Object[] { getFullCode(code,dbSvr) + "%" });
	    if (list1 != null && list1.size() > 0) {
	    for (Object o : list1) {
	      sbFromConn1.append(IsNull(((Map)o).get("ccode"))).append(",");	      
	    }
	    }
	  
	    if(sbFromConn1.length()>1){
	       subcode = sbFromConn1.substring(0,sbFromConn1.length()-1);
	       
	    } 
	    return IsNull(IsNull(subcode));
	}

	/**
	 * Returns "" when there is no active account with that code.
	 */
	private String getFullCode(String code,DbSvr dbSvr) {
		
	  return IsNull(dbSvr.getStringResult("select cfullcode from  gl_account where ccode=? and istatus=1", new Object[] { code }));
	  
	}
	/**
	 * Null or any text that trims to "null" in any case becomes ""; other values are returned
	 * untrimmed.
	 */
	private static String IsNull(Object obj) {
		if (obj == null){
			return "";
		}else if(obj.toString().trim().equalsIgnoreCase("null")){
			return "";
		}else{
			return obj.toString();
		}
	}
	/**
	 * Null, empty or "null" text becomes "0"; other values are returned trimmed.
	 */
	private String IsBig(Object obj) {
		if (obj == null || IsNull(obj).equals("")){
			return "0";
		}else if(obj.toString().trim().equalsIgnoreCase("null")){
			return "0";
		}else{
			return obj.toString().trim();
		}
	}

	/**
	 * Passes straight through to the base plugin.
	 */
	public void setValue(String name, String value) {
		super.setValue(name, value);
	}

}
