package com.meltavan.u3.gl.pz.util;

import java.util.Iterator;
import java.util.Map;

public class TxAccountUtil {

	/**
	 * 获取加入了核算项目的sql语句
	 * @param txAccountSqlName gl_account在sql语句中的别名
	 */
	public static StringBuffer getTxAccountSql(StringBuffer sql,
			String txAccountSqlName) {
		
		
		// Everything between the first lowercase " from " and the next " where ", " group " or "
		// order " (or the end) is replaced. 6 is the length of " from ". Matching is
		// case-sensitive and needs the surrounding spaces.
		int beginIndex = sql.indexOf(" from ") + 6;
		int endIndex = sql.indexOf(" where ");

		if(endIndex==-1){
			endIndex = sql.indexOf(" group ");
		}
		if(endIndex==-1){
			endIndex = sql.indexOf(" order ");
		}
		if(endIndex==-1){
			endIndex = sql.length();
		}
		return sql
				.replace(
						beginIndex,
						endIndex,
						new StringBuffer()
								.append("tx_txaccount txa ")
								.append("left join gl_account ")
								.append(txAccountSqlName).append(" on txa.cAcctGUID=")
								.append(txAccountSqlName).append(".cGUID").toString());
	}

	/**
	 * 根据映射关系进行替换，并且全都是大小写
	 * 
	 * @param str
	 * @param replaceWhat
	 * @return
	 */
	public static String replace(String str, Map replaceWhat) {
		Iterator ite = null;
		ite = replaceWhat.keySet().iterator();
		StringBuilder temp = null;

		while (ite.hasNext()) {
			temp = new StringBuilder();
			Object key = ite.next();
			// Each letter becomes a class that matches either case, e.g. "ab" becomes
			// "[a|A][b|B]". Other characters are kept as regex syntax.
			char[] lowerArray = key.toString().toLowerCase().toCharArray();
			char[] upperArray = key.toString().toUpperCase().toCharArray();
			for (int i = 0; i < key.toString().length(); i++) {
				char lower = lowerArray[i];
				char upper = upperArray[i];
				if (lower >= 'a' && lower <= 'z' && upper >= 'A'
						&& upper <= 'Z') {
					temp.append("[").append(lower).append("|").append(upper)
							.append("]");
				} else {
					temp.append(lower);
				}
			}

			// replaceAll treats "$" and "\" in the value as special. A null value throws. Keys are
			// applied in map iteration order, so a later key can match text an earlier one
			// inserted.
			str = str.replaceAll(temp.toString(), replaceWhat.get(key).toString());
		}

		 
		return str;
	}

}
