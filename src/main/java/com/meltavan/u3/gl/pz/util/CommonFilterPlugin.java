/*
 * Static helpers for the general-ledger filter screens. They derive parent account codes from
 * dotted full codes and widen account and auxiliary-item code ranges with DbSvr queries, writing
 * the results back onto the DataMsgBus. They also roll up opening balances over lists of maps and
 * build combo-box layouts for auxiliary items. Most methods read their inputs from the bus and
 * send their results to it, so callers read the bus after the call. Table names taken from map
 * data pass through quoteTableName before going into SQL, while code values are bound as
 * parameters.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicHelp.Inline;
import com.meltavan.platform.view.basicWidget.Combox;
import com.meltavan.platform.view.layout.BandLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CommonFilterPlugin {
	
	/**
	 * Splits the code at dots and returns the running concatenations of every segment but the
	 * last, with the dots dropped; e.g. "1001.01.02" gives {"1001", "100101"}. A code with no dot
	 * returns null.
	 */
	public static String[] getSupAcctCodes(String cSubFullCode) {
		String[] subCodes = cSubFullCode.split("[.]");
		int size = subCodes.length;
		if(size>1){
			String[] cSupFullCode = new String[size - 1];
			String temp="";
			// Each entry is the previous entry plus the next segment, so index k holds segments 0
			// to k joined.
			for (int k = 0; k < size - 1; k++) {
				if (k == 0) {
					cSupFullCode[k] = subCodes[k];
				} else {
					cSupFullCode[k] = cSupFullCode[k - 1] + subCodes[k];
				}
			}
			return cSupFullCode;
		}
		return null;
	}
	
	/**
	 * Like getSupAcctCodes but keeps the last segment as well, so "1001.01.02" gives {"1001",
	 * "100101", "10010102"}. A code with no dot still returns null rather than a one-element
	 * array.
	 */
	public static String[] getAllAcctCodes(String cSubFullCode) {
		String[] subCodes = cSubFullCode.split("[.]");
		int size = subCodes.length;
		if(size>1){
			String[] cSupFullCode = new String[size];
			String temp="";
			for (int k = 0; k < size; k++) {
				if (k == 0) {
					cSupFullCode[k] = subCodes[k];
				} else {
					cSupFullCode[k] = cSupFullCode[k - 1] + subCodes[k];
				}
			}
			
			return cSupFullCode;
		}
		return null;
	}

	/**
	 * For each map in the bus list "hsxm" whose Test value is not "0", rewrites cHsxmCode and
	 * cHsxmCodeTo in place from codes in that item's table that start with the given prefix. The
	 * maps are changed where they sit in the list, and a missing list leaves the bus untouched.
	 */
	public static void getSubHsxmRange(DataMsgBus bus){
		List<Map> list = bus.getList("hsxm");
		if(list==null){
			return;
		}
		DbSvr dbService = DbSvr.getDbService(null);
		for(Map map : list){
			if("0".equals(map.get("Test"))){
				continue;
			}
			String tableName = (String)map.get("cHsxmTName");
			String hsxmCode = (String)map.get("cHsxmCode");
			String hsxmCodeTo = (String)map.get("cHsxmCodeTo");
			if(hsxmCode!=null){
				// The lower bound query sorts matching codes ascending, and the upper bound query
				// below sorts them descending.
				String sql = "select cCode from " + quoteTableName(tableName) + " where cCode like ? order by cCode ";
				map.put("cHsxmCode", dbService.getStringResult(sql, new Object[]{hsxmCode+"%"}));
			}
			if(hsxmCodeTo!=null){
				String sql = "select cCode from " + quoteTableName(tableName) + " where cCode like ? order by cCode desc ";
				map.put("cHsxmCodeTo", dbService.getStringResult(sql, new Object[]{hsxmCodeTo+"%"}));
			}
			
		}
	}
	/**
	 * 生成下级科目的编码范围
	 * @param bus
	 */
	public static void getSubAccountRange(DataMsgBus bus){
		// Reads a full-code prefix from "maxNum" and sends back, under the same key, the result of
		// a top-1 descending query on gl_account full codes starting with it. For example, prefix
		// "1001" with accounts 100101 and 100102 yields "100102". A blank prefix leaves the bus
		// untouched.
		String cFullCode = bus.getString("maxNum");
		if(StringUtil.isNotBlank(cFullCode)){
			String sql = "select top 1 cFullCode from gl_account where cFullCode like ? order by cFullCode desc";
			String maxCode = DbSvr.getDbService(null).getStringResult(sql,new Object[]{cFullCode+"%"});
			bus.send("maxNum",maxCode);
		}
        
	}
	/**
	 * 生成下级科目的编码范围
	 * @param bus
	 */
	public static void getMaxAccountRange(DataMsgBus bus){
		// Unlike getSubAccountRange, this also runs for an empty prefix, which then matches every
		// account. It only overwrites maxNum when a non-blank code comes back.
		String cFullCode = bus.getString("maxNum");
		if(cFullCode!=null){
			StringBuilder sql = new StringBuilder(" select top 1 cFullCode as max from gl_account where cFullCode like ? ");
			List<Object> params = new ArrayList<Object>();
			params.add(cFullCode+"%");
			// The level filter is added only when maxLevel is non-blank, and that value is bound
			// as a parameter.
			if(StringUtils.isNotBlank(bus.getString("maxLevel"))){
				sql = sql.append(" and iLevel=?");
				params.add(bus.getString("maxLevel"));
			}
			// isTx also sends iTaxAccount = 1 onto the bus, so this check changes the bus as a
			// side effect.
			if(isTx(bus)){
				sql = sql.append(" and iTaxAccount=1 ");
			}
			sql = sql.append(" order by cFullCode DESC ");
			String maxCode = DbSvr.getDbService(null).getStringResult(sql.toString(),params.toArray());
			if(StringUtils.isNotBlank(maxCode)){
				bus.send("maxNum",maxCode);
			}
		}
        
	}
	
	/**
	 * Builds the key from the base field's value, a literal "%", and then the values of each
	 * comma-separated field with no separator between them. For example, base "A" with fields x=1
	 * and y=2 gives "A%12". A null value appears as the text "null".
	 */
	public static String getAcctItemKey(Map data, String baseKeys,String asstKeys) {
		String key = data.get(baseKeys) + "%";
		String[] keys = asstKeys.split(",");
		for (String k : keys) {
			key += data.get(k);
		}
		return key;
	}
	
	/**
	 * Sums opening amount, foreign amount and quantity over the list maps that MapUtil.equal
	 * matches to data on keys and that lack "<month>_happen" = "Y", with month taken from data.
	 * Each summed map is flagged "<month>_isSum" = "Y" so that getNoSumInit skips it later.
	 * Returns null when nothing matches.
	 */
	public static Map getNoHappenInit(Map data,Collection<Map> list,String keys,String startYearMonth){
		Map sum=null;
		for(Map map : list){
			//找到属于同一个辅助核算项目，并且在该期间没有发生过的数据
			if(MapUtil.equal(data, map, keys)&&(!"Y".equals(map.get(data.get("month")+"_happen")))){
				if(sum==null){
					sum=new HashMap();
					sum.put(keys, map.get(keys));
				}
				// The direction comes from data's iBalanceDir rather than each row's, so every
				// matched row is added when it is "1" and subtracted otherwise.
				if("1".equals(data.get("iBalanceDir").toString())){
					sum.put("iInitAMT",MathUtil.add(sum,map, "iInitAMT"));
					sum.put("iInitAMT_F",MathUtil.add(sum,map, "iInitAMT_F"));
					sum.put("iInitQTY",MathUtil.add(sum,map, "iInitQTY"));
				}else{
					sum.put("iInitAMT",MathUtil.subtract(sum,map, "iInitAMT"));
					sum.put("iInitAMT_F",MathUtil.subtract(sum,map, "iInitAMT_F"));
					sum.put("iInitQTY",MathUtil.subtract(sum,map, "iInitQTY"));
				}
				//已加合
				map.put(data.get("month")+"_isSum","Y");
			}
		}
		return sum;
	}
	
	/**
	 * Collects the rows that are neither flagged "<head>_isSum" nor "<head>_happen", which are the
	 * rows that getNoHappenInit calls for the same period left over. Here each row's own
	 * iBalanceDir picks add or subtract, and the sum holds no key field. Returns null when no row
	 * qualifies.
	 */
	public static Map getNoSumInit(Collection<Map> list,String head){
		Map sum=null;
		for(Map map : list){
			//找到在该期间尚未加合且没有发生过的数据
			if((!"Y".equals(map.get(head+"_isSum")))&&(!"Y".equals(map.get(head+"_happen")))){
				if(sum==null){
					sum=new HashMap();
				}
				if("1".equals(map.get("iBalanceDir").toString())){
					sum.put("iInitAMT",MathUtil.add(sum,map, "iInitAMT"));
					sum.put("iInitAMT_F",MathUtil.add(sum,map, "iInitAMT_F"));
					sum.put("iInitQTY",MathUtil.add(sum,map, "iInitQTY"));
				}else{
					sum.put("iInitAMT",MathUtil.subtract(sum,map, "iInitAMT"));
					sum.put("iInitAMT_F",MathUtil.subtract(sum,map, "iInitAMT_F"));
					sum.put("iInitQTY",MathUtil.subtract(sum,map, "iInitQTY"));
				}
			}
		}
		return sum;
	}
	
	/**
	 * 获取当前系统年月
	 * @return
	 */
	public static Map getSystemDate(){
		// Returns the first row of the named query finance_gl_acctbook_period.select_ym, run with
		// no parameters.
		return DbSvr.getDbService(null).queryFirstRow("finance_gl_acctbook_period.select_ym", new Object[0]);
	}
	/**
	 * 预留接口，当前始终返回 null
	 * 
	 * @param accRange	科目范围
	 * @param startYear	开始年份
	 * @param startMonth	开始月
	 * @param endYear	结束年
	 * @param endMonth	结束月
	 * @return	null
	 */
	public static Map getInitMap(String accRange,short startYear,short startMonth,short endYear,short endMonth){
		return null;
	}
	
	/**
	 * 预留接口，当前始终返回 null
	 * @param data
	 * @return	null
	 */
	public static List<Map> getInitList(DataMsgBus data){
		
		return null;
	}
	
	/**
	 * Returns true when the bus "sys" value is "tx" in any letter case, and in that case also
	 * sends iTaxAccount = 1 onto the bus.
	 */
	public static boolean isTx(DataMsgBus bus){
		String sys = bus.getString("sys");
		if(sys!=null && sys.equalsIgnoreCase("tx")){
			bus.send("iTaxAccount", 1);
			return true;
		}
		return false;
	}
	
	/**
	 * Runs the named query with the bus itself as the parameter source, sends the result onto the
	 * bus as cCurGUID and also returns it.
	 */
	public static String isNative(DataMsgBus bus){
		DbSvr db = DbSvr.getDbService(null);
		String code=db.queryForString("finance_gl_acctbook_basic.isNative",bus);
		bus.send("cCurGUID",code);
		return code;
	}
	
	/**
	 * For each auxiliary-item map, loads the codes and names of its table's rows that have iLeaf=1
	 * and iStatus=1, within the optional cHsxmCode to cHsxmCodeTo range, and adds combo boxes for
	 * them to one BandLayout. Required items get a from/to pair of boxes, and others get a single
	 * box.
	 */
	public static BandLayout getHsxmLayout(List<Map> hsxmList,String groupName,boolean isRequire,DataMsgBus bus){
		DbSvr db = DbSvr.getDbService(null);
		BandLayout layout = new BandLayout();
		for (Map map : hsxmList) {
			StringBuilder sql = new StringBuilder("select cCode code, cName name from ");
			List<Object> params = new ArrayList<Object>();
			sql.append(quoteTableName(map.get("cHsxmTName").toString())).append(" where iLeaf=1 and iStatus=1 ");
			String cHsxmCode = (String)map.get("cHsxmCode");
			String cHsxmCodeTo = (String)map.get("cHsxmCodeTo");
			if(StringUtil.isNotBlank(cHsxmCode)){
				sql.append(" and cCode>=?");
				params.add(cHsxmCode);
			}
			if(StringUtil.isNotBlank(cHsxmCodeTo)){
				sql.append(" and cCode<=?");
				params.add(cHsxmCodeTo);
			}
			sql.append(" order by cCode");
			List<Map> list = db.getListResult(sql.toString(), params.toArray());
			
			// The bus field name is cHsxmFName with "GUID" replaced by "Code", e.g. "cDeptGUID"
			// becomes "cDeptCode"; the paired upper box appends "To".
			String field = map.get("cHsxmFName").toString().replace("GUID", "Code");
			String caption = map.get("cHsxmlx").toString();
			if(isRequire){
				// When there are option rows, the first and last codes become the default
				// from/to values.
				if(!list.isEmpty()){
					bus.send(field, list.get(0).get("code").toString());
					bus.send(field + "To", list.get(list.size() - 1).get("code").toString());
				}
				
				Combox field1 = new Combox();
				field1.setRequire(true);
				field1.setName(field);
				field1.setCaption(caption);
				Combox.setStaticOptions(bus, field1.getName(), list);
				field1.setLabelWidth("130px");
				field1.setWidth("150px");
				layout.addEntry(field1);
				
				Combox field2 = new Combox();
				field2.setRequire(true);
				field2.setName(field + "To");
				field2.setCaption("至");
				field2.setLabelWidth("50px");
				field2.setWidth("170px");
				Combox.setStaticOptions(bus, field2.getName(), list);
				// The upper box of each pair ends its row.
				field2.setInline(Inline.last);
				layout.addEntry(field2);
			}else{
				// An optional item defaults only to the first loaded code and has no upper value.
				if(!list.isEmpty()){
					bus.send(field, list.get(0).get("code").toString());
				}
				Combox field1 = new Combox();
				field1.setName(field);
				field1.setCaption(caption);
				Combox.setStaticOptions(bus, field1.getName(), list);
				
				field1.setLabelWidth("130px");
				field1.setWidth("150px");
				// Every third entry ends its row. For example, with two entries already in the
				// layout, 2+1 divides by 3, so the new box gets Inline.last.
				if((layout.getEntry(bus).size()+1)%3==0){
					field1.setInline(Inline.last);
				}
				layout.addEntry(field1);
			}
		}
		
		return layout;
	}

	public static void setHsxm(DataMsgBus bus){
		
	}

	/**
	 * Wraps each dot-separated part in square brackets and doubles any "]" inside it, e.g.
	 * "dbo.gl_dept" becomes "[dbo].[gl_dept]". The -1 split limit keeps empty parts, so "a." gives
	 * "[a].[]".
	 */
	private static String quoteTableName(String name){
		String[] parts = name.split("[.]", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append('[').append(parts[i].replace("]", "]]")).append(']');
		}
		return sb.toString();
	}

	/**
	 * Passes "*" for both flags, so all four formats come back.
	 */
	public static List<Map> getGeshiList(){
		return getGeShiList("*","*");
	}
	
	/**格式信息
	 * 
	 * @param isFc
	 * @param isNum null为不显示
	 * @return
	 */
	public static List<Map> getGeShiList(String isFc,String isNum){
        // The flags are only tested for null, not for their content. Both null gives the single
        // 金额式 entry, both set gives four entries, and one set gives its own format followed by
        // 金额式. Each entry uses the same string for code and name.
        List<Map> geshiList = new ArrayList<Map>();
        Map geshi = null;
        if(isFc==null && isNum==null){

            geshi = new HashMap();
            geshi.put("code","金额式");
            geshi.put("name","金额式");
            geshiList.add(geshi);
        }else if(isFc!=null && isNum!=null){
            Map map1 = new HashMap();
            map1.put("code","数量外币式");
            map1.put("name","数量外币式");
            geshiList.add(map1);

            Map map2 = new HashMap();
            map2.put("code","外币金额式");
            map2.put("name","外币金额式");
            geshiList.add(map2);

            Map map3 = new HashMap();
            map3.put("code","数量金额式");
            map3.put("name","数量金额式");
            geshiList.add(map3);

            Map map4 = new HashMap();
            map4.put("code","金额式");
            map4.put("name","金额式");
            geshiList.add(map4);

        }else if(isFc!=null){
        	
            Map map2 = new HashMap();
            map2.put("code","外币金额式");
            map2.put("name","外币金额式");
            geshiList.add(map2);
            Map map4 = new HashMap();
            map4.put("code","金额式");
            map4.put("name","金额式");
            geshiList.add(map4);
        }else if(isNum!=null){
            Map map3 = new HashMap();
            map3.put("code","数量金额式");
            map3.put("name","数量金额式");
            geshiList.add(map3);
            Map map4 = new HashMap();
            map4.put("code","金额式");
            map4.put("name","金额式");
            geshiList.add(map4);
        }
        return geshiList;
    }
	
	
	

}
