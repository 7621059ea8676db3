/*
 * Turns a list of voucher rows into a ledger sheet. The sheet opens with an opening-balance row,
 * followed by the rows of each year-month with a subtotal row after each month, and ends with a
 * grand total row. doResult builds this list. balanceCalc then fills iBalanceAMT in place,
 * starting from the balance of the opening row. setHead writes the formatted header totals to the
 * form. The opening row has to stay at index 0, because both balanceCalc and setHead read the
 * starting balance from there.
 */
package com.meltavan.u3.business.ap.report.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ARPSheetUtilPlugin extends Plugin implements IDoResult {

	/**
	 * Takes no configuration; every key is ignored.
	 */
	public void setValue(String key,String val){

	}
	
	@SuppressWarnings("rawtypes")
	public List<Map> doResult(DataMsgBus bus, SqlInfo sqlinfo, List<Map> rs) {
		// A null or empty result gives null rather than an empty list, so no opening or total row
		// is built and the form header is not updated.
		if(null == rs || 0 >= rs.size()){
			return null;
		}
		boolean isNeedZero = false;//为true时过滤借贷差额为0的分录
		if(bus.containsKey("zero")){
			if("1".equals(bus.getString("zero"))){
				isNeedZero = true;
			}
		}
		List<Map> resultSet= new ArrayList<Map>();
		//增加期初数据
		Map immap = new HashMap();
		//首行不是期初行（cBillTypeCode="000"）时，生成一行期初数据
		if(!"000".equals(rs.get(0).get("cBillTypeCode").toString())){
			// A synthetic opening row has blank amounts and a zero balance, so the running balance
			// starts at 0.
			immap.put("cVouTypeName", "期初数据：");
			immap.put("cBillTypeCode", "000");
			immap.put("iDebitAMT", null);
			immap.put("iCreditAMT", null);
			immap.put("iBalanceAMT", new BigDecimal(0));
		}else{
			// The query's own opening row is reused, with its date cleared. Any later rows with
			// code "000" are skipped when the months are grouped.
			immap = rs.get(0);
			immap.put("dVouDate", null);
		}
		resultSet.add(immap);
		//设置排序器，以月份的顺序排列
		Map<String,List<Map>> resultMapList=new TreeMap<String,List<Map>>(new Comparator<String>() {
			public int compare(String o1, String o2) {
		    	return o1.compareTo(o2);
		    }
		});		
		String firstmonth="";
		for(Map map : rs){
			if("000".equals(map.get("cBillTypeCode").toString())){
				continue;
			}
			// With zero=1 on the bus, a row whose debit equals its credit is dropped. For example,
			// debit 100 and credit 100 gives a difference of 0, so the row is left out. Null
			// amounts count as 0.
			if(isNeedZero==true){
				BigDecimal MoneyA=null == map.get("iDebitAMT") ? new BigDecimal(0) : (BigDecimal)map.get("iDebitAMT");
				BigDecimal MoneyB=null == map.get("iCreditAMT") ? new BigDecimal(0) : (BigDecimal)map.get("iCreditAMT");
				if(0.0==(MoneyA.subtract(MoneyB)).doubleValue()){
					continue;
				}
			}			
			// 主要取出年月(yyyy-MM)  这个是用来分组的。
			String month = map.get("dVouDate").toString().substring(0, 7);
			// The month key needs dVouDate's text to begin with yyyy-MM. A null date, or text
			// shorter than seven characters, throws.
			if(!resultMapList.containsKey(month)){
				List<Map> dluList = new ArrayList<Map>();
				dluList.add(map);
				resultMapList.put(month,dluList);
			}else{
				resultMapList.get(month).add(map);
			}
		}
		//初始化借贷总合计，为0.0
		BigDecimal sumDebitAMT = new BigDecimal(0);
		BigDecimal sumCreditAMT = new BigDecimal(0);
		BigDecimal sumBalanceAMT = new BigDecimal(0);
		Iterator<String> it = resultMapList.keySet().iterator();
		while(it.hasNext()){
			BigDecimal eachSumDebitAMT = new BigDecimal(0);
			BigDecimal eachSumCreditAMT = new BigDecimal(0);
			BigDecimal sumEach = new BigDecimal(0);			
			String key = it.next();
			List<Map> dluList = resultMapList.get(key);
			for(Map each : dluList){
				eachSumDebitAMT = eachSumDebitAMT.add(null == each.get("iDebitAMT") ? BigDecimal.ZERO : (BigDecimal) each.get("iDebitAMT"));
				eachSumCreditAMT = eachSumCreditAMT.add(null == each.get("iCreditAMT") ? BigDecimal.ZERO : (BigDecimal) each.get("iCreditAMT"));
			}
			//构造一行 小计的东西。和dluList中的数据结构一样
			Map m = new HashMap();
			// The subtotal row uses the same keys as the data rows. Its zero balance is only a
			// placeholder that balanceCalc overwrites.
			m.put("cVouTypeName", "小计：");
			m.put("cBillTypeCode", "subTotal");
			m.put("iDebitAMT", eachSumDebitAMT);
			m.put("iCreditAMT", eachSumCreditAMT);
			m.put("iBalanceAMT", new BigDecimal(0));
			//需要注意的：dluList 不是新产生的，不能再生成，而是在原数据上进行填充
			resultMapList.get(key).add(m);
			// The subtotal row was appended to the month's list first, so it lands after that
			// month's rows in the sheet.
			resultSet.addAll(dluList);
			
			//增加全部合计
			sumDebitAMT = sumDebitAMT.add(eachSumDebitAMT);
			sumCreditAMT = sumCreditAMT.add(eachSumCreditAMT);					
		}
		Map initMapsum = new HashMap();
		// The grand total sums only the monthly debits and credits; the opening row's amounts are
		// not part of it.
		initMapsum.put("cVouTypeName", "总计：");
		initMapsum.put("cBillTypeCode", "total");
		initMapsum.put("iDebitAMT", sumDebitAMT);
		initMapsum.put("iCreditAMT", sumCreditAMT);
		initMapsum.put("iBalanceAMT", new BigDecimal(0));
		resultSet.add(initMapsum);
		
		// balanceCalc edits the rows of resultSet directly; its return value is not needed.
		balanceCalc(resultSet);
		
		// Index 0 is never changed by balanceCalc, so this is still the opening balance.
		setHead(bus, sumDebitAMT, sumCreditAMT, (BigDecimal) resultSet.get(0).get("iBalanceAMT"));
		
		return resultSet;
		
	}
	
	/**
	 * 设置表头
	 */
	private void setHead(DataMsgBus bus,BigDecimal sumD, BigDecimal sumC,BigDecimal balance){
		// The header's debit figure includes the opening balance. For example, opening 50, debits
		// 200 and credits 120 show as 250, 120 and a balance of 130. All three are formatted to
		// the scale set by U3_ST_AMTPrecision.
		AbstractForm form = bus.getForm();
		String precision=Prefer.get("U3_ST_AMTPrecision");
		int position=MathUtil.getInt(precision);
		String init = OutputFormatPlugin.getFmStringWithScale(sumD.add(balance),position);
		String sumD1 = OutputFormatPlugin.getFmStringWithScale(sumC,position);
		String balance1 = OutputFormatPlugin.getFmStringWithScale(sumD.add(balance).subtract(sumC),position);
		form.updateWidgetValue("iDebitAMTSum", init);
		form.updateWidgetValue("iCreditAMTSum", sumD1);
		form.updateWidgetValue("iBalanceAMT", balance1);
	}
	
	/**
	 * Computes a running balance in two passes. The first pass goes over the data rows: the
	 * balance becomes the previous balance plus debit minus credit. For example, opening 100, then
	 * debit 30 gives 130, then credit 50 gives 80. The second pass gives each subtotal and total
	 * row the balance of the row just before it.
	 */
	private List<Map> balanceCalc(List<Map> listMap) {
		if(null == listMap || 0 >= listMap.size()){
			return null;
		}
		// The opening row must hold a BigDecimal balance; if it is null, the first addition
		// throws.
		BigDecimal preSum = (BigDecimal) listMap.get(0).get("iBalanceAMT");//期初余额
		int len = listMap.size();
		Map m = new HashMap();
		String cBillTypeCode = "";
		BigDecimal debitAMT = new BigDecimal(0);
		BigDecimal creditAMT = new BigDecimal(0);
		for(int i=1;i<len;i++){
			m = listMap.get(i);
			cBillTypeCode = m.get("cBillTypeCode").toString();
			if("subTotal"==cBillTypeCode||"total"==cBillTypeCode)
				continue;
			debitAMT = null == m.get("iDebitAMT") ? BigDecimal.ZERO : (BigDecimal) m.get("iDebitAMT");
			creditAMT = null == m.get("iCreditAMT") ? BigDecimal.ZERO : (BigDecimal) m.get("iCreditAMT");
			preSum = preSum.add(debitAMT).subtract(creditAMT);
			m.put("iBalanceAMT", preSum);
		}
		//小计和总计行的余额取上一行的余额
		for(int i=1;i<len;i++){
			// This pass runs top to bottom, so a total row that follows a subtotal takes the
			// subtotal's copied balance, which is the balance of the last data row.
			m = listMap.get(i);
			cBillTypeCode = m.get("cBillTypeCode").toString();
			if(("subTotal"==cBillTypeCode||"total"==cBillTypeCode))
				m.put("iBalanceAMT", listMap.get(i-1).get("iBalanceAMT"));
		}
		return listMap;
	}
	

}
