package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.util.PzBudgetUtil;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PzService implements U3GeneralLedge{

	/**
	 * The field has the same name as its type, so every PzManager.x(...) call below goes through
	 * this instance field, not through a static method.
	 */
	private PzManager PzManager;

	/**
	 * 检查父科目预算
	 * 
	 * @param String
	 * @param Map
	 * @return Map
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public Map checkParentAcctBudget(String cParentAcctGUID,Map m){
		
		Map result = new HashMap();
		List<Map> checkArr = new ArrayList<Map>();
		getAllSubLeafAcctsLM(cParentAcctGUID, checkArr);
		
		String pzGUID = m.get("pzGUID") == null ? "":m.get("pzGUID").toString();
		// dVouDate is required; a missing value throws NullPointerException. A missing pzGUID
		// becomes "".
		String dVouDate = m.get("dVouDate").toString();
		Map<String, String> vouCurPeriod = getPeriod(dVouDate);
		String year = vouCurPeriod.get("iYear").toString();
		String month = vouCurPeriod.get("iMonth").toString();
		
		Map mm = new HashMap();
		BigDecimal jfs_t = new BigDecimal("0.0");
		BigDecimal dfs_t = new BigDecimal("0.0");
		BigDecimal je_t = new BigDecimal("0.0");
		BigDecimal ye_t = new BigDecimal("0.0");
		
		List<Map> arr = new ArrayList<Map>();
		for(Map map:checkArr){
			String acctGUID = map.get("cGUID").toString();
			String iBalanceDir = map.get("iBalanceDir").toString();
			Map m1 = new HashMap();
			m1.put("acctGUID", acctGUID);
			m1.put("iBalanceDir", iBalanceDir);
			arr.add(m1);
			
		}
		
		mm.put("checkArr",arr);
		mm.put("pzGUID", pzGUID);
		mm.put("dVouDate", dVouDate);
		mm.put("cParentAcctGUID", cParentAcctGUID);
		
		Map<String,String> budgetM = new HashMap();
		// A null result means the parent has no budget or its ctrlType is i013, and then no budget
		// check is made.
		Map r = checkBudgetForReOrg(mm);
		if(r == null){
			return null;
		}else{
			jfs_t = new BigDecimal(r.get("jfs_total").toString());
			dfs_t = new BigDecimal(r.get("dfs_total").toString());
			je_t = new BigDecimal(r.get("je_total").toString());
			ye_t = new BigDecimal(r.get("ye_total").toString());
		}
		List<Map> list = (ArrayList<Map>) m.get("checkArr");
		Map currentInput1 = new HashMap();	
		for(Map rr:arr){
			currentInput1.put(rr.get("acctGUID"), rr.get("iBalanceDir"));
		}
		// 叠加本次录入中属于该父科目下级科目的金额
		for(Map map:list){
			if(currentInput1.containsKey(map.get("acctGUID"))){
				String acctguid = map.get("acctGUID").toString();
				BigDecimal jfje = map.get("jfje")==null?new BigDecimal("0.0"):new BigDecimal(map.get("jfje").toString());
				BigDecimal dfje = map.get("dfje")==null?new BigDecimal("0.0"):new BigDecimal(map.get("dfje").toString());
				String iBalanceDir = currentInput1.get(acctguid).toString();
				jfs_t = jfs_t.add(jfje);
				dfs_t = dfs_t.add(dfje);
				// je_t and ye_t move in opposite directions for this entry. With iBalanceDir 1,
				// jfje 100 and dfje 30, je_t rises by 70 and ye_t falls by 70.
				je_t = je_t.add(new BigDecimal(iBalanceDir).multiply(jfje.subtract(dfje)));
				ye_t = ye_t.subtract(new BigDecimal(iBalanceDir).multiply(jfje.subtract(dfje)));
			}
		}

		Map curAcctMap = new HashMap();
		String key = cParentAcctGUID;
		Map curAcctParentMsg = PzManager.getKmByGUID_Map(cParentAcctGUID);
		String iBalanceDir = curAcctParentMsg.get("iBalanceDir").toString();
		String cName = curAcctParentMsg.get("cName").toString();
		Map curAcct = new HashMap();
		curAcct.put("acctName", cName);
		curAcct.put("acctGUID", curAcctParentMsg.get("cGUID"));
		curAcct.put("acctOrient", iBalanceDir);
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		
		// If dVouDate does not parse as yyyy-MM-dd, the budget lookup falls back to the current
		// date.
		try {
			date = format.parse(dVouDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Map budgetM_ = PzBudgetUtil.getAcctBudget(cParentAcctGUID, date, null);
		Map amtCtrlM = null;
		
		if(budgetM_ == null){
			return null;
		}
		else if("i013".equals(budgetM_.get("ctrlType"))){
			return null;
		}else{
			
			amtCtrlM = PzBudgetUtil.getBudAmtCtrlType(Integer.parseInt(year), Integer.parseInt(month), cParentAcctGUID, null);
			budgetM_.putAll(amtCtrlM);
			curAcct.put("budgetM", budgetM_);
			curAcct.put("fzhsM", null);
		}
		
		if(curAcctMap.containsKey(key)){
			Map te = (Map) curAcctMap.get(key);
			BigDecimal aa = new BigDecimal(te.get("je").toString());
			BigDecimal bb = new BigDecimal(te.get("jf").toString());
			BigDecimal cc = new BigDecimal(te.get("df").toString());
			
			curAcct.put("je", aa);
			curAcct.put("jf", bb);
			curAcct.put("df", cc);
		}else{
			curAcct.put("je", "0.0");
			curAcct.put("jf", "0.0");
			curAcct.put("df", "0.0");
		}
		
		curAcctMap.put(key, curAcct);
	        
		String msg = "";
		String remainMsg = "";
		Map row = (Map) curAcctMap.get(key);
		Map budget = (Map)row.get("budgetM");

		if(budget == null || budget.get("amtCtrlType") == null){
			return null;
		}
		else {
			String amtCtrlType = budget.get("amtCtrlType").toString();
			BigDecimal budgetAmt = new BigDecimal(budget.get("budgetAmt").toString());
			String ctrlType = budget.get("ctrlType").toString();
			String budgetType = budget.get("budgetType").toString();
			String budgetTypeStr = "";
			
			// An unknown budgetType leaves the period label empty.
			if("i001".equals(budgetType)){
				budgetTypeStr = "年";
		    }else if("i002".equals(budgetType)){
		    	budgetTypeStr = "半年";
		    }else if("i003".equals(budgetType)){
		    	budgetTypeStr = "季度";
		    }else if("i004".equals(budgetType)){
		    	budgetTypeStr = month+"月";
		    }
			int DecLen = 2;
		    // An unset or empty preference gives 2 decimals; a non-numeric value throws
		    // NumberFormatException.
		    String GL_Param_CurrDecLen = Prefer.get("GL_Param_CurrDecLen");
		    if(GL_Param_CurrDecLen == null || "".equals(GL_Param_CurrDecLen)){
		    	DecLen = 2;
		    }else{
		    	DecLen = Integer.parseInt(GL_Param_CurrDecLen);
		    }
		 
		   if("i009".equals(amtCtrlType)){
		        // Only an amount strictly above the budget is reported; an equal amount passes.
		        // Rounding applies to the message text, not to the comparison: 1000.004 against
		        // 1000 is reported as 1000.00.
		        if(jfs_t.compareTo(budgetAmt)>0){
		        	// ctrlType i015 writes to msg and i014 to remainMsg. Any other ctrlType
		        	// produces no message even when the budget is exceeded.
		        	if("i015".equals(ctrlType)){
		        		msg += curAcct.get("acctName")+budgetTypeStr+" 的借方发生额:"+ jfs_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        } else if("i014".equals(ctrlType)){
			        	remainMsg += curAcct.get("acctName")+budgetTypeStr+" 的借方发生额:"+ jfs_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        }
		        }
		   }else if("i010".equals(amtCtrlType)){
		        if(dfs_t.compareTo(budgetAmt)>0){
		        	if("i015".equals(ctrlType)){
		        		msg += curAcct.get("acctName")+budgetTypeStr+" 的贷方发生额:"+ dfs_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        } else if("i014".equals(ctrlType)){
			        	remainMsg += curAcct.get("acctName")+budgetTypeStr+" 的贷方发生额:"+ dfs_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        }
		        }
		   }else if("i011".equals(amtCtrlType)){
		        // The net amount is signed by the parent account's balance direction, not by each
		        // leaf's.
		        if((new BigDecimal(iBalanceDir).multiply(jfs_t.subtract(dfs_t))).compareTo(budgetAmt)>0){
		        	if("i015".equals(ctrlType)){
		        		msg += curAcct.get("acctName")+budgetTypeStr+" 的发生净额:"+ (new BigDecimal(iBalanceDir).multiply(jfs_t.subtract(dfs_t))).setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        } else if("i014".equals(ctrlType)){
			        	remainMsg += curAcct.get("acctName")+budgetTypeStr+" 的发生净额:"+ (new BigDecimal(iBalanceDir).multiply(jfs_t.subtract(dfs_t))).setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        }
		        }
		   }else if("i012".equals(amtCtrlType)){
		        if(ye_t.compareTo(budgetAmt)>0){
		        	if("i015".equals(ctrlType) && ye_t.compareTo(budgetAmt)>0){
		        		msg += curAcct.get("acctName")+budgetTypeStr+" 的余额:"+ ye_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        } else if("i014".equals(ctrlType) && ye_t.compareTo(budgetAmt)>0){
			        	remainMsg += curAcct.get("acctName")+budgetTypeStr+" 的余额:"+ (ye_t.setScale(DecLen, BigDecimal.ROUND_HALF_UP)) +",超过预算:"+budgetAmt.setScale(DecLen, BigDecimal.ROUND_HALF_UP)+"\n";
			        }
		        }
		   }
		}
	        
		result.put("msg", msg);
		result.put("remainMsg", remainMsg);
		
		return result;
	}
	
	/**
	 * 汇总父科目下各子科目的发生额和余额
	 * 
	 * @param Map
	 * @return Map
	 */
	@SuppressWarnings("unchecked")
	public Map checkBudgetForReOrg(Map m){
		BigDecimal jfs_t = new BigDecimal("0.0");
		BigDecimal dfs_t = new BigDecimal("0.0");
		BigDecimal je_t = new BigDecimal("0.0");
		BigDecimal ye_t = new BigDecimal("0.0");
		
		Map result = new HashMap();
		List<Map> checkArr = (List<Map>) m.get("checkArr");
		
		// 当前凭证信息
		String pzGUID = m.get("pzGUID") == null ? "":m.get("pzGUID").toString();
		String dVouDate = m.get("dVouDate").toString();
		// Balances are read for the current period, while amounts are read for the voucher date's
		// control period.
		Map<String, String> currentPeriod = getPeriod();
		String currentYear = currentPeriod.get("iYear");
		String currentMonth = currentPeriod.get("iMonth");
		
		// 凭证日期对应的期间
		Map<String, String> vouCurPeriod = getPeriod(dVouDate);
		String year = vouCurPeriod.get("iYear").toString();
		String month = vouCurPeriod.get("iMonth").toString();
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		
		try {
			date = format.parse(dVouDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Map budgetM_ = new HashMap();
		Map amtCtrlM = new HashMap();
		Map curAcct = null;
		Map budgetM = null;
		Map fs = null;
		Map wjz = null;
		String[] msArr = null;
		String monthStr = null;
		String useCtrlMonth = "";
		String budgetTypeStr = null;
		String cParentAcctGUID = m.get("cParentAcctGUID").toString();
		
		// 获取传入的子科目的父科目的预算控制方式（半年，月等）和控制方式（预算内控制等）
		budgetM_ = PzBudgetUtil.getAcctBudget(cParentAcctGUID, date, null);
		if(budgetM_ == null){
			return null;
		}else if("i013".equals(budgetM_.get("ctrlType"))){
			return null;
		}else{
			amtCtrlM = PzBudgetUtil.getBudAmtCtrlType(Integer.parseInt(year), Integer.parseInt(month), cParentAcctGUID, null);
			budgetM_.putAll(amtCtrlM);
			budgetTypeStr = budgetM_.get("budgetType").toString();
			useCtrlMonth = PzBudgetUtil.getMonthStr(budgetTypeStr, Integer.parseInt(month));
			monthStr = useCtrlMonth;
		}
		
		Map curAcctMap = new HashMap();

		for(Map m1:checkArr){
			String cAcctGUID = m1.get("acctGUID").toString();
			String key = cAcctGUID;
			BigDecimal jf = new BigDecimal("0.0");
			BigDecimal df = new BigDecimal("0.0");
			
			// 科目信息
			Map KmMap = PzManager.getKmByGUID_Map(cAcctGUID);

			// Stops at the first unknown account and returns a map that holds only msg, without
			// the total entries.
			if(KmMap == null){
		        result.put("msg", "科目 " + cAcctGUID + " 不存在");
		        return(result);
			}else{
				fs = PzManager.getFs(cAcctGUID, null, year, monthStr, 2, pzGUID);
				BigDecimal jfs = null;
				BigDecimal dfs = null;
				if(fs == null || fs.get("iDebitAMT") == null){
					jfs = new BigDecimal("0.0");
				}else{
					jfs = new BigDecimal(fs.get("iDebitAMT").toString());
				}
				
				if(fs == null || fs.get("iCreditAMT") == null){
					dfs = new BigDecimal("0.0");
				}
				else{
					dfs = new BigDecimal(fs.get("iCreditAMT").toString());
				}
				
				jf = jf.add(jfs);
				df = df.add(dfs);
				
				String iBalanceDir = KmMap.get("iBalanceDir").toString();
				String cName = KmMap.get("cName").toString();
				
				jfs = jf != null ? jf : new BigDecimal("0.0");
				dfs = df != null ? df : new BigDecimal("0.0");
				BigDecimal je = new BigDecimal(iBalanceDir).multiply(jfs.subtract(dfs));

				curAcct = new HashMap();
				curAcct.put("acctName", cName);
				curAcct.put("acctGUID", KmMap.get("cGUID"));
				curAcct.put("acctOrient", iBalanceDir);
				budgetM = budgetM_;
				if(budgetM!=null){
					if(!"i013".equals(budgetM.get("ctrlType"))){

					   curAcct.put("budgetM", budgetM);
					   // A repeated account adds its amounts to the entry already stored under the
					   // same GUID.
					   if(curAcctMap.containsKey(key)){
						   Map temp = (Map) curAcctMap.get(key);
						   BigDecimal temp_je = new BigDecimal(temp.get("je").toString());
						   BigDecimal temp_jfs = new BigDecimal(temp.get("jf").toString());
						   BigDecimal temp_dfs = new BigDecimal(temp.get("df").toString());
						   								   
						   curAcct.put("je", temp_je.add(je));
						   curAcct.put("jf", temp_jfs.add(jfs));
						   curAcct.put("df", temp_dfs.add(dfs));
					   }else{
						   curAcct.put("je", je);
						   curAcct.put("jf", jfs);
						   curAcct.put("df", dfs);
					   }
					   curAcctMap.put(key, curAcct);
					   
					}
				}
			}
		}

		String monthName = "";
		Map currentMonthFs = null;
		// Keys are distinct account GUIDs, so an account listed twice in checkArr is still counted
		// only once in the totals.
		for(String k:(Set<String>)curAcctMap.keySet()){
			String cAcctGUID = k.split(",")[0];
			
			Map row = (Map)curAcctMap.get(k);
			Map budget = (Map)budgetM_;
			if("i001".equals(budgetTypeStr)){
				monthName = "年";
		    }else if("i002".equals(budgetTypeStr)){
		    	monthName = "半年";
		    }else if("i003".equals(budgetTypeStr)){
		    	monthName = "季度";
		    }else if("i004".equals(budgetTypeStr)){
		    	monthName = month+"月";
		    }
			// An account without amtCtrlType adds nothing to the totals.
			if(budget.get("amtCtrlType") == null){
		    }
			else{	        
				Map acctYE = PzManager.getKmYe(cAcctGUID, currentYear, currentMonth);
				currentMonthFs = PzManager.getFs(cAcctGUID, null, year, monthStr, 2, pzGUID);
				BigDecimal acc_temp_jfs = null;
				BigDecimal acc_temp_dfs = null;

				BigDecimal ye = acctYE != null ? new BigDecimal(acctYE.get("balance").toString()) : new BigDecimal("0.0");
		        
		        // 凭证日期所在控制期间的借贷发生额
				acc_temp_jfs = currentMonthFs == null || currentMonthFs.get("iDebitAMT")==null?new BigDecimal("0.0"):new BigDecimal(currentMonthFs.get("iDebitAMT").toString());
				acc_temp_dfs = currentMonthFs == null || currentMonthFs.get("iCreditAMT")==null?new BigDecimal("0.0"):new BigDecimal(currentMonthFs.get("iCreditAMT").toString());
								
				// 取控制期间的最后一个月
				msArr = useCtrlMonth.replace("(", "").replace(")", "").split(",");
				// Takes the last month of the control period. The month string is a parenthesised,
				// quoted, comma-separated list, so "('4','5','6')" gives "6".
				String lastMonth = msArr[msArr.length - 1].replace("'", "");
				
				// 未记账凭证的借贷金额
				wjz = PzManager.getWjzJe(cAcctGUID, null, year, lastMonth, pzGUID);
				BigDecimal wjz_je = wjz != null ? new BigDecimal(wjz.get("debit").toString()) : new BigDecimal("0.0");
				BigDecimal wjz_df = wjz != null ? new BigDecimal(wjz.get("credit").toString()) : new BigDecimal("0.0");
											
				String iBalanceDir = row.get("acctOrient").toString();

				// Unposted debit minus credit, signed by the balance direction, is taken off the
				// current-period balance. With direction 1, balance 500, unposted debit 80 and
				// credit 20, ye becomes 440.
				ye = ye.subtract((new BigDecimal(iBalanceDir)).multiply(wjz_je.subtract(wjz_df)));

				jfs_t = jfs_t.add(acc_temp_jfs);
				dfs_t = dfs_t.add(acc_temp_dfs);
				je_t = je_t.add((new BigDecimal(iBalanceDir)).multiply(acc_temp_jfs.subtract(acc_temp_dfs)));
				ye_t = ye_t.add(ye);
			}
		}
		result.put("jfs_total", jfs_t);
		result.put("dfs_total", dfs_t);
		result.put("je_total", je_t);
		result.put("ye_total", ye_t);
		
		return result;
	}
	
	/**
	 * 递归获取所有的叶子科目，结果追加到result中
	 * 
	 * @param String
	 * @param List<Map>
	 */
	@SuppressWarnings("unchecked")
	public void getAllSubLeafAcctsLM(String acctGUID,List<Map> result){
		// Leaves of this account are appended before descending into its non-leaf children. The
		// leaf query must return a list, because addAll throws on null. A null non-leaf list is
		// treated as having no children.
		List<Map> leaves = PzManager.getAllSubLeafAcctsLM(acctGUID);
		result.addAll(leaves);
		
		List<Map> nLeaves = PzManager.getAllSubNoLeafAcctsLM(acctGUID);
		
		if(nLeaves != null){
			for(Map nL:nLeaves){
				getAllSubLeafAcctsLM(nL.get("cGUID").toString(), result);
			}
		}
	}
	
	/**
	 * 检查余额控制
	 * 
	 * @param Map
	 * @return Map
	 */
	@SuppressWarnings("unchecked")
	public Map checkYe(Map m){
		Map result = new HashMap();
		List<Map> checkArr = (List<Map>) m.get("checkArr");// 凭证明细
		String pzGUID = m.get("pzGUID") == null ? "":m.get("pzGUID").toString();
		
		String dVouDate = m.get("dVouDate").toString();
		
		Map<String, String> currentPeriod = getPeriod();
		String currentYear = currentPeriod.get("iYear");
		String currentMonth = currentPeriod.get("iMonth");
		
		// 现金、往来、银行科目余额为负时的控制参数
		String asCtrl = getCS("GL_AsFABalenceNeg");
		// 其他科目余额为负时的控制参数
		String otCtrl = getCS("GL_OtFABalenceNe");
		
		Map groupMap = new HashMap();

		for(Map cur:checkArr){
			String cAcctCode = cur.get("acctGUID").toString();
			String key = cAcctCode;
			String jf = cur.get("jfje").toString();
			String df = cur.get("dfje").toString();
			Map fzhsM = cur.get("FZHS") == null ? null : (Map)cur.get("FZHS");

			// 获取科目
			Map KmMap = PzManager.getKmByGUID_Map(cAcctCode);

	        if(KmMap == null){
	        	result.put("msg", "凭证行 " + cur.get("iRows") + " 科目 不存在");
	        	return (result);
	        }else{
	        	String iBalanceDir = KmMap.get("iBalanceDir").toString();		// 科目方向
	        	int iCash = Integer.parseInt(KmMap.get("iCash").toString());
	        	int iContact = Integer.parseInt(KmMap.get("iContact").toString());
	        	int iBank = Integer.parseInt(KmMap.get("iBank").toString());
	        	String cAcctName = KmMap.get("cName").toString();
	
	        	// An empty amount string counts as zero, but a missing jfje or dfje throws at
	        	// toString above. With iBalanceDir 1, debit 200 and credit 50, je is 150.
	        	BigDecimal JF = jf != null && jf.length() > 0 ? new BigDecimal(jf) : new BigDecimal("0.0");
	        	BigDecimal DF = df != null && df.length() > 0 ? new BigDecimal(df) : new BigDecimal("0.0");
	
	        	BigDecimal je = new BigDecimal(iBalanceDir).multiply(JF.subtract(DF));
	        	
	        	Map curAcct = new HashMap();
	        	curAcct.put("iCash", iCash);
	        	curAcct.put("iContact", iContact);
	        	curAcct.put("iBank", iBank);
	        	curAcct.put("acctName", cAcctName);
	        	curAcct.put("acctOrient", iBalanceDir);
	
	        	if(fzhsM == null || fzhsM.isEmpty() || fzhsM.get("fzhs_fk")==null){
	        	}else{
	        		List kFzhs = (List)fzhsM.get("fzhs_fk");
	
	        		Map kFM = null;
	        		for(int i=0;i<kFzhs.size();i++){
	        			kFM = (Map) kFzhs.get(i);
	
	        			curAcct.put(kFM.get("cIDFieldName"), kFM.get("fk_cGUID"));
	        			curAcct.put(kFM.get("cIDFieldName").toString().replace("GUID", "Code"), kFM.get("fk_cCode"));
	        			curAcct.put(kFM.get("cIDFieldName").toString().replace("GUID", "Name"), kFM.get("fk_cName"));
	
	        			// The group key is the account GUID followed by ",field:guid" for each
	        			// assist item, in list order. The same assist values given in a different
	        			// order form a separate group.
	        			key += "," + kFM.get("cIDFieldName") + ":" + kFM.get("fk_cGUID");
	        		}
	        	}
	
	        	// Only je accumulates across rows of a group; the other fields come from the
	        	// latest row.
	        	if(groupMap.containsKey(key)){
	        		Map temp = (Map) groupMap.get(key);
	        		BigDecimal temp_je = new BigDecimal(temp.get("je").toString());
	        		temp_je = temp_je.add(je);
	
	        		curAcct.put("je", temp_je);
	        	}else{
	        		curAcct.put("je", je);
	        	}
	
	        	groupMap.put(key, curAcct);
			}
		}
		
		// When neither parameter is "control" or "remain", the result has no msg or remainMsg
		// entries.
		if(otCtrl.equals("control") || otCtrl.equals("remain") || asCtrl.equals("control") || asCtrl.equals("remain")){
			String msg = "";
			String remainMsg = "";
			for(String k:(Set<String>)groupMap.keySet()){
				String cAcctCode = k.split(",")[0];
				Map fzhsI = new HashMap();
				List<Map> fzhsL = new ArrayList<Map>();
				Map rowM = (Map)groupMap.get(k);
				int iCash = Integer.parseInt(rowM.get("iCash").toString());
				int iContact = Integer.parseInt(rowM.get("iContact").toString());
				int iBank = Integer.parseInt(rowM.get("iBank").toString());
				String cAcctName = rowM.get("acctName").toString();
				// Rebuilds the assist filter from the key. Parts that do not split into exactly
				// two pieces on ":" are skipped.
				for(int i=1;i<k.split(",").length;i++){
					String[] orisherStr = k.split(",")[i].split(":");
					if(orisherStr.length==2){
						fzhsI = new HashMap();
						fzhsI.put("cAssistFieldName", orisherStr[0]);
						fzhsI.put("cAssistDataGUID", orisherStr[1]);
						fzhsL.add(fzhsI);
						// Each assist item is appended to the account name as "-【code】name" for
						// the message.
						cAcctName += "-【"+rowM.get(orisherStr[0].replace("GUID", "Code"))+"】"+ rowM.get(orisherStr[0].replace("GUID", "Name"));
					}
				}
				BigDecimal atempje = new BigDecimal(rowM.get("je").toString());

				Map kmSubYeMap2 = null;
				if(fzhsL != null && fzhsL.size() > 0){
					kmSubYeMap2 = PzManager.getAssistYe(cAcctCode, fzhsL, currentYear, currentMonth);
				}else{
					kmSubYeMap2 = PzManager.getKmYe(cAcctCode, currentYear, currentMonth);
				}
				
				BigDecimal ye = kmSubYeMap2 != null ? new BigDecimal(kmSubYeMap2.get("balance").toString()) : new BigDecimal("0.0");
				ye = ye.add(atempje);
				// 凭证日期对应的期间
				Map<String, String> vouCurPeriod = getPeriod(dVouDate);
				String curYear = vouCurPeriod.get("iYear").toString();
				String curMonth = vouCurPeriod.get("iMonth").toString();
				
				Map wjzMap = PzManager.getWjzJe(cAcctCode, fzhsL, curYear, curMonth, pzGUID);
				BigDecimal wjz_je = wjzMap!=null && wjzMap.get("debit")!=null?new BigDecimal(wjzMap.get("debit").toString()) :new BigDecimal("0.0");
				BigDecimal wjz_df = wjzMap!=null && wjzMap.get("credit")!=null?(new BigDecimal(wjzMap.get("credit").toString())) :new BigDecimal("0.0");

				String acctOrient = rowM.get("acctOrient").toString();
				
				// In this method unposted amounts are added to the balance, together with this
				// voucher's grouped net amount. With direction 1, balance 100, je -150, unposted
				// debit 20 and credit 0, ye is -30.
				ye = ye.add(new BigDecimal(acctOrient).multiply(wjz_je.subtract(wjz_df)));
				// Zero passes; only a strictly negative balance is reported.
				if(ye.doubleValue() < 0){
					// An account flagged as cash, contact or bank uses the GL_AsFABalenceNeg
					// setting; all other accounts use GL_OtFABalenceNe.
					if(iCash==1 || iContact==1 || iBank==1){
						if(asCtrl.equals("control")){
							msg += cAcctName + " 的余额出现负数\n";
						}else if(asCtrl.equals("remain")){
							remainMsg += cAcctName + " 的余额出现负数\n";
						}
					}else{
						if(otCtrl.equals("control")){
							msg += cAcctName + " 的余额出现负数\n";
						}else if(otCtrl.equals("remain")){
							remainMsg += cAcctName + " 的余额出现负数\n";
						}
					}
				}
			}
				result.put("msg", msg);
				result.put("remainMsg", remainMsg);
		}
		
		return result;
	}
 /**
  * 判断凭证是否检查
  * 
  * @param Map
  * @return Map
  */
	public Map isCheck(Map m){
		// cGUID is required; a missing value throws NullPointerException.
		String cGUID = m.get("cGUID").toString();
		Map result = new HashMap();
		result.put("checkFlag", isVouCheck(cGUID));
		return result;
	}
}
