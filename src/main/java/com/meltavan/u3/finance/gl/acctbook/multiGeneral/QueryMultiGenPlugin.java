/*
 * Supplies the select options that list multi-column setups. It runs the named filter query with
 * the bus parameters and returns its rows as option maps.
 */
package com.meltavan.u3.finance.gl.acctbook.multiGeneral;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.List;
import java.util.Map;

public class QueryMultiGenPlugin implements ValueInf, SelectOptionGetter {
    
    public List<Map> getOptions(DataMsgBus data){
        String sys = data.getString("sys");
        DbSvr dbsvr = (DbSvr)Context.getBean("dbsvr");
        
        Eso eso =  DbSvr.getSqlAndParam("finance_gl_acctbook_multi_general_filter.getGelMulCol", data);
        String sql = eso.getSql();
        // When sys is "tx" in any letter case, only setups with t.iTaxAccount=1 are kept. The
        // appended condition assumes the base SQL already ends in a WHERE clause.
        if(sys != null && sys.equalsIgnoreCase("tx")){
            sql += " and t.iTaxAccount=1";
            
        }
        return dbsvr.getListResult(sql,eso.getParams());
        
    } 

    public void setValue(String name, String value) 
    {

    }

}
