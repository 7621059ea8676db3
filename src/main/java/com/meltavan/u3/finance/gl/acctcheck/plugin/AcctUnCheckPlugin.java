/*
 * Reverses account check-offs on submit by loading the records for the distinct numbers in
 * "checkNos" with the search query, then deleting each check-off. After each delete it writes the
 * amounts back to voucher lines or to the initial check data. All four queries come from setValue
 * and must be set before such a submit arrives.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AcctUnCheckPlugin extends SqlPlugin implements SubmitListener{
	private SqlInfo deleAC;
	private SqlInfo updtVL;
	private SqlInfo updtACI;
	private SqlInfo searchSql;

	public void setValue(String k, String v) {
		if("deleAcctCheckSql".equals(k)){
			deleAC = this.createSqlWithId(v);
		}else if("updtVoucherLnSql".equals(k)){
			updtVL = this.createSqlWithId(v);
		}else if("updtAcctCheckIniSql".equals(k)){
			updtACI = this.createSqlWithId(v);
		}else if("searchAcctCheckSql".equals(k)){
			searchSql = this.createSqlWithId(v);
		}
		
		
	}

	
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		
		if(!StringUtil.isBlank(bus.getString("checkNos"))){
			
			// One message is reused for every row; each pass overwrites the four keys the delete
			// and write-back queries read.
			DataMsgBus msg = new DataMsgBus();
			
			DbSvr dbs = this.getDbService();
			
			String mark = "";
			StringBuilder whereSql = new StringBuilder("");
			List<Object> params = new ArrayList<Object>();
			Set ids = new HashSet();
			// A value such as "[12,15,12]" becomes "12,15,12" after the brackets and one leading
			// or trailing comma are stripped.
			String checkNos = bus.getString("checkNos").replace("[", "").replace("]", "");
			
			if(checkNos.startsWith(",")){
				checkNos = checkNos.substring(1);
			}
			if(checkNos.endsWith(",")){
				checkNos = checkNos.substring(0, checkNos.length()-1);
			}
			String[] nos = checkNos.split(",");
			
			// The set drops repeats, so "12,15,12" gives two numbers; set order is unspecified,
			// but placeholders and values are added together and stay aligned.
			for(String no : nos){
				ids.add(no);
			}
			
			for(Object no : ids){
				if(whereSql.length() >0){
					whereSql.append(" or iCheckNo = ?");
				}else{
					whereSql.append("iCheckNo = ?");
				}
				params.add(no);
			}
			
			// The literal text "whereSql" in the raw search SQL becomes "iCheckNo = ? or iCheckNo
			// = ?" with one bound value per number.
			String wh = searchSql.getRawSql().replace("whereSql", whereSql.toString());
			List<Map> maps = dbs.getListResult(wh, params.toArray());
			for(Map map : maps){
				msg.send("cEntryGUID", map.get("cEntryGUID"));
				msg.send("cGUID", map.get("cGUID"));
				msg.send("iCheckAMT", (BigDecimal)map.get("iCheckAMT"));
				msg.send("iCheckAMT_F", (BigDecimal)map.get("iCheckAMT_F"));

				int i = dbs.execute(deleAC.getEso(msg));
				// Write-back runs only when the delete removed at least one row.
				if(i > 0){

					// A log line is written when the check number changes, so rows grouped by
					// iCheckNo give one line per check.
					if(!mark.equals(map.get("iCheckNo").toString())){
						bus.log("反核销["+ map.get("cVouName") +"]");
						mark = map.get("iCheckNo").toString();
					}
					// iInitBalance "0" sends the write-back to voucher lines; any other value
					// sends it to the initial check data.
					if(map.get("iInitBalance").toString().equals("0")){
						System.out.println("反写凭证行表:"+dbs.execute(updtVL.getEso(msg)));
					}else{
						System.out.println("反写往来核销初始数据表:"+dbs.execute(updtACI.getEso(msg)));
					}
				}
			}
		}
	}
}
