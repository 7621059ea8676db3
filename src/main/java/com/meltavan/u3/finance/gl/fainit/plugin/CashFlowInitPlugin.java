/*
 * Prepares the cash flow opening-balance entry form each time it opens. onFormCreate reads the
 * general ledger init row into the shared time field and the native currency row. It validates
 * prerequisites through checkBase and sets the form state from isInited. It then inserts a zero
 * opening row for every cash flow item the query reports as unused and fills the header widgets.
 * The db and time fields are set at the start of onFormCreate, and every helper depends on them.
 * So the helpers only work when called after that assignment.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 现金流量表期初录入插件
 *
 */
public class CashFlowInitPlugin extends SqlPlugin implements FormCreateListener{
	/**
	 * Row from the init-time query for syscode GL. isInited parses its iInitState, so it must be
	 * loaded before setInitState or checkRate runs.
	 */
	private Map time = null;
	/**
	 * Assigned once per form creation and reused by checkBase, insertData and isRateSeted.
	 */
	private DbSvr db = null;
	
	public void setValue(String key, String value) {

	}
	
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		// Becomes true only when checkBase has already sent its alert-and-close command, so the
		// catch block can skip sending a second one.
		boolean alerted = false;
		try {
			 db = this.getDbService();
			 //查询init表的总账的是否初始化和期间标志位，及年月	
			 time = db.queryFirstRow("finance_gl_fainit_search.getInitTime", new Object[]{"GL"});
			 //查询本位币信息
			 Map map = db.queryFirstRow("finance_gl_fainit_search.16", new Object[]{});
			 
			 //检查是否可以期初录入
			 alerted = checkBase(form, map, db.queryForNumber("finance_gl_fainit_search.29", bus));
			 //根据是否起用设置初始状态
			 setInitState(form);
			
			//建立账期间、编制单位等条件
			 String year = time.get("iInitYear").toString();
			 String month = time.get("iInitMonth").toString();
			 String cAccName = db.queryForString("finance_gl_fainit_search.getAccName", new Object[]{});
			 String cGUID = map.get("cGUID").toString();
			 // The trailing "cur" is literal text, not the currency value, and the spacing inside
			 // the string is part of the printed layout.
			 String printmemo = "编制单位："+cAccName+"                启用期间："+year+"年"+month+"月                币种：cur";
				 
			 //为未使用的现金流量项目插入期初数据
			 List<Map> list = db.queryForList("finance_gl_fainit_search.getUnUsedCashItems",new Object[]{});
			 // The inserts run before any widget is updated, so a database failure here skips
			 // every widget update and goes straight to the catch block.
			 insertData(list,cGUID);
			 
			 //赋值
			 form.updateWidgetValue("cAccName", cAccName, bus);
			 form.updateWidgetValue("iYear", year, bus);
			 form.updateWidgetValue("iMonth", month, bus);
			 form.updateWidgetValue("cCurName", cGUID, bus);
			 // The same currency GUID fills both the displayed currency widget and the selection
			 // widget.
			 form.updateWidgetValue("selectedCur", cGUID, bus);
			 form.updateWidgetValue("printmemo1", printmemo,bus);
		} catch (Exception e) {
			// Any failure, including a null map or time row that checkBase has already reported,
			// ends up here.
			e.printStackTrace();
			// After checkBase's own alert the tab is already closing.
			if (!alerted) {
				JsCommand js = new JsCommand();
				js.addCommandSentence("alert('现金流量期初数据加载失败。');top.mainUI.closeTab(window.name);");
				form.sendCommand(js);
			}
		}

	}
	/**
	 * 在现金流量期初录入时将相关数据放入数据库
	 * @param list
	 * @param cGUID
	 */
	private void insertData(List<Map> list, String cGUID) {
		List<Eso> insertEsoList = new ArrayList<Eso>();
		
		// The SQL text is resolved once and shared by every Eso built in the loop.
		String sql = this.createSqlWithId("finance_gl_fainit_insert.insertCashFlowInit").getRawSql();
		for(Map m: list){
			// Each inserted row gets its own freshly generated key.
			String cNo = SimpleKey.getInstance().genKey();
			Object cItemGUID = m.get("cGUID");
			// The value order must match insertTypes: key, cash item GUID, currency GUID, then an
			// opening amount of 0.
			Object[] insertObjs = new Object[]{cNo, cItemGUID, cGUID, 0};
			int[] insertTypes = new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.NUMERIC};
			
			Eso eso = new Eso(sql, insertObjs, insertTypes);
			insertEsoList.add(eso);
		}
		
		// All rows are submitted in one executeAllEso call. An empty list still reaches this call
		// with no statements.
		db.executeAllEso(insertEsoList);
	}
	/**
	 * 设置初始状态
	 * @param form
	 */
	private void setInitState(AbstractForm form){
		// An initialised ledger shows the read-only "terminated" state. Anything else opens the
		// form in "edit".
		if (isInited()) {
			form.setStateToShow("terminated");
		} else {
			form.setStateToShow("edit");
		}
	}
	/**
	 * 判断状态是否已初始化
	 * @return
	 */
	private boolean isInited(){
		// An iInitState of exactly 1 counts as initialised. A non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(time.get("iInitState").toString())==1;
	}
	/**
	 * 判断能否进行期初录入
	 * @param form
	 * @param map
	 * @param accSubjectSize
	 */
	private boolean checkBase(AbstractForm form, Map map, Number accSubjectSize){
		// Collects one message per missing prerequisite, so several problems are reported in a
		// single alert.
		String s = "";
		//查询建账期间
		Number accTimes = db.queryForNumber("finance_gl_fainit_search.30", new Object[]{});
		if(map==null || map.size()==0){
			s += "请先初始化本位币。";
		}
		// The subject count is supplied by the caller, while the accounting-period count comes
		// from the query just above.
		if(accSubjectSize==null || accSubjectSize.equals(0)){
			// The escaped "\\n" reaches the JavaScript string as backslash-n, which the browser
			// shows as a line break. For example, a missing currency and missing periods produce
			// two lines.
			s += "\\n请先初始化科目。";
		}
		if(accTimes==null || accTimes.equals(0)){
			s += "\\n请先初始化建账期间。";
		}
		if(s.length()>0){
			JsCommand js = new JsCommand();
			// The combined message is alerted, then the current tab is closed in the same command.
			js.addCommandSentence("alert('"+s+"');top.mainUI.closeTab(window.name);");
			form.sendCommand(js);
			// Returning true tells onFormCreate an alert was already sent. The caller still
			// continues past this point.
			return true;
		}		
		return false;
	}
	/**
	 * 判断是否录入汇率
	 * @param form
	 */
	private void checkRate(AbstractForm form){
		// The rate check only applies before initialisation. An initialised ledger passes without
		// querying.
		if(!isInited()){
			if(!this.isRateSeted()){
				JsCommand js = new JsCommand();
				js.addCommandSentence("alert('请先为所有币种设置当前期间的汇率！');top.mainUI.closeTab(window.name);");
				form.sendCommand(js);
				return;
			}
		}
	}
	/**
	 * 判断汇率录入数目与币种数目是否一致
	 * @return 
	 */
	private boolean isRateSeted(){
		Number rateCount = db.queryForNumber("finance_gl_fainit_search.36",new Object[]{});
		Number curCount = db.queryForNumber("finance_gl_fainit_search.37", new Object[]{});
				
		// Rates count as set only when the rate count equals the currency count, for example 3
		// rates for 3 currencies.
		return rateCount.intValue()==curCount.intValue();
	}
}
