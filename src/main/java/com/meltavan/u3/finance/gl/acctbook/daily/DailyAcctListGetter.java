/*
 * Loads the account list behind an account selector. getOptions chooses one of six query ids from
 * the bus value "daily" and the rtv field, which setValue fills under the key "rtv" beforehand. It
 * then builds the statement text with the data-right plugin, binds it to the bus parameters and
 * returns the rows as option maps.
 */
package com.meltavan.u3.finance.gl.acctbook.daily;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.List;
import java.util.Map;

/**
 * 按现金、银行存款类型获取科目列表,其他类型使用过滤科目查询
 */
public class DailyAcctListGetter  implements ValueInf,SelectOptionGetter {
	
	/**
	 *返回值字段，为cFullCode时使用按全编码返回的查询
	 */
	private  String  rtv;
	
	
	public void setValue(String valueKey, String value) {
		if("rtv".equals(valueKey)){
	    	this.rtv=value;
	    }
	}

	
    /**
     * Example: daily="bank" with rtv="cFullCode" selects getBankAccount2, and daily="cash" with
     * rtv unset selects getCashAccount. A null or any other daily value falls through to the
     * getFliterAccount pair.
     */
    public List<Map> getOptions(DataMsgBus params) {
    	String daily = params.getString("daily");
    	String sqlid = null;
    	if("bank".equals(daily)){
    		if("cFullCode".equals(rtv)){
        		sqlid = "finance_gl_acctbook_daily.getBankAccount2";
        	}else{
        		sqlid = "finance_gl_acctbook_daily.getBankAccount";
        	}
    	}else if("cash".equals(daily)){
    		if("cFullCode".equals(rtv)){
        		sqlid = "finance_gl_acctbook_daily.getCashAccount2";
        	}else{
        		sqlid = "finance_gl_acctbook_daily.getCashAccount";
        	}
    	}else{
    		if("cFullCode".equals(rtv)){
        		sqlid = "finance_gl_acctbook_daily.getFliterAccount2";
        	}else{
        		sqlid = "finance_gl_acctbook_daily.getFliterAccount";
        	}
    	}
    	
    	// The statement comes from the sqlid through the data-right plugin, not straight from
    	// DbSvr, and SqlInfo binds its parameters from the same bus.
    	String sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySqlid(sqlid);
    	return DbSvr.getDbService(null).executeQuery(new SqlInfo(sql).getEso(params));
    }
}
