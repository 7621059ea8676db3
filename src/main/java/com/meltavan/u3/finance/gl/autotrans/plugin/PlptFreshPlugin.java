/*
 * Rebuilds the profit-and-loss transfer grid whenever the form is refreshed. It validates the
 * request, looks up the profit account posted as "code" and fills the header fields. How it fills
 * them and which grid columns it adds depend on whether that account is a leaf. The rows come from
 * AcctUtil.getPlptFreshList and are sent as "list", with every row submitted. It then reads the
 * current GL period into "yearmonth" and closes the tab if that period is already closed.
 * Otherwise it sets the form return to "1" for a leaf account or to the sub-code for a non-leaf
 * one.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.a6.ftctax.util.TaxtUtil;
import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.db.DbSvr;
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
import com.meltavan.platform.view.listener.FormListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.util.List;
import java.util.Map;

public class PlptFreshPlugin extends AutoTranSqlPlugin implements SubmitListener, ExtendPoint {

	/**
	 * validate is assigned only by mountPlugin, and only when the plugin passed in is a
	 * CommonValidatePlugin; it is called when PT_CONTROL_SEC is empty.
	 */
	private FormListener validate;

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {

		DbSvr dbService = DbSvr.getDbService(null);
		String controlsec = AcctUtil.IsNull(bus.getString("PT_CONTROL_SEC"));//强制校验标识

		if (controlsec.equals("")) {
			validate.doSubmitAction(form, bus);
		} else {
			TaxtUtil.checkInit(dbService, form);
		}

		String code = bus.getString("code");//本年利润科目
		code = AcctUtil.IsNull(code);

		String change = bus.getString("change"); // 公式是否变动
		change = AcctUtil.IsNull(change);

		String profacctcode = "";
		String acctname = "";
		String accttype = "";
		String isleaf = "1";
		boolean leaf = true;
		String subCode = "";

		if (!code.equals("")) {
			// The lookup uses the query at index 6 from getSql; an empty result alerts that the
			// account does not exist and ends the refresh before the grid is built.
			Map serMap = this.getDm().queryForMap(this.getSql(6),
					new String[] { code });
			if(serMap == null || serMap.isEmpty()){//查询本年利润科目
				String jsCmd =  "PT.hideLayout('pbar');alert('本年利润科目【" + code + "】不存在！');";
				JsCommand command = new JsCommand();
				command.addCommandSentence(jsCmd);
				form.sendCommand(command);
				return;
			}
			// code is replaced by the acctcode the query returns, and from here on this value
			// drives the leaf test, the grid rows and the sub-code.
			code = (String) serMap.get("acctcode");//科目计算后的code
			String profacct = AcctUtil.IsNull((String) serMap
					.get("profacct"));
			acctname = AcctUtil.IsNull((String) serMap.get("acctname"));
			accttype = AcctUtil.getItemTypeName(profacct);
			//判断本年利润科目是否为叶子节点
			leaf = AcctUtil
					.IsLeafAcct((String) serMap.get("acctcode"));
			if (leaf) {//为叶子节点
				form.updateWidgetValue("acctcode", code, bus);
				form.updateWidgetValue("acctname", acctname, bus);
				form.updateWidgetValue("accttype", accttype, bus);
				isleaf = "1";
				form.updateWidgetValue("iLeaf", "1", bus);
			} else {//不为叶子节点，则name，type不填充，并赋值iLeaf=0,leaf=0
				form.updateWidgetValue("acctcode", "", bus);
				form.updateWidgetValue("acctname", "", bus);
				form.updateWidgetValue("accttype", "", bus);
				isleaf = "0";
				// A non-leaf account clears the name and type fields, sets both "leaf" and "iLeaf"
				// to 0 and stores the sub-account code in "subcode".
				form.updateWidgetValue("leaf", "0", bus);
				form.updateWidgetValue("iLeaf", "0", bus);
				subCode = AcctUtil.getSubCode((String) serMap.get("acctcode"));// 子科目代码
				form.updateWidgetValue("subcode", subCode, bus);
			}
		}
		
		Grid grid = new Grid();
		grid.setName("list");
		grid.setFormid("finance_gl_autotrans_plpt");
		grid.setWidth("948px");
		grid.setHeight("482px");
		grid.hasPage(false);
		grid.setSubmitall("true");
		grid.setBlankCount(0);
		Header header = new Header();
		// ----------主键
		Column col = new Column("id", "主键");
		col.setHidden("true");
		header.addColumn(col);
		Column col2 = new Column("dir", "损益科目方向");
		col2.setHidden("true");
		header
				.addColumn(col2);
		Column col3 = new Column("curid", "损益科目币种");
		col3.setHidden("true");
		header
				.addColumn(col3);
		Column col4 = new Column("code", "损益科目代码");
		col4.setWidth("110px");
		col4.setAlign("center");
		header.addColumn(col4);
		Column col5 = new Column("name", "损益科目名称");
		col5.setWidth("140px");
		col5.setAlign("center");
		header
				.addColumn(col5);
		Column col6 = new Column("type", "辅助核算账类");
		col6.setWidth("140px");
		col6.setAlign("center");
		header
				.addColumn(col6);
		// type is written into the edit handler as a bare 1 or 0, so the client can tell a leaf
		// profit account from a non-leaf one.
		String type="1";//本年利润科目是否为叶子节点
		Column col15;
		if (!code.equals("")) {
			if (!leaf) {
				type="0";
				col15 = new Column("profacctcode", "本年利润明细子科目");
				col15.setType("coro");
				// For a non-leaf account the column is an editable select whose options come from
				// PlptDyAcct, filtered by the code on the bus.
				PlptDyAcct selectOption=new PlptDyAcct();//动态加载select下拉框
				col15.setPersistValueFetcher(form.getId(), selectOption);
				col15.setAlign("center");
				col15.setWidth("150px");
			} else {
				col15 = new Column("profacctcode", "本年利润科目代码");
				col15.setType("ro");
				col15.setAlign("center");
				col15.setWidth("110px");
			}
		} else {
			col15 = new Column("profacctcode", "本年利润科目代码");
			col15.setType("ro");
			col15.setAlign("center");
			col15.setWidth("110px");
		}
		header.addColumn(col15);
		// The profit account name column is added when no code is given or the account is a leaf,
		// and is omitted for a non-leaf account.
		if (!code.equals("")) {
			if (leaf) {
				Column col16 = new Column("profacctname", "本年利润科目名称");
				col16.setWidth("140px");
				col16.setAlign("center");
				header.addColumn(col16);
			}
		} else {
			Column col16 = new Column("profacctname", "本年利润科目名称");
			col16.setWidth("140px");
			col16.setAlign("center");
			header.addColumn(col16);
		}
		Column col17 = new Column("profaccttype", "辅助核算账类");
		col17.setWidth("140px");
		col17.setAlign("center");
		header
				.addColumn(col17);
		Column col8 = new Column("checked", "是否结转");
		col8.setType("ch");
		col8.setWidth("80px");
		col8.setAlign("center");
		header.addColumn(col8);
		Column col9 = new Column("updated", "是否修改");
		col9.setType("ch");
		col9.setHidden("true");
		header.addColumn(col9);
		grid.setHeader(header);
	
		Event event = new Event();
		// For a form with id F this produces "return
		// F.doOnEditCellHandler(rowId,colIndex,state,0,list);" when the account is not a leaf.
		event.setOnEditCellHandler("return " + form.getId()
				+ ".doOnEditCellHandler(rowId,colIndex,state," + type + ","
				+ grid.getName() + ");");
		event.setEnableColumnAutoSize(true);
		event.setEnableBuffering(20);
		grid.setEvent(event);
		String jztype0 = bus.getString("jztype");//余额方向
		jztype0 = AcctUtil.IsNull(jztype0); // 结转类型
		String profacct_dir = "";//余额方向
		// jztype filters by balance direction in the same way as getPlptInfo in
		// PlptCheckAfterSavePlugin: "2" gives -1, "3" gives 1, anything else no filter.
		if (jztype0.equals("2")) {
			profacct_dir = " and a.iBalanceDir=-1";
		}
		if (jztype0.equals("3")) {
			profacct_dir = " and a.iBalanceDir=1";
		}
		StringBuffer conditionSql = new StringBuffer();
		conditionSql
				.append(" a.cGUID id,a.cCode code,a.cName name,b.cName type,a.iProfitLoss checked,a.iBalanceDir dir,a.cCurGUID curid FROM GL_Account a,GL_AccountType b where a.cAcctTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1 and b.iProLo=1 and a.iLeaf=1 ")
				.append(profacct_dir).append(" order by a.cCode");
		StringBuffer sql = new StringBuffer();
		sql
				.append("select m.id,m.code,m.name,m.checked,m.dir,m.curid,n.type from (SELECT  top 99999 ")
				.append(conditionSql.toString())
				.append(") m left join (SELECT b.cName type,a.cAcctGUID  FROM GL_AccountLine a,GL_AcctItemType b ")
				.append("where a.cAcctItemTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1) n on m.id = n.cAcctGUID order by m.code ");
		// The leaf flag, the resolved code, the name, the item type and the sub-code are passed so
		// each row can be given its profit account fields.
		List list = AcctUtil.getPlptFreshList(dbService, leaf, code,
				acctname, accttype, sql.toString(), change, subCode);

		// The rows go out under the grid name "list", the same key PlptCheckAfterSavePlugin reads
		// back when the grid is submitted.
		bus.send(grid.getName(), list);
		form.updateBasicWidget("list", grid, bus);
		Layout flayout = new PositionLayout();
		flayout.setName("gridlayout");
		flayout.addEntry(grid);
		form.updateLayout("gridlayout", flayout, bus);
		// The current GL period comes from the query at index 3 and is sent as "yearmonth", which
		// is then split on its dot into year and month.
		String yearmonth = this.getDm().queryForString(this.getSql(3),
				new String[] { Constants.STR_SYSCODE_GL });
		bus.send("yearmonth", yearmonth);
		String vouSubSysCode="GL";
		String[] tmp = yearmonth.split("\\.");
		// 年
		Integer year = Integer.valueOf(tmp[0]);
		// 月
		Integer month = Integer.valueOf(tmp[1]);
        // The subsystem used for the closing check follows PT_CONTROL_SEC, as in
        // PlptCheckAfterSavePlugin.
        if(controlsec.equals("")){
        	vouSubSysCode="GL";
        }else{
        	vouSubSysCode="TX";
        }
		// 判断期间是否已结账
		if (dbService.isHasResult(
				new StringBuffer("select cGUID from CO_SysClosing where iYear=").append(year)
				.append(" and iMonth=").append(month)
				.append(" and cSubSysCode='")
				.append(vouSubSysCode)
				.append("'").toString(),
				new Object[] {})) {
			// A closed period produces an alert and closes the tab; the method returns before any
			// return value is set.
			String jsCmd = "alert('" + yearmonth + " 期间已经结账，不允许再结转！');"
					+ "top.mainUI.closeTab(window.name);";
			JsCommand command = new JsCommand();
			command.addCommandSentence(jsCmd);
			form.sendCommand(command);
			return;
		}
		// The return value is set only when a profit account code was given: "1" for a leaf,
		// otherwise the sub-account code.
		if(!code.equals("")){
			if (!leaf) {
				form.updateWidgetValue("iLeaf", "0", bus);
				form.setReturn(subCode);
			}else{//为叶子节点
				form.updateWidgetValue("iLeaf", "1", bus);
				form.setReturn("1");
			}
		}
	}

	/**
	 * Reads cDefine1 from GL_TranferVoucherExc for the given account GUID, and turns a null result
	 * into "" through IsNull.
	 */
	private String getProactId(String code) {
	    DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");

		String tmp = dbSvr.getStringResult(
				"select cDefine1 from  GL_TranferVoucherExc where cAcctGUID=? ",
				new Object[] { code });
		tmp = AcctUtil.IsNull(tmp);
		return tmp;
	}

	/**
	 * Reads the account's iProfitLoss flag by GUID, and turns a null result into "".
	 */
	private String getChecked(String code) {
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");

		String tmp = dbSvr
				.getStringResult(
						"select a.iProfitLoss checked FROM GL_Account a where a.cguid=? ",
						new Object[] { code });
		tmp = AcctUtil.IsNull(tmp);
		return tmp;
	}

	/**
	 * Any mounted plugin that is not a CommonValidatePlugin is ignored, and validate keeps its
	 * earlier value.
	 */
	public void mountPlugin(Object plugin) {

		if (plugin instanceof CommonValidatePlugin) {
			validate = (FormListener) plugin;
		}
	}

}
