package com.meltavan.u3.finance.gl.acctbook.util;

import java.util.Map;
import java.util.Set;

/**
 * 将sql的from子句替换为tx_txaccount左连接gl_account
 */
public class TxAccountUtil {
	/**
	 * Replaces the text between " from " (+6 skips that keyword) and the first " where " with the
	 * tx_txaccount join. If there is no " where ", it stops at " group ", then " order ", then the
	 * end. Keywords must be lowercase with single spaces. Example, alias "a": "x from gl_account a
	 * where" becomes "x from tx_txaccount txa left join gl_account a on txa.cAcctGUID=a.cGUID
	 * where". The same buffer is changed and returned.
	 */
	public static StringBuffer getTxAccountSql(StringBuffer sql,String tx_txaccount_table_alias){
		int starIndex = sql.indexOf( " from " )+6;
		int endIndex = sql.indexOf(" where ")==-1?sql.indexOf(" group "):sql.indexOf(" where ");
		endIndex = endIndex==-1?sql.indexOf(" order "):endIndex;
		endIndex = endIndex==-1?sql.length():endIndex;
		
		StringBuffer replaceStrBuf = new StringBuffer().append("tx_txaccount txa left join gl_account ")
		.append(tx_txaccount_table_alias).append(" on txa.cAcctGUID=")
		.append(tx_txaccount_table_alias).append(".cGUID");
		sql.replace(starIndex, endIndex, replaceStrBuf.toString());
		return sql;
	}

    /**
     * Each key becomes a regex where every ASCII letter matches either case: "ab1" gives
     * "[a|A][b|B]1". Other characters are not escaped, and '$' or '\' in a value act as
     * replacement syntax. Keys are applied in the map's iteration order.
     */
    static public String replace(String source,Map map){
    	Set keys = map.keySet();
    	for(Object key : keys){
			StringBuilder keyCaseInsensitive = new StringBuilder();
	    	char[] cs_l = key.toString().toLowerCase().toCharArray();
	    	char[] cs_u = key.toString().toUpperCase().toCharArray();
	    	for(int i=0; i<key.toString().length(); i++){
	    		char l = cs_l[i];
	    		char u = cs_u[i];
	    		if(l >= 97 && l<=122 && u>=65 && u<=90){
	    			keyCaseInsensitive.append("[").append(l).append("|").append(u).append("]");
	    		}else {
	    			keyCaseInsensitive.append(l);
	    		}
	    	}
    		source = source.replaceAll(keyCaseInsensitive.toString(), map.get(key).toString() );
    	}
		return source;    	
    }
}
