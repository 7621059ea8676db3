/*
 * Sets up the profit-and-loss transfer form when it opens. It first checks that the module is
 * initialised, then loads the transfer line of type 80 and its account. That account fills the
 * header widgets and decides whether it is a leaf. The result also shapes the grid's columns and
 * the client edit handler. Last, it reads the current GL period and stops the form with an alert
 * if that period is already closed. The validator used in the check is supplied only through
 * mountPlugin, so mounting must happen before form creation.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.a6.ftctax.util.TaxtUtil;
import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.util.Context;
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
import com.meltavan.platform.view.listener.FormListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.util.ArrayList;
import java.util.Map;

public class PlptQueryPlugin extends AutoTranSqlPlugin implements FormCreateListener, ExtendPoint {
	
	private FormListener validate;
	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		DbSvr dm = DbSvr.getDbService(null);
		// An empty PT_CONTROL_SEC selects the GL initialisation check. Any other value selects the
		// integrated-finance check, and it also switches the closing lookup below from subsystem
		// GL to TX.
		String controlSec = AcctUtil.IsNull(bus.getString("PT_CONTROL_SEC"));	
		if("".equals(controlSec)){
			//校验GL是否初始化
			validate.doSubmitAction(form, bus);
		}
		else{
			//校验启用财务一体化
			TaxtUtil.checkInit(dm, form);
		}
		// Separate from dm above: this bean-looked-up service runs the queries for the rest of the
		// method.
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
		StringBuilder sql = new StringBuilder(200);
		sql.append("SELECT a.cVouTypeGUID vouchtype,a.cAcctGUID profacct,a.cRemark remark,a.cSummary summary,");
		sql.append("b.cCode acctcode,b.cCode code,b.cName acctname,'' accttype,b.cFullCode fullCode ");
		sql.append("FROM GL_TransferVoucherLine a ");
		sql.append("JOIN GL_Account b ON a.cAcctGUID=b.cguid ");
		sql.append("WHERE a.iTranfType=80 and a.iStatus=1 and b.iStatus=1");
		
		// load returns a single row as a map; a null or empty result skips all header filling and
		// leaves acctCode empty, which later selects the read-only column layout.
		Map<String, Object> profitAcct = dbSvr.load(new Eso(sql.toString(), null)); // 本年利润科目
		String acctCode = "";
		String acctName = "";
		String acctTypename = "";

		// leaf is spliced into the client edit handler, so it must hold the final "0"/"1" before
		// the Event is built; it starts as "1" when there is no profit account.
		String leaf = "1";
		boolean isLeaf = true;
		if (null != profitAcct && !profitAcct.isEmpty()) {
		    // A row can exist with an empty profacct. In that case the code, name and type stay
		    // empty, but the row is still sent to the bus.
		    String profacctGuid=AcctUtil.IsNull(profitAcct.get("profacct"));
			if (!profacctGuid.equals("")) {
				acctCode = AcctUtil.IsNull((String) profitAcct.get("acctcode"));
				acctName = AcctUtil.IsNull((String) profitAcct.get("acctname"));
				acctTypename = AcctUtil.IsNull(
					AcctUtil.getItemTypeName(profacctGuid));
				// Overwrites the query's empty accttype placeholder so the row sent out on the bus
				// carries the resolved type name.
				profitAcct.put("accttype", acctTypename);
				isLeaf = AcctUtil.IsLeafAcct(acctCode);
			}
			bus.sendout(profitAcct);
			if (!acctCode.equals("")) {
				if (!isLeaf) {
					leaf = "0";
					// Only the non-leaf case sets the leaf widget and a subcode. Those let the
					// page choose a detail sub-account under the profit account.
					form.updateWidgetValue("leaf", "0", bus);
					form.updateWidgetValue("iLeaf", "0", bus);
					form.updateWidgetValue("subcode", AcctUtil
							.getSubCode(acctCode), bus);
				} else {
					leaf = "1";
					form.updateWidgetValue("iLeaf", "1", bus);
				}
			}
			form.updateWidgetValue("acctcode", acctCode, bus);
			form.updateWidgetValue("acctname", acctName, bus);
			form.updateWidgetValue("accttype", acctTypename, bus);
			bus.send("code", profitAcct.get("fullCode"));
		}
		// 创建grid
		Grid g = new Grid();
		g.setName("list");
		g.setFormid("finance_gl_autotrans_plpt");
		g.setWidth("948px");
		g.setHeight("482px");
		g.hasPage(false);
		g.setSubmitall("true");
		g.setBlankCount(0);
		
		Header h = new Header();
		Column col = new Column("id", "主键");
		col.setHidden("true");
		h.addColumn(col);
		col = new Column("dir","损益科目方向");
		col.setHidden("true");
		h.addColumn(col);
		col = new Column("curid","损益科目币种");
		col.setHidden("true");
		h.addColumn(col);
		col = new Column("code", "损益科目代码");
		col.setWidth("110px");
		col.setAlign("center");
		h.addColumn(col);
		col = new Column("name", "损益科目名称");
		col.setWidth("140px");
		col.setAlign("center");
		h.addColumn(col);
		col = new Column("type", "辅助核算账类");
		col.setWidth("140px");
		col.setAlign("center");
		h.addColumn(col);
		if (!acctCode.equals("")) {
			if (!isLeaf) {
				col = new Column("profacctcode", "本年利润明细子科目");
				col.setType("coro");
				PlptDyAcct p = new PlptDyAcct();
				// Values for the combo are fetched through PlptDyAcct, registered against this
				// form's id.
				col.setPersistValueFetcher(form.getId(), p);
				col.setAlign("left");
				col.setWidth("150px");

			} else {
				col = new Column("profacctcode", "本年利润科目代码");
				col.setType("ro");
				col.setAlign("center");
				col.setWidth("110px");
			}

		} else {
			col = new Column("profacctcode", "本年利润科目代码");
			col.setType("ro");
			col.setAlign("center");
			col.setWidth("110px");
		}
		// Applies to whichever profacctcode variant was built, so the non-leaf combo set to "left"
		// above ends up centred too.
		col.setAlign("center");
		h.addColumn(col);
		if (!acctCode.equals("")) {
			if (isLeaf) {
				col = new Column("profacctname", "本年利润科目名称");
				col.setWidth("140px");
				col.setAlign("center");
				h.addColumn(col);
			}
		} else {
			col = new Column("profacctname", "本年利润科目名称");
			col.setWidth("140px");
			col.setAlign("center");
			h.addColumn(col);
		}
		col = new Column("profaccttype", "辅助核算账类");
		col.setWidth("140px");
		col.setAlign("center");
		h.addColumn(col);
		col = new Column("checked", "是否结转");
		col.setType("ch");
		col.setWidth("80px");
		col.setAlign("center");
		h.addColumn(col);
		col = new Column("updated", "是否修改");
		col.setType("ch");
		col.setHidden("true");
		h.addColumn(col);
		g.setHeader(h);
		Event e = new Event();
		// The generated JavaScript calls the form's doOnEditCellHandler with the leaf flag and the
		// grid name, letting the client decide per cell whether editing is allowed.
		e.setOnEditCellHandler("return " + form.getId()
				+ ".doOnEditCellHandler(rowId,colIndex,state," + leaf + ","
				+ g.getName() + ");");
		e.setEnableColumnAutoSize(true);
		e.setEnableBuffering(20);
		g.setEvent(e);

		// Row data is built by AcctUtil from the same leaf flag and profit-account fields, so it
		// matches the columns chosen above.
		bus.send("list", AcctUtil.getPlptQeryList(dbSvr, isLeaf, acctCode,
				acctName, acctTypename, null));
		form.updateBasicWidget("list", g, bus);

		Layout l = new PositionLayout();
		l.setName("gridlayout");
		l.addEntry(g);
		form.updateLayout("gridlayout", l, bus);
		// STR(iYear+iMonth/100.0,7,2) turns the GL period into "year.month" text with a two-digit
		// month, e.g. month 3 gives a ".03" suffix. Splitting on the dot and parsing yields year
		// and month 3.
		String spayCycle= dbSvr.getStringResult("SELECT STR(iYear+iMonth/100.0,7,2) yearmonth FROM CO_SysInit WHERE cSubSysCode=?",
		new String[]{Constants.STR_SYSCODE_GL});
		bus.send("yearmonth", spayCycle);
		String[] s=spayCycle.split("\\.");
		Integer nYear=Integer.valueOf(s[0]);
		Integer nMonth=Integer.valueOf(s[1]);
		String  subCode="GL";
		if(!controlSec.equals("")) 
			subCode="TX";
		// 判断指定期间是否已结账
		if (dbSvr.isHasResult(new StringBuffer()
		.append("select cGUID from CO_SysClosing where iYear=").append(nYear).append(" and iMonth=").append(nMonth)
		.append(" and cSubSysCode=").append("'").append(subCode).append("'").toString(), new Object[0])) {
			StringBuilder sb = new StringBuilder();
			sb.append("alert('");
			sb.append(spayCycle);
			sb.append(" 期间已经结账，不允许再结转！');top.mainUI.closeTab(window.name);");
		
			JsCommand command = new JsCommand();
			command.addCommandSentence(sb.toString());
			form.sendCommand(command);
			return;
		}		
		new ArrayList<>();
		form.updateWidgetLocalData("yearmonth",AcctUtil.getBigCurPeriod(dm));	
	}
	
	private String getProactId(String cAcctGUID)
	{
		DbSvr dm = (DbSvr) Context.getBean("dbsvr");
		return AcctUtil.IsNull(dm.getStringResult(
				"select cDefine1 from  GL_TranferVoucherExc where cAcctGUID=? ",
				new Object[]{cAcctGUID}));
		
	}
	
	@Override
	public void mountPlugin(Object plugin) {
		if(plugin instanceof CommonValidatePlugin) {
			validate = (FormListener)plugin;
		}
	}

}
