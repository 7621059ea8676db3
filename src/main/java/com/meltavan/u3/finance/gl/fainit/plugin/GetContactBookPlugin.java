/*
 * Builds the editable contact-balance grid when the form is created, driven by values on the data
 * bus. It first loads display names for item fields, then locks the grid when the account is
 * already initialised or the status is not "1". It then builds fixed columns plus a visible name
 * column and a hidden id column for each configured item, and splices matching select fragments
 * into a stored query. Finally it loads the period's rows, pushes them onto the bus and replaces
 * the "contact_grid" widget. Any exception is only printed, so the form keeps whatever state was
 * set before the failure.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Event;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class GetContactBookPlugin extends SqlPlugin implements FormCreateListener {


	/**
	 * Filled by setValue and applied as the form title only when non-null, so setValue must run
	 * before onFormCreate to take effect.
	 */
	private String formTitle;
    public void onFormCreate(AbstractForm form, DataMsgBus bus) {	
		try {
			DbSvr dbSvr=getDbService();
			// The ledger code passed to ParamUtil.getInitState is "GL" unless PT_CONTROL_SEC
			// equals "ftc_va_" ignoring case, in which case it is "TX".
			String accountVer = "GL";
			String ptControlSec = bus.getString("PT_CONTROL_SEC");
			if(ptControlSec != null && ptControlSec.equalsIgnoreCase("ftc_va_")){
				accountVer="TX";
			}
			if(formTitle!=null)
				form.setFormTitle(formTitle);
			String digitFormat = "0,000.00";
			Map<String, String> itemsName = new HashMap<String,String>();
			List<Map> listResult;	
			listResult =(List<Map>)(List)dbSvr.queryForList("finance_gl_fainit_search.24", bus);
			// Maps each item id field to its display name; a null cIDFieldName or cName throws
			// here and the outer catch stops the whole build.
			for (Map row : listResult) {
				itemsName.put(row.get("cIDFieldName").toString(), row.get("cName").toString());
			}
			// An init state of 1 or any iStatus other than "1" shows the form as terminated and
			// disables the grid on the client; a missing iStatus throws NullPointerException.
			if(ParamUtil.getInitState(dbSvr,accountVer)==1||!bus.getString("iStatus").equals("1")){
				form.setStateToShow("terminated");
				JsCommand jsComm=new JsCommand();
				jsComm.addCommandSentence("PT.wid('contact_grid').setDisabled(true);");
				form.sendCommand(jsComm);
			}
			List<Column> itemList = new ArrayList<Column>();
			// Unit and currency ids default to empty, while the native currency, items and
			// items_name values are required and throw if absent.
			String cUomGUID = bus.getValue("cUomGUID")!=null?bus.getValue("cUomGUID").toString():"";
			String cCurGUID = bus.getValue("cCurGUID")!=null?bus.getValue("cCurGUID").toString():"";
			String cNativeCurGUID = bus.getValue("cNativeCurGUID").toString();
			String cItems = bus.getValue("items").toString();
			String cItemsName = bus.getValue("items_name").toString();
	        Grid gdContactBook = new Grid();
	        gdContactBook.setName("contact_grid");
	        gdContactBook.setFormid("finance_gl_fainit_fcontact");
	        gdContactBook.setWidth("100%");
	        gdContactBook.setHeight("400px");
	        gdContactBook.setLayout("grid");
	        gdContactBook.setState("edit");
	        gdContactBook.setSubmitall("false");
	        gdContactBook.setBlankCount(1);
	        Header header = new Header();
	    	Column col = new Column("cGUID", "");
	    	col.setWidth("0");
	    	col.setHidden("true");
	    	header.addColumn(col);
	    	col = new Column("cAssistBookGUID", "");
	    	col.setWidth("0");
	    	col.setHidden("true");
	    	header.addColumn(col);
	        col = new Column("cVouGUID", "凭证号");
	    	col.setType("ed");
	    	col.setWidth("100");
	    	col.setValidator("dataType:LimitB;max:18;msg:凭证号不能超过18位");
	    	header.addColumn(col);
	        col = new Column("dVouDate", "凭证日期");
	    	col.setType("ed");
	    	col.setWidth("100");
	    	col.setValidator("dataType:Custom;regexp:^((\\d{2}(([02468][048])|([13579][26]))[-]((((0?[13578])|(1[02]))[-]((0?[1-9])|([1-2][0-9])|(3[01])))|(((0?[469])|(11))[-]((0?[1-9])|([1-2][0-9])|(30)))|(0?2[-]?((0?[1-9])|([1-2][0-9])))))|(\\d{2}(([02468][1235679])|([13579][01345789]))[-]((((0?[13578])|(1[02]))[-]?((0?[1-9])|([1-2][0-9])|(3[01])))|(((0?[469])|(11))[-]((0?[1-9])|([1-2][0-9])|(30)))|(0?2[-]((0?[1-9])|(1[0-9])|(2[0-8]))))))$;msg:凭证日期格式错误(日期格式应为yyyy-mm-dd或yyyy-m-d)");
	    	
	    	header.addColumn(col);
	    	
	    	// items_name holds comma-separated "name~value" pairs; a pair without "~" throws
	    	// ArrayIndexOutOfBoundsException.
	    	String[] itemss = cItemsName.split("\\,");
	    	Map<String, String> items = new HashMap<String,String>();
	    	for (int i = 0; i < itemss.length; i ++){
	    	    String[] item = itemss[i].split("\\~");
	    	    
	    	    items.put(item[0], item[1]);
	    	}
	    	String[] cItemss = cItems.split("\\,");
	        //查询科目辅助项信息
	    	String cItem_select = "";
	    	String cItemBlank ="";
	    	String sql = createSqlWithId("finance_gl_fainit_search.5").getPureSql();
	    	// Each items entry is "idField~blank" or just "idField", and the field must appear in
	    	// the names loaded above or an IllegalArgumentException ends the build.
	    	for (int i = 0; i < cItemss.length; i ++) {
	    		String[] cItem = cItemss[i].split("\\~");
	    		if (cItem.length == 2)
	    			cItemBlank = cItem[1];
	    		else
	    			cItemBlank = "";
	    		if (!itemsName.containsKey(cItem[0]))
	    			throw new IllegalArgumentException("Unknown item field: " + cItem[0]);
	    	    // Every "GUID" in the field becomes "Name", so "cDeptGUID~d1" gives a read-only
	    	    // "cDeptName" column whose blank comes from items_name and a hidden "cDeptGUID"
	    	    // column whose blank is "d1".
	    	    String cItemGUID = cItem[0].replace("GUID", "Name");
		    	if(cItem_select.length()>0)
		    		cItem_select = cItem_select + ",";
	    	    // Adds "idField,'value' as nameField" to the select list, doubling single quotes
	    	    // so the value stays one SQL literal; a missing items_name entry yields the text
	    	    // "null".
	    	    cItem_select = cItem_select + cItem[0]+"," + "'"+String.valueOf(items.get(cItemGUID)).replace("'", "''")+"' as "+cItemGUID;
	        	col = new Column(cItemGUID, itemsName.get(cItem[0]));
	        	col.setType("ro");
	        	col.setWidth("150");
	        	col.setBlank(items.get(cItemGUID));
	        	header.addColumn(col);
	        	col = new Column(cItem[0], itemsName.get(cItem[0]));
	        	col.setHidden("true");
	        	col.setWidth("0");
	        	col.setBlank(cItemBlank);
	        	header.addColumn(col);
	    	}
	    	// quoteReplacement keeps "$" and "\" in the select text literal while every
	    	// "item_select" marker in the statement is replaced.
	    	sql = sql.replaceAll("item_select", Matcher.quoteReplacement(cItem_select));
	        String cAssistBookGUID = bus.getValue("cAssistBookGUID").toString();
	        String iYear = bus.getValue("iYear").toString();
	        String iMonth = bus.getValue("iMonth").toString();
	        // Looks up the period's begin date, skipping rows whose cParentId is '000000'.
	        String sqlDate = "select dBeginDate from GL_Period where iYear=? and iMonth=? and cParentId!='000000'";
	        String dBeginDate = this.getDbService().getStringResult(sqlDate,new Object[]{iYear,iMonth});
	
	    	//查询辅助核算信息
	        List result = this.getDbService().getListResult(sql,new Object[]{cAssistBookGUID,iYear,iMonth});
	    	// The hidden direction and the visible direction selector both start from the bus
	    	// value iBalanceDir.
	    	col = new Column("iBalanceDir", "");
	    	col.setHidden("true");
	    	col.setDefaultValue(bus.getString("iBalanceDir"));
	    	header.addColumn(col);
	    	col = new Column("iBalanceDirSel", "方向");
	    	col.setType("coro");
	    	col.setViid("iBalanceDirSel");
	    	col.setDefaultValue(bus.getString("iBalanceDir"));
	    	header.addColumn(col);
	    	
	    	String iInitQTY;
	    	String iInitAMT_F;
	    	String iInitAMT;
	    	
	    	// A unit gives three grouped opening columns (quantity, foreign, amount); a foreign
	    	// currency that differs from native gives two; otherwise only the amount column shows,
	    	// titled "期初金额".
	    	if (cUomGUID.length() > 0) {
	    		iInitQTY = "期初,数量";
	    		iInitAMT_F = "#cspan,外币";
	    		iInitAMT = "#cspan,金额";
	    	}else if (cCurGUID.length() > 0 && !cCurGUID.equals(cNativeCurGUID)) {
	    		iInitQTY = "";
	    		iInitAMT_F = "期初,外币";
	    		iInitAMT = "#cspan,金额";
	    	}else {
	    		iInitQTY = "";
	    		iInitAMT_F = "";
	    		iInitAMT = "期初金额";
	    	}
	    	
	    	
	    	col = new Column("iInitQTY", iInitQTY);
	    	col.setType("edn");
	    	col.setWidth("100");
	    	col.setAlign("right");
	    	col.setFormat(digitFormat);
	    	col.setAttr("accuracy:GL_Param_QtyDecLen");
	    	// The visibility tests here and for the foreign column mirror the branches that chose
	    	// the header texts.
	    	if(cUomGUID.length() == 0)
	    		col.setHidden("true");
	    	// Bounds of ±9999999999.995 keep a value rounded to two decimals below 10000000000, as
	    	// the message states.
	    	col.setValidator("dataType:Range;msg:输入数量必须小于10000000000;min:-9999999999.995;max:9999999999.995");
	    	header.addColumn(col);
	    	col = new Column("iInitAMT_F", iInitAMT_F);
	    	col.setType("edn");
	    	col.setWidth("100");
	    	col.setAlign("right");
	    	col.setFormat(digitFormat);
	    	if(cCurGUID.length() == 0 || cCurGUID.equals(cNativeCurGUID))
	    		col.setHidden("true");
	    	col.setValidator("dataType:Range;msg:输入金额必须小于10000000000;min:-9999999999.995;max:9999999999.995");
	    	header.addColumn(col);
	    	
	    	col = new Column("iInitAMT", iInitAMT);
	    	col.setType("edn");
	    	col.setWidth("100");
	    	col.setAlign("right");
	    	col.setFormat(digitFormat);
	    	col.setValidator("dataType:Range;msg:输入金额必须小于10000000000;min:-9999999999.995;max:9999999999.995");
	    	header.addColumn(col);
	    	
	    	col = new Column("dTranDate", "业务日期");
	    	// clear() drops the current time, so only the date set below counts.
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.clear();
	    	// The blank business date is the day before the period begins; with no period row, the
	    	// first of iMonth is used, so iMonth "1" gives December 31 of the previous year.
	    	if(dBeginDate != null)
	    	{
	    		// An unparsable begin date throws ParseException, which the outer catch swallows.
	    		calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(dBeginDate));
	    	}else{
	    		calendar.set(Integer.parseInt(iYear), Integer.parseInt(iMonth) - 1, 1);
	    	}
	    	calendar.add(Calendar.DATE, -1);
	    	col.setBlank(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
    		col.setType("ed");
	    	col.setWidth("100");
	    	col.setValidator("require:true;dataType:Custom;regexp:^((\\d{2}(([02468][048])|([13579][26]))[-]((((0?[13578])|(1[02]))[-]((0?[1-9])|([1-2][0-9])|(3[01])))|(((0?[469])|(11))[-]((0?[1-9])|([1-2][0-9])|(30)))|(0?2[-]?((0?[1-9])|([1-2][0-9])))))|(\\d{2}(([02468][1235679])|([13579][01345789]))[-]((((0?[13578])|(1[02]))[-]?((0?[1-9])|([1-2][0-9])|(3[01])))|(((0?[469])|(11))[-]((0?[1-9])|([1-2][0-9])|(30)))|(0?2[-]((0?[1-9])|(1[0-9])|(2[0-8]))))))$;msg:业务日期格式错误或未输入(日期格式应为yyyy-mm-dd或yyyy-m-d)");
	    	header.addColumn(col);
	    	
	    	col = new Column("cTranNo", "往来业务号");
	    	col.setType("ed");
	    	col.setWidth("100");
	    	header.addColumn(col);
	    	col = new Column("cAcctGUID", "");
	    	col.setWidth("0");
	    	col.setHidden("true");
	    	header.addColumn(col);
	    	col = new Column("cTimeStamp", "");
	    	col.setWidth("0");
	    	col.setHidden("true");
	    	header.addColumn(col);
	    	gdContactBook.setHeader(header);
	    	
	    	Event event=new Event();
			event.setEnableBuffering(10);
			// The edit handler is script text held under the statement id
			// "js.contact_grid_cellEdit", read raw rather than as SQL.
			event.setOnEditCellHandler(this.createSqlWithId("js.contact_grid_cellEdit").getRawSql());
			gdContactBook.setEvent(event);
			// Rows are sent only when the query returned at least one; the widget is then replaced
			// either way.
			if (result != null && result.size() > 0) {
				bus.send("contact_grid", result);
			}
			form.updateBasicWidget("contact_grid", gdContactBook, bus);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
    
	/**
	 * Only the "formTitle" key is stored; any other key is ignored.
	 */
	@SuppressWarnings("static-access")
	public void setValue(String key,String value){
		if(key.equals("formTitle")){
			this.formTitle=value;
		}
	}
}
