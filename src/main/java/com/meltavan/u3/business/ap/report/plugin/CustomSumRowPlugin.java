/*
 * Groups result rows by one column and adds a subtotal row at the end of each group, then a grand
 * total at the end of the list. doResult takes the group column and the label column from the
 * bus's unionColumns and calls process. process splits the rows with splitMap and sums the
 * sumColNames columns over each group. When another CustomSumRowPlugin is mounted, process first
 * lets it split each group into sub-groups with their own subtotals. Rows flagged OmitRow are
 * skipped when summing, so nested subtotals are not counted twice. Groups come out in sorted key
 * order.
 */
package com.meltavan.u3.business.ap.report.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态汇总
 */
public class CustomSumRowPlugin extends  Plugin implements IDoResult,ExtendPoint {
	/**
	 * Marker key set on every generated subtotal row.
	 */
	private static final String OmitRow = "OmitRow";
	private String groupColName;//按哪列进行分组
	private List<String> sumColNames=new ArrayList<String>();//对哪些列进行汇总
	private String displayColName;//在哪列进行显示 “小分组合计”
	private String displayString="小分组合计：";
	private CustomSumRowPlugin subPlugin;

	public void setValue(String key, String val){
		if("groupKey".equals(key)){
			this.groupColName = val;
		}
		if("sum".equals(key)){
			// Each "sum" call adds to the list of summed columns, split on ';'. For example,
			// "iDebitAMT;iCreditAMT" adds two columns.
			sumColNames.addAll(Arrays.asList(val.split(";")));
		}
		if("displayCol".equals(key)){
			this.displayColName = val;
		}
		if("displayString".equals(key)){
			this.displayString = val;
		}
	}
	
	@Override
	public void mountPlugin(Object ep) {
		// Only another CustomSumRowPlugin is taken as the nested level; any other object is
		// ignored.
		if(ep instanceof CustomSumRowPlugin){
			this.subPlugin = (CustomSumRowPlugin) ep;
		}
	}

	@SuppressWarnings("rawtypes")
	public List<Map> doResult(DataMsgBus bus, SqlInfo sqlinfo, List<Map> rs) {
		// unionColumns must be on the bus. When its first entry is cSupClassCode, grouping uses
		// the third entry, which needs at least three entries. The label always goes in the first
		// column. These settings are overwritten on every call, and the nested plugin keeps its
		// own configured settings.
		String[] unionColumns=bus.getString("unionColumns").split(",");
		String val=unionColumns[0];
		if(val.equals("cSupClassCode")){
			val=bus.getString("unionColumns").split(",")[2];
		}
		this.setValue("groupKey", val);
		this.setValue("displayCol", bus.getString("unionColumns").split(",")[0]);
		Map<String,List<Map>> dataMap=process(rs);
		List<Map> list=new ArrayList<Map>();
		List<String> keys=new ArrayList<String>();
		for(String key:dataMap.keySet()){
			keys.add(key);
		}
		// Group keys are sorted as strings, so rows with a null group value (key "") come first.
		Collections.sort(keys);
		for(String key:keys){
			for(Map row:dataMap.get(key)){
				list.add(row);
			}
		}
		//汇总
		if(!list.isEmpty()){
			// Only rows whose first union column holds the default label "小分组合计：" are added up.
			// The grand total therefore depends on the subtotal rows carrying that exact text. The
			// sums start from an Integer 0 and are combined by ApUtil.plug.
			Object iDebitAMTSum=0;
			Object iCreditAMTSum=0;
			for(Map row:list){
				if("小分组合计：".equals(row.get(bus.getString("unionColumns").split(",")[0]))){
					Object iDebit=row.get("iDebitAMT");
					Object iCredit=row.get("iCreditAMT");
					iDebitAMTSum=ApUtil.plug(iDebitAMTSum,iDebit);
					iCreditAMTSum=ApUtil.plug(iCreditAMTSum,iCredit);
				}
			}
			Map map=new HashMap();
			map.put(bus.getString("unionColumns").split(",")[0], "全部合计：");
			map.put("iDebitAMT", iDebitAMTSum);
			map.put("iCreditAMT", iCreditAMTSum);
			list.add(list.size(),map);
		}
		return list;
	}
	
	
	/**
	 * 计算每组的合计数据
	 * @param list
	 * @return
	 */
	public Map<String,List<Map>> process(List<Map> list) {
		Map<String,List<Map>> dataMap=splitMap(list);
		for(String key:dataMap.keySet()){
			List<Map> rows=dataMap.get(key);
			// Lets the nested plugin split this group's rows further, each sub-group ending with
			// its own subtotal.
			if(subPlugin != null){
				// The group's rows as the nested plugin groups them, by key, each sub-group ending
				// with its subtotal.
				Map<String,List<Map>> subMap=subPlugin.process(rows);
				List<String> subKeys=new ArrayList<String>(subMap.keySet());
				Collections.sort(subKeys);
				rows=new ArrayList<Map>();
				for(String subKey:subKeys){
					rows.addAll(subMap.get(subKey));
				}
				// The group's list is replaced by the nested order, so this group's subtotal is
				// appended after all nested rows.
				dataMap.put(key, rows);
			}
			Map map=new HashMap();
			for(Map row:rows){
				// The nested subtotals (OmitRow) are not added again.
				if(row.get(OmitRow)!=null){
					continue;
				}
				for(String keyStr:sumColNames){
					// A null cell counts as 0. Each sum is kept as a BigDecimal.
					BigDecimal value=ApUtil.getBigDecimal(row.get(keyStr)==null?new BigDecimal(0):row.get(keyStr));
					if(map.get(keyStr)==null){
						map.put(keyStr, new BigDecimal(0));
					}
					Object result=ApUtil.plug(map.get(keyStr), value);
					result=ApUtil.getBigDecimal(result);
					map.put(keyStr, result);
				}
			}
			map.put(displayColName, displayString);
			// The flag lets an enclosing process skip this subtotal when it sums its own group.
			map.put(OmitRow, true);
			rows.add(map);
		}
		return dataMap;	
	}

	/**
	 * 按分组字段对他们分组成不同的list
	 * @param rows
	 * @return
	 */
	private Map<String,List<Map>> splitMap(List<Map> rows) {
		Map<String,List<Map>> map=new HashMap<String,List<Map>>();
		for (Map r:rows) {
			// Balances equal to zero at any scale, such as 0.00, are replaced with BigDecimal.ZERO
			// in the caller's rows.
			if(ApUtil.getBigDecimal(r.get("iBalanceAMT")).compareTo(BigDecimal.ZERO)==0){
				r.put("iBalanceAMT", BigDecimal.ZERO);
			}
			// Rows with a null group value are all grouped together under the key "".
			String csupcode=r.get(groupColName)==null?"":r.get(groupColName).toString();
			// The HashMap keeps no order, so callers sort the keys before output.
			if(map.get(csupcode)==null){
				List<Map> data=new ArrayList<Map>();
				data.add(r);
				map.put(csupcode, data);
			}else{
				List<Map> data=map.get(csupcode);
				data.add(r);
				map.put(csupcode, data);
			}
		}
		return map;
	}

}
