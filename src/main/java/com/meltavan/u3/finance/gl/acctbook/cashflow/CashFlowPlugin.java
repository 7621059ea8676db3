/*
 * Builds the cash-flow detail ledger broken down by the chosen auxiliary dimensions. On submit it
 * reads the dimensions and options from the message bus and assembles the query from a stored SQL
 * template plus fragments for those dimensions. It then runs the query, inserts nested subtotal
 * and total rows, and sends the rows to the bus and the grid. init must run before getSqls,
 * because getSqls reads hsxm and radio1. addSumRows also relies on the cSummaryId that init sets.
 * On the filter action the grid is rebuilt with the dimension columns before the data is written
 * to it.
 */
package com.meltavan.u3.finance.gl.acctbook.cashflow;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.util.AssistDynaSQL;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.gl.acctbook.util.XListGrid;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** 会计报表-现金流量明细账 */
public class CashFlowPlugin extends SqlPlugin implements SubmitListener 
{
    private String action;  //当前操作
    private String radio1;  //按日期还是按期间查询

	/**
	 * Selected dimension rows from the bus; they drive both the SQL fragments and the extra grid
	 * columns.
	 */
	private List<Map> hsxm;
	/**
	 * Colon-separated keys derived from hsxm by Key.getKeys.
	 */
	private String itemsKey;
	private String itemInfoKey;
    private String include;  //默认勾选包含的子级科目
    
    private String cSummaryId;  //摘要所在列id

    private String gridName;  //显示数据的XListGrid

    /**
     * Final query text, filled by getSqls and then run in doSubmitAction.
     */
    private String queryVouSql;
    
	public void setValue(String key, String value) {
	}

	/** 初始化公共变量 */
	public void init(DataMsgBus msgBus) 
	{
		this.gridName = "grid";

        action = msgBus.getCurrentAction();
        radio1 = msgBus.getString("radio1");
        hsxm = (List)msgBus.getValue("hsxm"); //维度
        include = msgBus.getString("include");

		itemsKey = Key.getKeys(hsxm);
		itemInfoKey = null;
        // Pairs each key with its name key by replacing Code with Name; for example, the key
        // deptCode contributes deptCode:deptName.
        for (String item : itemsKey.split(":")) 
        {
            if (itemInfoKey == null)
                itemInfoKey = item + ":" + item.replace("Code", "Name");
            else
                itemInfoKey += item + ":" + item.replace("Code", "Name");
        }

		this.cSummaryId = "maintable";
	}

