/*
 * Builds and parses colon-separated composite keys. getKey joins map field values, getKeys derives
 * the field list from auxiliary-item definitions, and parseKey expands braced parts into amount,
 * foreign-amount and quantity column names.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Key {

	/**
	 * For example, ks "a:b" with a="01" and b="x" gives "01:x". The first value is cast to String,
	 * and later ones appear as "null" when missing.
	 */
	public static String getKey(Map d, String ks){
		String[] ks1=ks.split(":");
		String k=null;
		for(String s:ks1){
			if(k==null){
				k=(String)d.get(s);
			}else{
				k+=":"+d.get(s);
			}
		}
		return k;
	}
	/**
	 * Items with assisttype "0" are skipped, and the result is null when every item is skipped or
	 * the list is empty.
	 */
	public static String getKeys(List<Map> list){
		String s=null;
		for(Map map:list){
			if("0".equals((String)map.get("assisttype"))){
				continue;
			}
			if(s==null){
				s=map.get("cHsxmFName").toString().replace("GUID", "Code");
			}else{
				s+=":"+map.get("cHsxmFName").toString().replace("GUID", "Code");
			}
		}
		return s;
	}
	public static List<String> parseKey(String k){
		return parseKey(k,"*","*");
	}
	/**
	 * A braced part such as "{iInit}" expands to iInitAMT, plus iInitAMT_F when isFc is non-blank
	 * and iInitQTY when isNum is non-blank; other parts are kept as they are. For example,
	 * "cDeptCode:{iInit}" with both flags "*" gives [cDeptCode, iInitAMT, iInitAMT_F, iInitQTY].
	 */
	public static List<String> parseKey(String k,String isFc,String isNum){
		String[] ks=k.split(":");
		List<String> list=new ArrayList();
		for(String s:ks){
			if(s.startsWith("{")&&s.endsWith("}")){
				String p=s.substring(1, s.length()-1);
				list.add(p+"AMT");
				if(StringUtil.isNotBlank(isFc)){
					list.add(p+"AMT_F");
				}
				if(StringUtil.isNotBlank(isNum)){
					list.add(p+"QTY");
				}
			}else{
				list.add(s);
			}
		}
		return list;
	}


}
