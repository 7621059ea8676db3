/*
 * Builds the daily cash/bank or other-account report. doSubmitAction runs init, then getSqls, then
 * getInitList, then the voucher query, and the fields carry state between these steps. init must
 * come first because getSqls reads dailyrep and getInitList reads dDate. Opening rows are indexed
 * by account code, and each voucher row is matched to its opening row to compute ending amounts.
 * The rows are formatted, then sent to the bus and to the grid.
 */
package com.meltavan.u3.finance.gl.acctbook.dailyrep;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.InitUtil;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryDailyRepPlugin extends SqlPlugin implements SubmitListener {


	private String dDate;
	private String dailyrep;
	private String vousqlid; //查询凭证的sqlid
	private String initZzSql;
	private String initVouSumSql;
	
	
	public void setValue(String valueKey, String value) {
		
	}

	
	/**
	 * Publishes the system's initial and current period on the bus for the later queries. "cash"
	 * picks the CashDayRep statement, and any other value, null included, picks DayRep.
	 */
	private void init(DataMsgBus dataMsgBus){
		Map d = Util.getSystemDate();
		Number iInitYear = (Number) d.get("iInitYear");
		Number iInitMonth = (Number) d.get("iInitMonth");
		Number iYear = (Number) d.get("iYear");
		Number iMonth = (Number) d.get("iMonth");
		dataMsgBus.send("iInitYear", iInitYear);
		dataMsgBus.send("iInitMonth", iInitMonth);
		dataMsgBus.send("curYear", iYear);
		dataMsgBus.send("curMonth", iMonth);
		dDate = dataMsgBus.getString("dDate");
		dailyrep=dataMsgBus.getString("dailyrep");
		if("cash".equals(dailyrep)){
			vousqlid="finance_gl_acctbook_dailyrep.CashDayRep";
		}else{
			vousqlid="finance_gl_acctbook_dailyrep.DayRep";
		}
		
	}
		
	public void doSubmitAction(AbstractForm listForm, DataMsgBus dataMsgBus) {
		this.init(dataMsgBus);
		this.getSqls(dataMsgBus);
		
        
        //构造初始值结构
		List<Map> initList = this.getInitList(dataMsgBus);
		// Voucher rows find their opening balances through this map. If two opening rows share an
		// account key, the later row replaces the earlier.
		Map<Object,Map> initMap=new HashMap<Object,Map>();
		for(Map m:initList){
			initMap.put(Key.getKey(m,"cAcctCode"),m);
		}
		String sql_vou = RightConstructSqlPlugin.getInstance().getDataRightSqlBySqlid(vousqlid);
		//显示科目全称时替换科目名称字段
        String shFN = dataMsgBus.getString("showAcctFullName");
        // The swap only happens when the statement text contains exactly "a.cName as cAcctName".
        if("true".equals(shFN)){
        	sql_vou = sql_vou.replace("a.cName as cAcctName", "a.cFullName as cAcctName");
        }
        
		List<Map> vousum = this.getDbService().executeQuery(createSql(sql_vou).getEso(dataMsgBus));
        
        Map init=null;
        
        for(Map m:vousum){
        	// Each voucher row must carry iBalanceDir, since toString is called on it.
        	String dir = m.get("iBalanceDir").toString();
        	// An account with no opening row yields null here, and that null is passed on as is.
        	init=initMap.get(Key.getKey(m,"cAcctCode"));
        	MathUtil.calculate(init,"iInit",m,m,"iEnd",dir);
	        MathUtil.addDirByEnd(m,"iEnd",dir); //根据余额方向，生成期末金额与 期末方向
		}
        FormatUtil.outputFormat(vousum); //格式化期末 与余额方向 
        
		// Only the "filter" action writes dDate back to its widget.
		if("filter".equals(dataMsgBus.getCurrentAction())){
			listForm.updateWidgetValue("dDate",dataMsgBus.getString("dDate"), dataMsgBus);
		}
		
		dataMsgBus.send("queryResult", vousum);
		
		listForm.updateWidgetValue("grid", vousum);
	}
	
	
    /**
     * startDate holds dDate only while the opening queries run. Afterwards startDate and any
     * endDate are taken off the bus, so they don't reach the voucher query that runs next.
     */
    public List<Map> getInitList(DataMsgBus dataMsgBus){
		
		dataMsgBus.send("startDate", dDate);
		
		List<Map> res = InitUtil.getAcctInitListByDate(createSql(initZzSql),createSql(initVouSumSql),  "cAcctCode", dataMsgBus);
		
		dataMsgBus.remove("startDate");
		dataMsgBus.remove("endDate");
		
		return res;
		
	}
	
	
/**
 * Each base statement must contain "order by" or "group by" in lower case, exactly once. Only the
 * pieces before and after the first split are kept, so any further ones would be lost.
 */
public void getSqls(DataMsgBus dataMsgBus){ //构造初始值和凭证汇总的查询语句
    	
    	initZzSql = DbSvr.getSQL("finance_gl_acctbook_basic.getAcctInit_byPeriod");
    	initVouSumSql = DbSvr.getSQL("finance_gl_acctbook_basic.getAcctVouSum_byDate");
    	String[] splits = initZzSql.split("order by");
    	String[] splits2 = initVouSumSql.split("group by");
    	
    	
        String condition = "";
        // A cash report keeps accounts flagged as bank or cash, and any other report keeps only
        // accounts with both flags at 0. For example, "cash" yields "... and (iBank=1 or iCash=1)
        // order by ...".
        if("cash".equals(dailyrep)){
        	condition=" and (iBank=1 or iCash=1) ";
        }else{
        	condition=" and (iCash=0 and iBank=0) ";
        }
    	
    	
    	initZzSql = splits[0] + condition + " order by "+splits[1];
    	initVouSumSql = splits2[0] + condition + " group by "+splits2[1];

    	// Data rights are applied after the type condition is spliced in, so they act on the
    	// finished text.
    	initZzSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(initZzSql);
    	initVouSumSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(initVouSumSql);
    	
    }

}
