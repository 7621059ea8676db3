/*
 * When the "zero" flag is "1", removes groups whose subtotal balance is zero from a payables
 * balance report, then writes the summed subtotal debit and credit into the last row.
 * getConditionMap takes the row just before the first zero subtotal and records its union-column
 * values. doResult drops each zero subtotal together with the detail rows above it back to the
 * previous subtotal. It keeps only rows that differ from that recorded row in at least one column.
 */
package com.meltavan.u3.business.ap.report.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 过滤零余额的期初余额：小分组名称合计行 */

public class ZeroBalanceFilterPlugin extends Plugin implements IDoResult {
	private boolean hasSumlet= false;
	private static final String SUM_COLUMN_ID = "sumcol";
	private String zeroColumnName="cSupClassCode";
	private String zeroColumnValue="小分组合计：";
	private String judgeColumnName="iBalanceAMT";
	private String initAmtColumnName="cVouTypeName";
	private static final String DEFAULT_UNION_COLUMNS = "cSupCode,cSupName";
	public void setValue(String key, String value) {
		if("sumlet".equals(key)){
			hasSumlet=Boolean.valueOf(value);
		}
		if("zeroColumnName".equals(key)){
			zeroColumnName=value;
		}
		if("zeroColumnValue".equals(key)){
			zeroColumnValue=value;
		}
		if("judgeColumnName".equals(key)){
			judgeColumnName=value;
		}
		if("initAmtColumnName".equals(key)){
			initAmtColumnName=value;
		}
	}

	public List<Map> doResult(DataMsgBus bus, SqlInfo sql, List<Map> data) {
		//0:不过滤  1:过滤
		String zeroFlag = bus.getString("zero");
		// Any value other than "1", including null, returns the rows untouched.
		if(!"1".equals(zeroFlag)){
			return data;
		}
		//按综合联动字段确定分组标志列
		String unionColumns = bus.getString(zeroColumnName)==null ? "cSupClassCode" : bus.getString(zeroColumnName);
		String flagField = "";
		String flagValue = "";
		// The group flag column follows the union columns: department first, then employee,
		// otherwise supplier class.
		if(unionColumns.contains("cDeptCode")){
			flagField="cDeptCode";
		}else if(unionColumns.contains("cEmpCode")){
			flagField="cEmpCode";
		}else{
			flagField="cSupClassCode";
		}
		//得到过滤条件
		Map<String,String> filterContition = getConditionMap(bus,data);
		
		List<Map> result = new ArrayList<Map>();
		if(!filterContition.isEmpty()){
			for(Map map : data){
			//去掉金额为0的小分组合计行
				if(ApUtil.getBigDecimal(map.get(judgeColumnName)).compareTo(BigDecimal.ZERO)==0 && (null == map.get(flagField)?"":map.get(flagField)).equals(zeroColumnValue)){
					int i = result.size();
					if(i!=0){
						Map zoomResult = result.get(i-1);
						//去掉小分组及其上级的个人或其他分组
						while(!(null == zoomResult.get(flagField)?"":zoomResult.get(flagField)).equals(zeroColumnValue)){
							result.remove(zoomResult);
							i--;
							if(i==0){
								break;
							}
							zoomResult = result.get(i-1);
						}					
					}
				}
				// The zero subtotal itself is never kept.
				if(ApUtil.getBigDecimal(map.get(judgeColumnName)).compareTo(BigDecimal.ZERO)==0
						&& (null == map.get(flagField)?"":map.get(flagField)).equals(zeroColumnValue)){
					continue;
				}
				
				// A row is kept as soon as one condition column differs; a row equal to the
				// recorded row in every column is skipped.
				for(String key : filterContition.keySet()){
					if(!filterContition.get(key).equals(map.get(key))){
						result.add(map);
						break;
					}
				}	
			}
	    }else{
	    	// non-zero
	    	result=data;
	    }
		
		Number sumDebit = 0;
		Number sumCredit = 0;
		if(!result.isEmpty()){			
			for(Map map:result){			
				// Only rows whose first union column carries the literal subtotal label count
				// toward the debit and credit totals.
				if("小分组合计：".equals(map.get(unionColumns.split(",")[0]))){
					Object iDebit = map.get("iDebitAMT");
					Object iCredit = map.get("iCreditAMT");
					sumDebit = ApUtil.plug(sumDebit, iDebit);
					sumCredit = ApUtil.plug(sumCredit, iCredit);
				}				
			}	
			// The totals overwrite the last remaining row, which is treated as the grand total.
			Map lastRow = result.get(result.size()-1);
			lastRow.put("iDebitAMT", sumDebit);
			lastRow.put("iCreditAMT", sumCredit);
		}
		return result;
	}
	
	//得到过滤条件
   private Map<String,String> getConditionMap(DataMsgBus bus,List<Map> data){
	   Map<String,String> contition = new HashMap<String,String>();
	 //取综合联动字段名称
	   String unionColumns = bus.getString(zeroColumnName)==null ? DEFAULT_UNION_COLUMNS : bus.getString(zeroColumnName);
	   String zeroKey = bus.getString(zeroColumnName)==null ? "cSupClassCode" : bus.getString(zeroColumnName).split(",")[0];
	   int index = 0;
	   // index stops at the first zero-balance subtotal; if none exists it equals data.size() and
	   // no condition is built.
	   for(Map map : data){
			if(!(map.get(zeroKey)==null)){
				if(zeroColumnValue.equals(map.get(zeroKey).toString()) && ApUtil.getBigDecimal(map.get(judgeColumnName)).compareTo(BigDecimal.ZERO)==0 ){
					break;
				}
			}
			index++;
	   }
	   if(index != data.size()){
		   // The row just before that subtotal supplies the values to match.
		   Map filter = data.get(index - 1);
		   //当取到的值是供应商类型时处理
		   if(unionColumns.split(",")[0].equals("cSupClassCode"))
		   {
			   unionColumns = DEFAULT_UNION_COLUMNS;
		   }
		   String[] unionCols = unionColumns.split(",");
		   // With subtotal rows enabled, the next-to-last union column is replaced by the "sumcol"
		   // key, e.g. "cSupCode,cSupName" becomes "sumcol,cSupName".
		   if(hasSumlet && unionCols.length > 1){
			   unionCols[unionCols.length - 2] = SUM_COLUMN_ID;
		   }
		   for(String s : unionCols){
			   // Missing values are stored as empty strings.
			   contition.put(s, null==filter.get(s)?"":filter.get(s).toString());
		   }
	   }
	   return contition;
   }

}
