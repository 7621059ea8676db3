/*
 * Merges sorted voucher-line result maps by adding the amount fields of neighbouring rows, and
 * provides a helper that copies account and item fields into opening-balance rows. mergeVouLines
 * keeps the first row of each run of equal rows and adds the later rows into it. mergeByVou and
 * mergeByVouAndItem instead fold each row's BigDecimal values into the next row with the same
 * cVouGUID, so the last row of a run holds the totals. The input must be sorted so that rows to
 * merge are adjacent. When zoubanmode is set, the caller's list is sorted in place by cVouGUID.
 * The input maps are changed rather than copied.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResultHandler {
    /**
     * Keeps the first row of each run of rows that MapUtil.compare finds equal on lineKeyStr.
     * MathUtil.addTo adds the sumFields of each later row into that kept row, using the kept row's
     * cCurGUID and cUomGUID.
     */
    public static List<Map> mergeVouLines(List<Map> list,
    		String sumFields,
    		String lineKeyStr){
    	List<Map> rt = new ArrayList();
    	Map compareObj = null; 
    	for(Map vouLineObj : list){
    		if(MapUtil.compare(compareObj,vouLineObj,lineKeyStr)==0){
    			MathUtil.addTo(vouLineObj,compareObj,sumFields,
    					(String)compareObj.get("cCurGUID"),
    					(String)compareObj.get("cUomGUID"));
    		}else {
    			rt.add(vouLineObj);
    			compareObj = vouLineObj;
    		}
    	}
    	return rt;
    }
    
    /**
     * 
     * @param list 传入的时候需要排好序
     */
	public static List<Map> mergeByVou(List<Map> list, boolean zoubanmode, 
			boolean isqichu, String queryType){
          // An empty or one-row list is returned as it is and is not sorted.
          if(list.size()<=1){
        	  return list;
          }
          if(zoubanmode){
          	  // Sorts by cVouGUID with null values placed last. For example, null against "A"
          	  // returns 1.
          	  Collections.sort(list, new Comparator(){
  				public int compare(Object s, Object d) {
  					String src = (String) ((Map)s).get("cVouGUID");
  					String dest = (String) ((Map)d).get("cVouGUID");
  					if( src==null || dest==null ){
  						return src==null ? (dest==null ? 0 : 1) : -1;
  					}
  					return src.compareTo(dest);		
  				}
  			  });
          }
		  List<Map> stepA = new ArrayList();

		  // Compares each row with the next one. When both rows have the same voucher, every
		  // BigDecimal of src is added into dest and src is dropped. For example, A(10), A(5),
		  // B(3) gives A(15), B(3).
		  for(int i=0; i<list.size()-1; i++) {
			  Map src = list.get(i);
			  Map dest = list.get(i+1);
			  String srcVouId  = (String)src.get("cVouGUID");
			  String destVouId = (String)dest.get("cVouGUID");
			  if(srcVouId==null || destVouId==null){
				  stepA.add(src);
			  }else {
				  boolean mergable=srcVouId.equals(destVouId);
				  if(mergable){
					  //合并
					  Set<String> keys = src.keySet();
					  for(Object key : keys) {
						  Object obj=src.get(key);
						  if(obj instanceof BigDecimal){
							  // In opening-balance mode, keys that start with queryType are not
							  // added, so dest keeps its own value for them.
							  if(isqichu
									  && key.toString().startsWith(queryType)){
								  continue;
							  }
							  dest.put(key, MathUtil.add(src, dest, key.toString()));
						  }
					  }
				  }else {
					  stepA.add(src);
				  }
			  }
			  //追加最后一行
			  if(i==list.size()-2){
				  stepA.add(dest);
			  }
		  }
		return stepA;
	}
	
	public static List<Map> mergeByVouAndItem(List<Map> list1, List<Map> list2, 
			boolean zoubanmode, boolean isqichu, String queryType){
		String itemFields = null;
		for(Map item : list2){
			// Joins each item's cHsxmFName with commas, for example "f1,f2", to give the field
			// list checked by the overload below.
			itemFields = itemFields == null ? (String)item.get("cHsxmFName") : itemFields + "," + item.get("cHsxmFName");
		}
		return mergeByVouAndItem(list1, itemFields, zoubanmode, isqichu, queryType);
	}
	
    /**
     * 
     * @param list 传入的时候需要排好序
     */
	public static List<Map> mergeByVouAndItem(List<Map> list, String itemFields, 
			boolean zoubanmode, boolean isqichu, String queryType){
          if(list.size()<=1){
        	  return list;
          }
          if(zoubanmode){
          	  Collections.sort(list, new Comparator(){
  				public int compare(Object s, Object d) {
  					String src = (String) ((Map)s).get("cVouGUID");
  					String dest = (String) ((Map)d).get("cVouGUID");
  					if( src==null || dest==null ){
  						return src==null ? (dest==null ? 0 : 1) : -1;
  					}
  					return src.compareTo(dest);		
  				}
  			  });
          }
		  List<Map> stepA = new ArrayList();

		  for(int i=0; i<list.size()-1; i++) {
			  Map src = list.get(i);
			  Map dest = list.get(i+1);
			  String srcVouId  = (String)src.get("cVouGUID");
			  String destVouId = (String)dest.get("cVouGUID");
			  // A row without a voucher stands alone. When only the next row lacks a voucher, both
			  // rows are kept and i skips past the next row so it is not compared again.
			  if(srcVouId==null){
				  stepA.add(src);
			  }else if(destVouId==null){
				  stepA.add(src);
				  stepA.add(dest);
				  i++;
			  }else {
				  boolean mergable=srcVouId.equals(destVouId);
				  if(mergable){
					  //核对：单据id为同一个，并且各个明细字段值一致的时候才合并
					  String[] item_fs = itemFields.split(",");
					  for(String fn : item_fs){
						  String srcfn = (String)src.get(fn);
						  String destfn = (String)dest.get(fn);
						  if(srcfn==null || srcfn == null || !srcfn.equals(destfn)){
							  mergable=false;
							  break;
						  }
					  }
				  }
				  if(mergable){
					  //合并
					  Set<String> keys = src.keySet();
					  for(Object key : keys) {
						  Object obj=src.get(key);
						  if(obj instanceof BigDecimal){
							  if(isqichu
									  && key.toString().startsWith(queryType)){
								  continue;
							  }
							  dest.put(key, MathUtil.add(src, dest, key.toString()));
						  }
					  }
				  }else {
					  stepA.add(src);
				  }
			  }
			  //追加最后一行
			  if(i==list.size()-2){
				  // Appends the final row after the last pair, as in mergeByVou.
				  stepA.add(list.get(i+1));
			  }
		  }
		return stepA;
	}

	public static List<Map> getNoHappenInitInfo(Object object) {
		return null;
	}

	/**
	 * 解析科目级次范围
	 * @param detailData
	 * @param showAcctStartLevel
	 * @param showAcctEndLevel
	 */
	public static void delByAcctLevel(List<Map> detailData, String showAcctStartLevel, String showAcctEndLevel) {
		int showAcctStartLv = 0;
		int showAcctEndLv = 99999;
		
		if(StringUtil.isNotBlank(showAcctStartLevel)) {
			showAcctStartLv = Integer.parseInt(showAcctStartLevel);
		}
		if(StringUtil.isNotBlank(showAcctEndLevel)) {
			showAcctEndLv   = Integer.parseInt(showAcctEndLevel);
		}
	}

	/**
     * 为期初余额行补充科目及项目的编码和名称
     * @param stepC
     * @param preMapC
     */
	@SuppressWarnings("rawtypes")
	public static void addAcctAndItemsInfo(Map stepC, Map preMapC, String itemFields, String showAccount, String showItems) {
		// Only rows whose summary is "期初余额" are filled in.
		if("期初余额".equals(stepC.get("cSummary"))){
			if("true".equals(showItems)) {
				String[] itemCodeArr = itemFields.split(",");
				for(String itemCode : itemCodeArr) {
					// Each name key is derived from the code key by replacing "Code" with "Name",
					// for example "xCode" becomes "xName".
					String itemName = itemCode.replace("Code", "Name");
					stepC.put(itemCode, preMapC.get(itemCode));
					stepC.put(itemName, preMapC.get(itemName));
				}
			}
			if("true".equals(showAccount)){
				// The account code from preMapC's "acctcode" is stored under both "acctcode" and
				// "acctCode".
				stepC.put("acctcode", preMapC.get("acctcode"));
				stepC.put("acctCode", preMapC.get("acctcode"));
				stepC.put("acctName",preMapC.get("acctName"));
			}
		}
		
	}
}
