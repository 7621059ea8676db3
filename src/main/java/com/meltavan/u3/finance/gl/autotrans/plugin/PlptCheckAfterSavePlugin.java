/*
 * Checks a profit-and-loss transfer request before it runs, and answers the page with a JavaScript
 * command. It splits the submitted period into year and month and stops with an alert if that
 * period is already closed for the GL subsystem, or for TX when PT_CONTROL_SEC is set. It then
 * takes the accounts to transfer either from getPlptInfo (fast generate) or from the checked rows
 * of the posted "list" grid. It looks for unposted manual vouchers on those accounts in that
 * period. Each path that gets past the checks sends a resubmit script, asking for confirmation
 * first when needed, and calls skipNextPlugin.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.InfoUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class PlptCheckAfterSavePlugin extends AutoTranSqlPlugin implements SubmitListener{

	private String sql0;

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// yearmonth is split on the dot into year and month, which go through Integer.valueOf, so
		// a leading zero in the month is dropped; this period also drives the closing check and
		// the voucher query.
		String yearmonth = bus.getString("yearmonth");//期间
		String check_plpt = bus.getString("check_plpt");
		// 年
		String[] tmp = yearmonth.split("\\.");
		Integer year = Integer.valueOf(tmp[0]);
		// 月
		Integer month = Integer.valueOf(tmp[1]);
		
		DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
        // An empty PT_CONTROL_SEC selects the GL closing record, and any other value selects TX;
        // PlptFreshPlugin makes the same choice when it loads the form.
        String isTax = AcctUtil.IsNull(bus.getString("PT_CONTROL_SEC"));//增值税标志
        String vouSubSysCode="GL";
        if(isTax.equals("")){
        	vouSubSysCode="GL";
        }else{
        	vouSubSysCode="TX";
        }
		// 判断期间是否已结账
		if (dbsvr.isHasResult(
				new StringBuffer("select cGUID from CO_SysClosing where iYear=").append(year)
				.append(" and iMonth=").append(month)
				.append(" and cSubSysCode='")
				.append(vouSubSysCode)
				.append("'").toString(),
				new Object[] {})) {
			// The period is escaped because it is placed inside a single-quoted JavaScript
			// literal; the progress bar is hidden first so it does not stay on screen behind the
			// alert.
			String jsCmd =  "PT.hideLayout('pbar');alert('" + escapeJs(yearmonth) + " 期间已经结账，不允许再结转！')";
			JsCommand command = new JsCommand();
			command.addCommandSentence(jsCmd);
			form.sendCommand(command);
			return;
		}
		String js="";
		// In fast generate, the account filter is the "sql" subquery returned by getPlptInfo,
		// placed inside the IN clause, and the "list" entry is only tested for emptiness.
		boolean fastGen = bus.isAction("config_fastGen");//快速生成
		StringBuffer vouSql=new StringBuffer();
		if(fastGen){
			Map map = this.getPlptInfo(dbsvr, bus);
			//有结转科目
			List list =(List)map.get("list");
			//查询手工凭证
			vouSql.append(" SELECT a.cGUID FROM GL_Voucher a,GL_VoucherLine b,GL_Account c ")
			.append("  where a.cguid=b.cvouguid and b.cacctguid=c.cguid and a.cPosterGUID is null and a.iStatus=1 and  a.iYear=")
			.append(year).append(" and a.iMonth=").append(month) 
			.append(" and c.cguid in (").append(map.get("sql")).append(")");
			//没结转科目
			if(CollectionUtils.isEmpty(list)){
				String jsCmd =  "PT.hideLayout('pbar');alert('没有需要结转的科目数据！')";
				JsCommand command = new JsCommand();
				command.addCommandSentence(jsCmd);
				form.sendCommand(command);
				return;
			}
			// The form return value "fastGen" marks this submission as a one-click generation.
			form.setReturn("fastGen");//标记为一键生成
		}else{
			// In manual mode the rows come from the grid posted as "list", and only rows whose
			// checked value equals "1" are used.
			List map = (List) bus.getValue("list");
			// 生成条件中列表的查询语句
			StringBuffer condition = new StringBuffer("'");
			if (map != null && map.size() > 0) {
				for (Map entry : (List<Map>) map) {
					if (entry.get("checked").equals("1")) {
						// Each id has its single quotes doubled and is followed by "','"; for ids
						// A and B, condition becomes 'A','B',' .
						condition.append(String.valueOf((String) entry.get("id")).replace("'", "''")).append("','");
					}
				}
			}
			// If no row was checked, condition still holds only the opening quote, so the user is
			// told that there is nothing to transfer.
			if (condition.toString().trim().equalsIgnoreCase("'")) {
				String jsCmd =  "PT.hideLayout('pbar');alert('没有需要结转的科目数据！')";
				JsCommand command = new JsCommand();
				command.addCommandSentence(jsCmd);
				form.sendCommand(command);
				return;
			}
			vouSql.append(" SELECT a.cGUID FROM GL_Voucher a,GL_VoucherLine b,GL_Account c ")
			.append("  where a.cguid=b.cvouguid and b.cacctguid=c.cguid and a.cPosterGUID is null and a.iStatus=1 and  a.iYear=")
			.append(year).append(" and a.iMonth=").append(month) 
			.append(" and c.cguid in (").append(condition.substring(0, condition.length() - 2)).append(")");
		}
		// A manual voucher here is one with iStatus=1 and no cPosterGUID that has a line on one of
		// the selected accounts in the period.
		if(dbsvr.isHasResult(vouSql.toString(), new Object[]{})){//有手工凭证
				// When check_plpt is "false", a confirm dialog is shown and the submit script runs
				// only if the user clicks OK; its text comes from the InfoUtil key.
				if(check_plpt.equals("false")){//未确认时先弹出确认框
					String content = InfoUtil.getInfo("finance_gl_autotrans_plpt_08");
					js="var a=window.confirm('"+content+"');if(a==true)"+getSubmitJs(bus);
					JsCommand command = new JsCommand();
					command.addCommandSentence(js);
					form.sendCommand(command);
					// Later plugins are skipped for this request; the transfer continues only when
					// the browser runs the submit script.
					this.skipNextPlugin();
				}else{
					JsCommand command = new JsCommand();
					command.addCommandSentence(getSubmitJs(bus));
		            form.sendCommand(command);			
		            this.skipNextPlugin();
				}
			}else{
				JsCommand command = new JsCommand();
				command.addCommandSentence(getSubmitJs(bus));
	            form.sendCommand(command);			
	            this.skipNextPlugin();
			}

	}
	//转义为JavaScript字符串字面量内容
	private static String escapeJs(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c < 0x20 || c == 0x2028 || c == 0x2029 || "\\'\"<>&/".indexOf(c) >= 0) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	//判断一键生成还是单独生成
	private String getSubmitJs(DataMsgBus bus){
		boolean isAction = bus.isAction("config_fastGen");
		if(isAction){
			// Fast generate submits asynchronously to config1_fastGen, posting yearmonth,
			// check_plpt, code, vouchtype and jztype; the callback finishes the bar and re-enables
			// btn1 and fastGen.
			return "PT.asySubmit('finance_gl_autotrans_plpt','config1_fastGen','yearmonth,check_plpt,code,vouchtype,jztype',null,function(result){" +
					"var bar = PT.wid('barplpt');" +
					"bar.finish('处理完成');" +
					"PT.hideLayout('pbar');" +
					"PT.setDisabled('btn1',false);" +
					"PT.setDisabled('fastGen',false);" +
					"return;});";
		}else{
			// Manual mode does a plain submit of action config1 on the same form.
			return "PT.submit('finance_gl_autotrans_plpt','config1',null,null);";
		}
		
	}
	// 获取一键生成的科目信息
	private Map getPlptInfo(DbSvr dbSvr, DataMsgBus bus) {
		
		String code = bus.getString("code");//利润科目
		code = AcctUtil.IsNull(code); // 利润科目

		String change = bus.getString("change"); // 公式是否变动
		change = AcctUtil.IsNull(change); // 公式是否变动
		// 科目信息
		Map serMap;
		// The named query finance_gl_autotrans_plpt.11 is run with the profit account code; a
		// missing row leaves profacct and acctname as "".
		serMap = dbSvr.queryFirstRow("finance_gl_autotrans_plpt.11",
				new Object[] { code });
		String profacct = MapUtils.getString(serMap, "profacct", "");
		String acctname = MapUtils.getString(serMap, "acctname", "");
		String accttype = AcctUtil.getItemTypeName(profacct);
		// 余额方向条件
		String jztype0 = bus.getString("jztype");
		jztype0 = AcctUtil.IsNull(jztype0); // 结转类型
		String profacct_dir = "";
		// jztype "2" keeps accounts with balance direction -1, "3" keeps those with 1, and any
		// other value applies no direction filter.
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
		// "top 99999" lets the inner ORDER BY stay inside a derived table, which SQL Server
		// rejects without TOP; the left join adds the item-type name.
		sql
				.append("select m.id,m.code,m.name,m.checked,m.dir,m.curid,n.type from (SELECT  top 99999 ")
				.append(conditionSql.toString())
				.append(") m left join (SELECT b.cName type,a.cAcctGUID  FROM GL_AccountLine a,GL_AcctItemType b ")
				.append("where a.cAcctItemTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1) n on m.id = n.cAcctGUID order by m.code ");

		
		// "list" holds the rows built as for a leaf profit account with no sub-code, and "sql"
		// repeats the same query but selects only m.id and has no outer ORDER BY, so it can serve
		// as an IN subquery.
		Map map=new HashMap();
		map.put("list", AcctUtil.getPlptFreshList(dbSvr, true, code,
				acctname, accttype, sql.toString(), change, ""));
		map.put("sql", new StringBuffer("select m.id from (SELECT  top 99999 ")
		.append(conditionSql.toString())
		.append(") m left join (SELECT b.cName type,a.cAcctGUID  FROM GL_AccountLine a,GL_AcctItemType b ")
		.append("where a.cAcctItemTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1) n on m.id = n.cAcctGUID ")
		.toString());
		return map;

		
	}

	@Override
	public void setValue(String field, String value) {
		// Only the "sqlid" field is kept, matched without regard to case and trimmed; other fields
		// are ignored.
		if ("sqlid".equalsIgnoreCase(field)) {
			sql0 = value.trim();
		} 
	}

}
