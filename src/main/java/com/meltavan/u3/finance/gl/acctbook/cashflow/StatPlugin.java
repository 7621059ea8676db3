/*
 * Produces the cash-flow statistics report. It runs a by-date or by-period summary query, can
 * merge in opening balances, and inserts direction subtotals and category totals before sending
 * the list to the bus and the grid. init must run first, because it builds the SQL strings and
 * reads the includeinit flag that getResult uses. getResult merges the two row lists by cmaincode
 * and treats the first two characters of a code as its category. getItemTypeNameMap supplies the
 * category names shown on the total rows.
 */
package com.meltavan.u3.finance.gl.acctbook.cashflow;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatPlugin extends SqlPlugin  
implements SubmitListener {

	private String sql;
	private String initSql;
	private String includeinit;
	private String include;
	private String radio1;

	@Override
	public void setValue(String key, String value) {

	}

	public void init(DataMsgBus msgBus) {

		includeinit = msgBus.getString("includeinit");
		radio1 = msgBus.getString("radio1");
		include = msgBus.getString("include");


		if("byDate".equals(radio1))
			sql = this.createSqlWithId("cashflow.getdata_byDate").getSql();
		else
			sql = this.createSqlWithId("cashflow.getdata_byPeriod").getSql();

		String includeCondition = "";
		// An include value of 1 keeps only rows with a poster GUID; otherwise the placeholder is
		// replaced with an empty string.
		if("1".equals(include))
			includeCondition = " and cPosterGUID is not null ";
		sql = sql.replace("include_condition", includeCondition);

		initSql = this.createSqlWithId("cashflow.getInit").getSql();
		
		// When an end item is given, the highest leaf code starting with it is sent back on the
		// bus as itemend, so a parent code used as the upper bound covers all of its leaves. For
		// example, an end of 01 becomes the last leaf code beginning with 01.
		if(StringUtil.isNotBlank(msgBus.getString("itemend")))
		{
			msgBus.send("itemend", this.getDbService().getStringResult("select top 1 cCode from GL_CashflowItem where iLeaf=1 and cCode like ? order by cCode desc", new Object[] { msgBus.getString("itemend") + "%" }));
		}
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		init(msgBus);
		List<Map> result = this.getDbService().executeQuery(this.createSql(sql).getEso(msgBus));
		result = this.getResult(result, msgBus);
		msgBus.send("queryResult", result);
		FormatUtil.outputFormat(result);
		form.updateWidgetValue("grid", result, msgBus);
	}

	/**
	 * Both input lists are consumed from the front and end up empty, so callers must not reuse
	 * fromSql afterwards. The merge treats both lists as ordered by cmaincode.
	 */
	public List<Map> getResult(List<Map> fromSql, DataMsgBus msgBus)
	{
		List<Map> initData = new ArrayList<Map>();
		if("true".equals(includeinit))
			initData.addAll(getDbService().executeQuery(this.createSql(initSql).getEso(msgBus)));

		Map<String, String> itemTypeNameMap = this.getItemTypeNameMap();

		List<Map> result = new ArrayList<Map>();
		Map lastLeafMap = null, tmpMap;
		Map total = new HashMap();
		Map allTotal = new HashMap();
		BigDecimal initBigMoney;
		String tmpCode;

		String tmpDirect;
		String lastLeafCode = null;
		String lastDirect = null;
		// Each pass takes the head row with the lower cmaincode from the two lists. On a tie, the
		// opening amount is folded into the query row and both heads are removed.
		while(!fromSql.isEmpty() || !initData.isEmpty())
		{
			if(fromSql.isEmpty() || initData.isEmpty())
			{
				if(fromSql.isEmpty())
				{
					tmpMap = null;
					tmpDirect  = (String)initData.get(0).get("direct");
					tmpCode = (String)initData.get(0).get("cmaincode");
				}
				else
				{
					tmpMap = fromSql.get(0);
					tmpDirect  = (String)tmpMap.get("direct");
					tmpCode = (String)tmpMap.get("cmaincode");
				}
			}
			else
			{
				tmpMap = fromSql.get(0);
				Map firstRow = MapUtil.compare(initData.get(0), tmpMap, "cmaincode") < 0 ? initData.get(0) : tmpMap;
				tmpDirect  = (String)firstRow.get("direct");
				tmpCode = (String)firstRow.get("cmaincode");
			}

			// The first two characters form the category code, so codes must be at least two
			// characters long.
			String tmpLeafCode = tmpCode.substring(0, 2);

			Map initMap = null;

			if(!initData.isEmpty())
				initMap = initData.get(0);

			// A change of category closes both the direction subtotal and the category total. For
			// example, moving from code 0103 to 0201 emits the subtotal for the last direction
			// under 01, then the 01 total.
			if(lastLeafCode != null && !lastLeafCode.equals(tmpLeafCode))
			{
				total.put("item", "现金" + ((lastDirect == null) ? "" : lastDirect) + " 小计");
				total.put("direct", (lastDirect == null) ? "" : lastDirect);
				result.add(total);
				total = new HashMap();
				
				allTotal.put("item", itemTypeNameMap.get(lastLeafCode) + " 合计");
				// allTotal holds a signed net amount, with outflows negated, so a negative net is
				// shown as an outflow with its absolute value. For example, an inflow of 800 and
				// an outflow of 1000 give a net of -200, shown as 流出 200. A zero net shows as 流入.
				BigDecimal bd = MathUtil.getMapValue(allTotal, "moneyAMT");
				if (bd.compareTo(MathUtil.zero) < 0) {
					allTotal.put("direct", "流出");
					allTotal.put("moneyAMT", bd.negate());
				} else {
					allTotal.put("direct", "流入");
				}
				result.add(allTotal);
				allTotal = new HashMap();
			}
			else if(lastLeafCode != null && lastDirect != null && lastLeafCode.equals(tmpLeafCode) && !lastDirect.equals(tmpDirect))
			{
				total.put("item", "现金" + ((lastDirect == null) ? "" : lastDirect) + " 小计");
				total.put("direct", (lastDirect == null) ? "" : lastDirect);
				result.add(total);
				total = new HashMap();
			}

			initBigMoney = MathUtil.getMapValue(initMap, "moneyAMT");
			// The query row is taken when there is no opening row or when the opening row's code
			// is not lower.
			if(!fromSql.isEmpty() && (initMap == null || MapUtil.compare(initMap, tmpMap, "cmaincode") >= 0))
			{
				if(tmpMap != null && initMap != null && MapUtil.compare(tmpMap,initMap, "cmaincode") == 0)
				{
					// The opening amount is merged into the query row in place. total receives the
					// unsigned combined amount and allTotal the signed one.
					BigDecimal moneyAMT = MathUtil.addTo(initBigMoney, tmpMap, "moneyAMT");
					tmpMap.put("moneyAMT", moneyAMT);

					MathUtil.addTo(moneyAMT, total, "moneyAMT");
					if("流出".equals(tmpDirect))
						moneyAMT = moneyAMT.negate();
					MathUtil.addTo(moneyAMT, allTotal, "moneyAMT");

					result.add(tmpMap);
					lastLeafMap = tmpMap;

					initData.remove(0);
					fromSql.remove(0);

					lastDirect = tmpDirect;
					lastLeafCode = tmpLeafCode;

				}
				else if(initData.isEmpty() || (tmpMap != null && MapUtil.compare(tmpMap,initMap,"cmaincode") < 0))
				{
					BigDecimal bigMoney = MathUtil.getMapValue(tmpMap, "moneyAMT");
					MathUtil.addTo(bigMoney, total, "moneyAMT");

					if("流出".equals(tmpDirect))
						bigMoney = bigMoney.negate();
					MathUtil.addTo(bigMoney, allTotal, "moneyAMT");

					result.add(tmpMap);
					lastLeafMap = tmpMap;

					fromSql.remove(0);

					lastDirect = tmpDirect;
					lastLeafCode = tmpLeafCode;
				}
			}
			else
			{
				// The opening row stands alone here, because the query list is empty or its head
				// code is higher; the row is shown with its own amount.
				MathUtil.addTo(initBigMoney, total, "moneyAMT");
				if("流出".equals(initMap.get("direct")))
					initBigMoney = initBigMoney.negate();

				MathUtil.addTo(initBigMoney, allTotal, "moneyAMT");

				result.add(initMap);

				lastLeafMap = initMap;

				initData.remove(0);

				lastDirect = (String) initMap.get("direct");
				lastLeafCode = ((String) initMap.get("cmaincode")).substring(0, 2);
			}
		}

		// Closes the last open subtotal and category total. If both inputs were empty, nothing is
		// added and an empty list is returned.
		if(lastLeafMap != null)
		{
			total.put("item", "现金" + ((lastDirect == null) ? "" : lastDirect) + " 小计");
			total.put("direct", (lastDirect == null) ? "" : lastDirect);
			result.add(total);
			total = new HashMap();

			allTotal.put("item", itemTypeNameMap.get(lastLeafCode) + " 合计");
			BigDecimal bd = MathUtil.getMapValue(allTotal, "moneyAMT");
			if (bd.compareTo(MathUtil.zero) < 0) {
				allTotal.put("direct", "流出");
				allTotal.put("moneyAMT", bd.negate());
			} else {
				allTotal.put("direct", "流入");
			}
			result.add(allTotal);
			allTotal = new HashMap();
		}
		return result;
	}	

	public Map<String, String> getItemTypeNameMap()			
	{			
		// Maps every item code to its name; the total rows look up their two-character category
		// code here, and a duplicated code keeps the last name read.
		List<Map> itemType = getDbService().getListResult("select cCode,cName from gl_cashflowitem", new Object[0]);	
		Map<String, String> typeNameMap = new HashMap<String, String>();						
		for(Map tmpMap: itemType)
		{
			typeNameMap.put((String) tmpMap.get("cCode"), (String) tmpMap.get("cName"));
		}
		return typeNameMap;
	}
}
