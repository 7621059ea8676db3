/*
 * Answers two questions against the database: whether the general-ledger subsystem is initialised,
 * and whether an account already carries amounts in GL_AccountBook. checkAccountInit reads
 * CO_SysInit through the inherited getDbService(). checkUse_GL_AccountEdit_Finish_0 builds a
 * parameterised Eso and runs it on the "dbsvr" bean taken from Context. The two checks share no
 * state and can be called in any order.
 */
package com.meltavan.u3.finance.fainit;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckAccountUtil extends SqlPlugin{
	
	
	   
    /**
     * Returns true only when CO_SysInit has a GL row and the first row's iInitState prints as "1".
     * No rows gives false, and a null state becomes "null", which is also false. examKey is not
     * read.
     */
    public boolean checkAccountInit(String examKey){
    	 
    	boolean bfgl = false;
    	String sql = "select iInitState from CO_SysInit where cSubSysCode='GL' or cSubSysCode='gl'";//是否启用了总帐接口
		List sys = this.getDbService().getListResult(sql);
		bfgl = !sys.isEmpty();
		if(bfgl){
			Map sysmap = (Map)sys.get(0);
		    String state = sysmap.get("iInitState") + "";
		    if(state.equals("1")){
				bfgl = true;
			}else{
				bfgl = false;
			}
		}
		
        return bfgl;
    }

	public void setValue(String key, String value) {

	}
	//判断该科目是否已在科目总账中使用
	public HashMap checkUse_GL_AccountEdit_Finish_0(String acctGuid){
		// The result always holds rtnflag and rtnmsg as strings: "false" with the in-use message
		// at the first non-zero amount, otherwise "true" with an empty message.
		HashMap hashMap=new HashMap();
		String delUseSql="select iInitAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,iDebitAMT_F,iCreditAMT_F , iInitAMT,iYearDebitAMT,iYearCreditAMT,iDebitAMT,iCreditAMT from GL_AccountBook where cAcctGUID={acctGuid}";
		Map param = new HashMap();
		param.put("acctGuid", acctGuid);
		Eso eso = new SqlInfo(delUseSql).getEso(param);
		List delUseList=((DbSvr) Context.getBean("dbsvr")).executeQuery(eso);
		// With no rows for the account the loop is skipped and the method reports "true".
		Boolean isOver = delUseList.isEmpty() ? false : true;
		if(isOver){
			for(int i=0; i<delUseList.size() ;i++){
					Map delUse=(Map)delUseList.get(i);
					// A null column or missing key concatenates to "null" and counts as 0; any
					// other text must parse as a double, or NumberFormatException leaves the
					// method.
					Double iInitAMT_F=(delUse.get("iInitAMT_F")+"").equalsIgnoreCase("null") ? 0d: Double.parseDouble(delUse.get("iInitAMT_F")+"");
					Double iYearDebitAMT_F=(delUse.get("iYearDebitAMT_F")+"").equalsIgnoreCase("null") ? 0d: Double.parseDouble(delUse.get("iYearDebitAMT_F")+"");
					Double iYearCreditAMT_F=(delUse.get("iYearCreditAMT_F")+"").equalsIgnoreCase("null") ? 0d: Double.parseDouble(delUse.get("iYearCreditAMT_F")+"");
					Double iDebitAMT_F=(delUse.get("iDebitAMT_F")+"").equalsIgnoreCase("null") ? 0d: Double.parseDouble(delUse.get("iDebitAMT_F")+"");
					Double iCreditAMT_F=(delUse.get("iCreditAMT_F")+"").equalsIgnoreCase("null") ? 0d: Double.parseDouble(delUse.get("iCreditAMT_F")+"");
				// The five _F amounts are tested before the other five are even parsed, and the
				// first non-zero value ends the whole method, not just this row.
				if(iInitAMT_F!=0d){
					hashMap.put("rtnflag", "false");
					hashMap.put("rtnmsg", "该科目在科目总账中已使用！");
					return hashMap;
				}else if(iYearDebitAMT_F!=0d){
					hashMap.put("rtnflag", "false");
					hashMap.put("rtnmsg", "该科目在科目总账中已使用！");
					return hashMap;
				}else if(iYearCreditAMT_F!=0d){
					hashMap.put("rtnflag", "false");
					hashMap.put("rtnmsg", "该科目在科目总账中已使用！");
					return hashMap;
				}else if(iDebitAMT_F!=0d){
					hashMap.put("rtnflag", "false");
					hashMap.put("rtnmsg", "该科目在科目总账中已使用！");
					return hashMap;
				}else if(iCreditAMT_F!=0d){
					hashMap.put("rtnflag", "false");
					hashMap.put("rtnmsg", "该科目在科目总账中已使用！");
					return hashMap;
				}
									
					Double iInitAMT=(delUse.get("iInitAMT")+"").equalsIgnoreCase("null") ? 0d: Double.parseDouble(delUse.get("iInitAMT")+"");
					Double iYearDebitAMT=(delUse.get("iYearDebitAMT")+"").equalsIgnoreCase("null") ? 0d: Double.parseDouble(delUse.get("iYearDebitAMT")+"");
					Double iYearCreditAMT=(delUse.get("iYearCreditAMT")+"").equalsIgnoreCase("null") ? 0d: Double.parseDouble(delUse.get("iYearCreditAMT")+"");
					Double iDebitAMT=(delUse.get("iDebitAMT")+"").equalsIgnoreCase("null") ? 0d: Double.parseDouble(delUse.get("iDebitAMT")+"");
					Double iCreditAMT=(delUse.get("iCreditAMT")+"").equalsIgnoreCase("null") ? 0d: Double.parseDouble(delUse.get("iCreditAMT")+"");
				 // Example: a row whose _F amounts are all null or 0 and whose iDebitAMT is 12.5
				 // returns "false" here; a row with all ten amounts zero moves on to the next row.
				 if(iInitAMT!=0d){
					hashMap.put("rtnflag", "false");
					hashMap.put("rtnmsg", "该科目在科目总账中已使用！");
					return hashMap;
				}else if(iYearDebitAMT!=0d){
					hashMap.put("rtnflag", "false");
					hashMap.put("rtnmsg", "该科目在科目总账中已使用！");
					return hashMap;
				}else if(iYearCreditAMT!=0d){
					hashMap.put("rtnflag", "false");
					hashMap.put("rtnmsg", "该科目在科目总账中已使用！");
					return hashMap;
				}else if(iDebitAMT!=0d){
					hashMap.put("rtnflag", "false");
					hashMap.put("rtnmsg", "该科目在科目总账中已使用！");
					return hashMap;
				}else if(iCreditAMT!=0d){
					hashMap.put("rtnflag", "false");
					hashMap.put("rtnmsg", "该科目在科目总账中已使用！");
					return hashMap;
				}	
										
					
			}		
		}
	
		hashMap.put("rtnmsg", "");
		hashMap.put("rtnflag", "true");
		return hashMap;
		
	}

}
