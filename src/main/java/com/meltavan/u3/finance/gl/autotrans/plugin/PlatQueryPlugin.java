/*
 * On form creation, reads the current GL period and sends it to the bus as "yearmonth". It loads
 * every type-10 transfer voucher with its checkbox pre-ticked, sets the page state, and rebuilds
 * grid "list" and layout "gridlayout". It then checks CO_SysClosing for that period under code
 * "GL". If a closing row exists it alerts, closes the tab and stops; otherwise it sets the form's
 * local "yearmonth" from AcctUtil.getBigCurPeriod. The period text must be "year.month".
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.Layout;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Event;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.layout.PositionLayout;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class PlatQueryPlugin extends AutoTranSqlPlugin implements FormCreateListener{

	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		// The query text is getSql(1) from the base class, run with the GL system code as its only
		// parameter.
		String yearmonth = getDm().queryForString(getSql(1), new String[]{Constants.STR_SYSCODE_GL});
		bus.send("yearmonth",yearmonth);
		DbSvr dbSvr = DbSvr.getDbService(null);
		// The constant '1' as checks makes every loaded row open with its checkbox ticked; aliases
		// match the grid column names and rows are ordered by iRowno.
		List zjlist = dbSvr.executeQuery(new Eso("select '1' as checks, a.cguid as cguid, a.iRowno as zzxh,a.cperiodrange as zzqj,a.cremark as zzsm,a.dlastdate as zzsj,a.cVouTypeGuid as vouchtypeId,(b.ccode+' '+b.cname) as vouchtype  from gl_transfervoucher a,GL_VoucherType b  where a.cVouTypeGuid=b.cguid and a.itranftype='10' order by a.iRowno", null));
		JsCommand jsCommand=new JsCommand();
		String ss="";
		// State 'acted' when at least one voucher exists, 'new' when there are none.
		if(zjlist.size()>0){
			ss="PT.setState('acted');";
		}else{
			ss="PT.setState('new');";
		}
		
		jsCommand.addCommandSentence(ss);
		
		Grid grid = new Grid();
		grid.setName("list");
		// Same grid layout as the refresh submit, but bound to form id finance_gl_autotrans_f01.
		grid.setFormid("finance_gl_autotrans_f01");
		grid.setWidth("948px");
		grid.setHeight("500px");
		grid.hasPage(false);
		grid.setSequencenum("hidden");
		grid.setLeftSpaceWidth("0px");
		grid.setTopSpaceWidth("5px");
		grid.setSubmitall("true");
		grid.setBlankCount(1);
		
		Header header = new Header();
		 
		 Column col=new Column("checks","选择");
		 col.setType("ch");
		 col.setWidth("80px");
		 col.setAlign("center");
		 header.addColumn(col);
		 
		 Column col1=new Column("cguid","cguid");
		 col1.setHidden("true");
		 header.addColumn(col1);
		 
		 Column col2=new Column("zzxh","转账序号");
		 col2.setWidth("120px");
		 header.addColumn(col2);
		 
		 Column col3=new Column("zzsm","转账凭证说明");
		 col3.setWidth("150px");
		 header.addColumn(col3);
		 
		 Column col4=new Column("vouchtype","凭证字");
		 col4.setWidth("130px");
		 header.addColumn(col4);
		 
		 Column col5=new Column("vouchtypeId","凭证字id");
		 col5.setHidden("true");
		 header.addColumn(col5);
		 
		 Column col6=new Column("zzsj","最近一次转账时间");
		 col6.setWidth("150px");
		 header.addColumn(col6);
	
		 grid.setHeader(header);
		 Event evt = new Event();
		 
		 // Grid name and yearmonth are put into the script text as quoted strings.
		 evt.setOnRowDblClickedHandler(form.getId()+".doOnRowDblClicked(rowId,cellIndex,'"+grid.getName()+"','"+yearmonth+"');");
		 evt.setEnableColumnAutoSize(true);
		 grid.setEvent(evt);
		 
		 String widgetId = grid.getName();
		 
		 // Rows go to the bus under the grid's name so updateBasicWidget binds them to this grid.
		 bus.send(widgetId, zjlist);
		 
		 form.updateBasicWidget(widgetId, grid, bus);
		 Layout layout = new PositionLayout();
		layout.setName("gridlayout");
		layout.addEntry(grid);
		form.updateLayout("gridlayout", layout, bus);
		
		form.sendCommand(jsCommand);
		
		 String cssubSysCode="GL";
		 
		 // The dot is escaped for regex; a month part of "07" becomes 7, and text without a dot
		 // throws when index 1 is read.
		 String[] csyearms = yearmonth.split("\\.");
		 
		 Integer csyearm = Integer.valueOf(csyearms[0]);
		 Integer csmonth = Integer.valueOf(csyearms[1]);
		 
		 
		 StringBuffer closesql=new StringBuffer();
		 closesql.append("select cGUID from CO_SysClosing where iYear=");
		 closesql.append(csyearm);
		 closesql.append(" and iMonth=");
		 closesql.append(csmonth);
		 closesql.append(" and cSubSysCode='");
		 closesql.append(cssubSysCode);
		 closesql.append("'");
		 // On a closed period the method returns here, so the local "yearmonth" below is never
		 // set.
		 if(dbSvr.isHasResult(closesql.toString(), new Object[]{})){
			 String csms="alert('"+yearmonth+" 期间已经结账，不允许再结转！');top.mainUI.closeTab(window.name);";
			 JsCommand jsCommand1 = new JsCommand();
			 jsCommand1.addCommandSentence(csms);
			 form.sendCommand(jsCommand1);
			 return;
		 }
		
		List ll=new ArrayList();
		
		// Reached only for an open period; this value comes from AcctUtil.getBigCurPeriod, not
		// from the period text sent to the bus at the start.
		form.updateWidgetLocalData("yearmonth",AcctUtil.getBigCurPeriod(dbSvr) );
		 
}}
