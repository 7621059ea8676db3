/*
 * Builds composite string keys from map values and expands key templates into lists of field
 * names.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Key {
	/**
	 * @param doc 输入的Map
	 * @param keyStr keyStr: keyCode1:keyCode2:keyCode3:keyCode4
	 * @return String 返回各key对应值以":"连接, 空值为"null"
	 */
	public static String getKey(Map doc, String keyStr){
		return getKey(doc, keyStr, null);
	}
	
	/**
	 * @param doc 输入的Map
	 * @param keyStr keyStr: keyCode1:keyCode2:keyCode3:keyCode4
	 * @param currAcctExt 优先取值的Map, 包含该key时取其值
	 * @return String 返回各key对应值以":"连接, 空值为"null"
	 */
	@SuppressWarnings("unchecked")
	public static String getKey(Map doc, String keyStr, Map<String,String> currAcctExt){
		String[] keyArray = keyStr.split(":");
		String cHsGroup = null;
		for(String key : keyArray){
			Object value = null;
			// currAcctExt wins whenever it holds the key, even when its value there is null.
			if(currAcctExt != null && currAcctExt.keySet().contains(key)) value = currAcctExt.get(key);
			else value = doc.get(key);
			// Example: keyStr 'a:b' with a=1 and b absent gives '1:null'.
			if(cHsGroup == null) cHsGroup = value==null?"null":value.toString();
			else cHsGroup += ":"+(value==null?"null":value.toString());
		}
		return cHsGroup;
	}
	
	public static String getKeys(List<Map> accts){
		String result = null;
		for (Map map : accts) {
			// The result is null when the list is empty or every entry is skipped. Otherwise it
			// joins each cHsxmFName, with GUID turned into Code, using ':'.
			if("0".equals((String)map.get("assisttype"))) continue;//跳过assisttype为0的项
			if(result == null) result = map.get("cHsxmFName").toString().replace("GUID", "Code");
			else result += ":"+ map.get("cHsxmFName").toString().replace("GUID", "Code");
		}
		return result;
	}
	
	/**
	 * @param key 形如：{iassnumber}:a1:a2:a3:a4
	 * @return 花括号项展开为iassnumberAMT,iassnumberAMT_F,iassnumberQTY, 其余原样返回
	 */
	public static List<String> parseKey(String key){
		return parseKey(key, "*", "*");
	}
	
	public static List<String> parseKey(String key, String F, String Q){
		List<String> result = new ArrayList<String>();
		String[] keys = key.split(":");
		for (String iassnumber_B : keys) {
			// A part counts as a template only when it is wrapped in braces at both ends.
			if(iassnumber_B.startsWith("{") && iassnumber_B.endsWith("}")){
				String prefixKey = iassnumber_B.substring(1,iassnumber_B.length() - 1);
				result.add(prefixKey+"AMT");
				// A blank F or Q drops the AMT_F or QTY name, so parseKey('{ia}:a1', null, '*')
				// gives iaAMT, iaQTY, a1.
				if(StringUtil.isNotBlank(F)) result.add(prefixKey+"AMT_F");
				if(StringUtil.isNotBlank(Q)) result.add(prefixKey+"QTY");
			}else{
				result.add(iassnumber_B);
			}
		}
		return result;
	}
}