    /** 检索并把检索的数据传输到其它页面, */
    public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) 
    {
        this.init(msgBus);
        this.getSqls(msgBus);

        Eso eso = createSql(queryVouSql).getEso(msgBus);
 		// Summary rows are added before the loop below, so that the loop can give them a direction
 		// and an amount.
 		List<Map> result = addSumRows(getDbService().executeQuery(eso));
        for (Map map : result) {
            String vouGuid = (String)map.get("cVouGUID");
            // Rows without a voucher GUID, such as the subtotal and total rows from addSumRows,
            // turn their signed flowresultAMT into a direction and an absolute amount. For
            // example, -500 gives 流出 and flowmoneyAMT 500; a zero sum sets no direction.
            if (StringUtil.isBlank(vouGuid)) {
                BigDecimal money = MathUtil.getMapValue(map, "flowresultAMT"); //流量汇总金额
                if (money.compareTo(MathUtil.zero) < 0) map.put("direct", "流出");
                else if (money.compareTo(MathUtil.zero) > 0) map.put("direct", "流入");
                map.put("flowmoneyAMT", money.abs());
            }
        }	
	
        updateForm(form, msgBus);
		FormatUtil.outputFormat(result);	
        msgBus.send("queryResult", result);
        form.updateWidgetValue(gridName, result, msgBus);
    }

    /** 查询检索数据的sql */
    public void getSqls(DataMsgBus msgBus)
    {
        // AssistDynaSQL builds the select, join, condition and order fragments for the dimensions
        // in hsxm.
        AssistDynaSQL aSQL = AssistDynaSQL.getAssistDynaSQL(hsxm, null, msgBus);
		String selectItems = aSQL.getSelectItems(); //select_items:主表记录和辅助项目二合一带后缀sum或avg的查询字段
		String joins = aSQL.getJoinItems(); //join_items:主表记录和辅助项目二合一的JOIN部分
		String cond_items = aSQL.getConditionIems(); //condition_items：条件项目
		String orderItems = aSQL.getOrderItems();
		// Ordering starts with the main item, then the dimension order columns, then date and
		// voucher sequence, which keeps the rows of one main item adjacent.
		String order_items = "order by vc.maincode"+orderItems+",vc.date,vc.iNumber,vc.vtcode,vc.vcode,vc.iRows";

        String sqlId = null;
        if("byDate".equals(radio1))
            sqlId = "finance_gl_cashflow_assistmxz.getmxdata_byDate";
        else
            sqlId = "finance_gl_cashflow_assistmxz.getmxdata_byPeriod";

		// Each placeholder is replaced at every occurrence. ALIAS is rewritten after select_items
		// and join_items are inserted, so aliases in those two fragments become vc. The condition
		// and order fragments are inserted afterwards and are left untouched.
		queryVouSql = DbSvr.getSQL(sqlId)
                .replace("select_items", selectItems)
				.replace("join_items", joins).replaceAll("ALIAS", "vc")
				.replace("condition_items", cond_items)
                .replace("order_items", order_items); 
    }

    /** 对检索的资金流量数据进行小计、合计 */
    public List<Map> addSumRows(List<Map> result)
    {
        //汇总sumRowPlugin
        String sumStr = "flowresultAMT";  //进行小计、合计的字段
        // The sum plugins are nested in three levels. root adds one grand total, plugin0 adds a
        // subtotal per maintable value, and plugin1 adds subtotals at the dimension level. Each
        // level labels its row in the cSummaryId column and sums only flowresultAMT.
        SumRowPlugin root = new SumRowPlugin();
        root.setGroupKey(""); //不分组，生成总计行
        root.setValue(cSummaryId, "总计");
        root.setValue("sum", sumStr);

        SumRowPlugin plugin0 = new SumRowPlugin();
        plugin0.setGroupKey("maintable"); //主项目维度的小计
        plugin0.setValue(cSummaryId, "项目小计");
        plugin0.setValue("sum", sumStr);
        root.mountPlugin(plugin0);

        SumRowPlugin plugin1 = new SumRowPlugin();
        plugin1.setGroupKey("itemsKey"); //辅助项目维度的小计
        plugin1.setRoundKey("maintable"); //组件小计行的触发字段
        plugin1.setValue(cSummaryId, "辅助项目小计");
        plugin1.setValue("sum", sumStr);
        plugin0.mountPlugin(plugin1);

        return root.doResult(null, null, result);
    }

    /** 过滤时对form更新页面组件 */
    public void updateForm(AbstractForm form, DataMsgBus msgBus) 
    {
        // Only filter rebuilds the grid, so its columns follow the dimensions chosen at filter
        // time.
        if ("filter".equals(action)) {
            this.createGrid(form, msgBus);
        }
    }

	/** 创建显示检索数据的列表grid并插入页面 */
	private void createGrid(AbstractForm form , DataMsgBus msgBus)
    {
		// Columns are added in display order; the hidden cVouGUID column carries the voucher GUID
		// on each row.
		XListGrid grid = new XListGrid(gridName, form, msgBus);

        grid.addColumn("maintable", "现金流量项目名称", "150px");
		grid.addHsxmCols(hsxm, null);
        grid.addHiddenCol("cVouGUID");
		grid.addColumn("cSummary", "摘要", "130px");
		grid.addColumn("direct", "现金流向", "80px");
        grid.addColumn("date", "日期", "100px");
        grid.addColumn("vtcode", "凭证类型", "50px");
        grid.addColumn("voucherCode", "凭证字号", "60px");
		grid.addAMTColumn("flowmoneyAMT", "现金流量");

		grid.flush();
    }

}
