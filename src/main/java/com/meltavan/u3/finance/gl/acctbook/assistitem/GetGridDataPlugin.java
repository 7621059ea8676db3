/*
 * Builds the rows of an assist-item ledger grid when the form is submitted. It reads period
 * settings and filter values from the bus, runs a configured balance query with assist-item range
 * filters and grouping appended, and can merge voucher rows into running balances. It then sorts
 * the rows and, as the bus flags ask, adds subtotal rows, unit prices, an opening-balance filter
 * and debit/credit direction labels before sending the list to the bus and the form. The
 * BigDecimal fields are shared scratch state: setNumber loads one row into the per-row fields,
 * addToSum or setSum folds them into the *Sum fields, and getTotalMap copies those sums into a new
 * total row, so these must run in that order.
 */
package com.meltavan.u3.finance.gl.acctbook.assistitem;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plugin set up through setValue and driven through doSubmitAction; every helper reads or writes
 * the instance fields below, so results depend on which helper ran last.
 */
public class GetGridDataPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * Working copy of the balance query; getRealSql appends filters to it, and it is reset from
	 * formsql right after each expansion so the next one does not append twice.
	 */
	private String sql;
	/**
	 * Unexpanded balance query template, written only by setValue and used to restore sql.
	 */
	private String formsql;
	/**
	 * Working copy of the voucher query, expanded and then restored from formVoucherSql the same
	 * way as sql.
	 */
	private String vouchersql;
	private String formVoucherSql;
	/**
	 * Decimal places used when rounding in the zero-row filter and cacu, and when dividing for
	 * unit prices in getDisplayPrice.
	 */
	private int scale=8;
	/**
	 * Running totals for a subtotal pass: setNewSum zeroes them, addToSum and setSum change them,
	 * cacu and the period queries overwrite the opening and closing ones, and getTotalMap copies
	 * them into a total row.
	 */
	BigDecimal initSum = new BigDecimal(0);
	BigDecimal initFSum = new BigDecimal(0);
	BigDecimal initQTYSum = new BigDecimal(0);
	BigDecimal debitSum = new BigDecimal(0);
	BigDecimal debitFSum = new BigDecimal(0);
	BigDecimal debitQTYSum = new BigDecimal(0);
	BigDecimal creditSum = new BigDecimal(0);
	BigDecimal creditFSum = new BigDecimal(0);
	BigDecimal creditQTYSum = new BigDecimal(0);
	BigDecimal yearDebitSum = new BigDecimal(0);
	BigDecimal yearDebitFSum = new BigDecimal(0);
	BigDecimal yearDebitQTYSum = new BigDecimal(0);
	BigDecimal yearCreditSum = new BigDecimal(0);
	BigDecimal yearCreditFSum = new BigDecimal(0);
	BigDecimal yearCreditQTYSum = new BigDecimal(0);
	BigDecimal finalSum = new BigDecimal(0);
	BigDecimal finalFSum = new BigDecimal(0);
	BigDecimal finalQTYSum = new BigDecimal(0);
	/**
	 * Values of the row being handled; setNumber loads them with null read as zero. In
	 * getIncludeVouResult they also carry running opening, year-to-date and closing figures
	 * between voucher rows. The fields start as null, so each must be assigned before it is read.
	 */
	BigDecimal init;
	BigDecimal initF;
	BigDecimal initQTY;
	BigDecimal debit;
	BigDecimal debitF;
	BigDecimal debitQTY;
	BigDecimal credit;
	BigDecimal creditF;
	BigDecimal creditQTY;
	BigDecimal yearDebit;
	BigDecimal yearDebitF;
	BigDecimal yearDebitQTY;
	BigDecimal yearCredit;
	BigDecimal yearCreditF;
	BigDecimal yearCreditQTY;
	BigDecimal finalAMT;
	BigDecimal finalAMTF;
	BigDecimal finalQTY;
	/**
	 * Balance direction of the current row: in getIncludeVouResult an Integer, elsewhere the raw
	 * map value. cacu parses its toString and getTotalMap copies it into each total row.
	 */
	Object iBalanceDir;
	/**
	 * Period fields: the first four come from the period query and the last three from the bus;
	 * getPeriodSubTotal compares them to choose which months' opening and closing balances to
	 * read.
	 */
	private int iInitYear;
	private int iInitMonth;
	private int curYear;
	private int curMonth;
	private int sYear;
	private int sMonth;
	private int eMonth;
	/**
	 * Full code of the selected account, used as a LIKE prefix so voucher sums take in every full
	 * code that begins with it.
	 */
	private String cFullCode;
	private String acctCode;
	/**
	 * Half-down rounding sends exact ties toward zero; at scale 8, 1.000000005 becomes 1.00000000
	 * and -1.000000005 becomes -1.00000000.
	 */
	private int round = BigDecimal.ROUND_HALF_DOWN;
	private Map<String, String> format;

	/**
	 * Type names are matched without regard to case. "sql" and "vouchersql" take the query text
	 * itself, while "sqlid" and "vouchersqlid" resolve a query id through createSqlWithId. Each
	 * branch also stores the template copy, and an unknown type changes nothing.
	 */
	public void setValue(String type, String value) {
		if ("sql".equalsIgnoreCase(type)){
			this.sql=value;
			formsql = this.sql;
		} else if ("sqlid".equalsIgnoreCase(type)){
			this.sql=createSqlWithId(value).getSql();
			formsql = this.sql;
		} else if ("vouchersql".equalsIgnoreCase(type)){
			this.vouchersql=value;
			formVoucherSql = this.vouchersql;
		} else if ("vouchersqlid".equalsIgnoreCase(type)){
			this.vouchersql=createSqlWithId(value).getSql();
			formVoucherSql = this.vouchersql;
		}
	}
	
	/**
	 * Processing order matters: the rows must be sorted before the subtotal passes, because those
	 * passes emit a total whenever the key changes between adjacent rows. The direction labels
	 * come last, because setDirect turns numeric directions into text that the earlier steps parse
	 * as numbers.
	 */
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus){	
		
		// The period row must hold iInitYear, iInitMonth, iYear and iMonth; a missing key makes
		// toString throw NullPointerException and a non-numeric value makes parseInt throw
		// NumberFormatException.
		Map periodMap = getDbService().queryFirstRow("finance_gl_acctbook_period.select_ym", bus);
		
		iInitYear = Integer.parseInt(periodMap.get("iInitYear").toString());
		iInitMonth = Integer.parseInt(periodMap.get("iInitMonth").toString());
		curYear = Integer.parseInt(periodMap.get("iYear").toString());
		curMonth = Integer.parseInt(periodMap.get("iMonth").toString());
		// Query year, start month and end month come from the bus as strings; getPeriodSubTotal
		// later reads these copies, not the bus.
		sYear = Integer.parseInt(bus.getString("iYear"));
		sMonth = Integer.parseInt(bus.getString("iMonth"));
		eMonth = Integer.parseInt(bus.getString("eMonth"));
		// minNum carries the account code; its full code is looked up once here for the voucher
		// LIKE filters.
		acctCode = bus.getString("minNum");
		cFullCode = getDbService().queryForString("finance_gl_acctbook_account.getFullCode", new Object[] { acctCode });
	
		// getRealSql and getHsxmSql cast the grid value to List<Map>. A tree value arriving as a
		// HashMap keyed by index strings is therefore replaced by a one-element list holding only
		// entry "0".
		Object tree = bus.getValue("grid");
		// The test compares the class name text, so it matches only exactly java.util.HashMap and
		// not a subclass such as LinkedHashMap.
		if(tree != null && tree.getClass().toString().equalsIgnoreCase("class java.util.HashMap")){
			HashMap node = (HashMap) tree;
			
			Map m = (Map) node.get("0");
			
			List reList = new ArrayList();
			reList.add(m);
			
			bus.send("grid",reList);
		}
		// createGrid has an empty body in this class, so the call has no effect unless a subclass
		// overrides it.
		if (bus.getCurrentAction().equals("filter")) {
			createGrid(form,bus);
		}
		
		// The expanded text builds the query, and sql is then reset to the template;
		// getIncludeVouResult and later submits expand sql again and rely on starting from the
		// bare template.
		sql = getRealSql(sql, bus);
		Eso esoQuery = createSql(sql).getEso(bus);
		sql=formsql;
		List resultList = getDbService().executeQuery(esoQuery);
		
		// The flag must be the string "true"; a missing flag makes equals throw
		// NullPointerException. The same holds for each of the flags checked below.
		if(bus.getValue("includevoucher").equals("true")){	
			vouchersql = getRealSql(vouchersql, bus);
			esoQuery =  createSql(vouchersql).getEso(bus);
			vouchersql=formVoucherSql;
			List voucherList = getDbService().executeQuery(esoQuery);
			
			//处理凭证
			Map<String, List<Map>> voucherMap = getVoucherMap(voucherList , bus);
			// Vouchers are grouped by their assist-item name values so that each group can be
			// matched to the balance row with the same key.
			resultList = getIncludeVouResult(resultList,voucherMap , bus);
		}
	
		// The subtotal passes below group only adjacent rows, so rows sharing a period and key
		// must be next to each other after this sort.
		Collections.sort(resultList, new Mycomparator());
		//期间小计
		if(bus.getValue("periodsubtotal").equals("true")){
			// Appends one grand-total row built from queried opening and closing balances and
			// summed period and year movements.
			resultList=getPeriodSubTotal(resultList , bus);
		}
		
		//辅助项小计
		if(bus.getValue("assisttotal").equals("true")){
			// Inserts a total row after each run of rows that share a period and assist-item
			// names.
			resultList = getAssistSubTotal(resultList , bus);
		}
		
		//科目小计
		if(bus.getValue("acctsubtotal").equals("true")){
			// Inserts a total row after each run of rows that share a period and account code.
			resultList = getAcctSubTotal(resultList);
		}
		//显示单价

		if(bus.getValue("displayprice").equals("true")){
			// Adds price fields dividing amount by quantity wherever the quantity is non-zero.
			resultList = getDisplayPrice(resultList , bus);
		}
		//只保留期初不为0且本期发生为0的行
		if(bus.getValue("ininot0period0").equals("true")){
			// A row is removed when its opening amount is zero or its debit or credit is non-zero,
			// and i is decremented so the row shifted into slot i is not skipped. For example, a
			// row with opening 50, debit 0 and credit 0 stays, and one with opening 50 and debit
			// 10 goes. Any of the three amounts being null throws NullPointerException.
			if(resultList!=null&&!resultList.isEmpty()){
				for(int i=0;i<resultList.size();i++){
					BigDecimal ininAMT=((BigDecimal)((Map) resultList.get(i)).get("iInitAMT")).setScale(scale, round);
					BigDecimal debit=((BigDecimal)((Map) resultList.get(i)).get("iDebitAMT")).setScale(scale, round);
					BigDecimal credit=((BigDecimal)((Map) resultList.get(i)).get("iCreditAMT")).setScale(scale, round);
					// BigDecimal.equals also compares scale, so both sides are set to scale 8
					// first; without that, 0.00 would not equal 0.
					BigDecimal b = BigDecimal.ZERO.setScale(scale);
					if (ininAMT.equals(b) || !debit.equals(b) || !credit.equals(b)) {
						resultList.remove(i);
						i--;
					}
				}
			}
		}
		
		
		//设定借贷方向
		resultList = setDirect( setTotalDirect(resultList) );

		// By this point setTotalDirect has labelled total rows and setDirect has converted the
		// numeric directions; the same list is then formatted and sent to the bus under two keys
		// and pushed into the grid widget.
		FormatUtil.outputFormat(resultList);
		bus.send("grid" ,resultList);
		bus.send("queryResult",resultList);
		form.updateWidgetValue("grid", resultList,bus);
	}
	
	/**
	 * 处理期初为0期间发生为0的sql
	 */
	public String getPeriod0Sql(String sql2) {
		// String.replace changes every lowercase "select", including any in subqueries, and the
		// outer query keeps only rows whose debit and credit amounts are both zero.
		sql2=sql2.replace("select", "select 100 percent");
		return "select * from ("+sql2+") t where t.iDebitAMT=0 and t.iCreditAMT=0";
	}

	/**
	 * The template must end inside a WHERE clause, because every filter added here starts with
	 * "and", and it may hold the placeholder "assistreplace", which receives the comma-joined name
	 * columns. The order-by clause is appended in every case, and the group-by only when a grid
	 * value is present.
	 */
	public String getRealSql(String sql, DataMsgBus bus) {
		String realSql = sql;
		
		// The status filter is added only when displayall is exactly "false"; a missing value
		// makes equals throw NullPointerException.
		if (bus.getValue("displayall").equals("false")) {
			realSql += " and iStatus != 2";
		}
		
		Object tree = bus.getValue("grid");
		// Each grid node must carry assisttype, since its equals call throws NullPointerException
		// on null; nodes whose type is "0" add no filter and no grouping column.
		if(tree != null){
			List<Map> nodes = (List<Map>) tree;
			
			for (Map m : nodes) {
				if (m.get("assisttype").equals("0"))
					continue;
				
				// The column name is checked by columnName before it is placed in the SQL, and
				// each "GUID" in it becomes "Code"; a value such as cDeptGUID turns into
				// cDeptCode.
				String cHsxmCode = columnName(m.get("cHsxmFName")).replaceAll("GUID", "Code");
				Object cHsxmCodeFrom = m.get("cHsxmCode");
				Object cHsxmCodeTo = m.get("cHsxmCodeTo");
				
				// A missing or empty lower bound becomes '0' and a missing or empty upper bound
				// becomes 'Z', and single quotes are doubled. For example, from "01" with an empty
				// to gives " and cDeptCode between '01' and 'Z'".
				if (cHsxmCodeFrom != null && cHsxmCodeTo != null) {
					if (cHsxmCodeFrom.equals("")) cHsxmCodeFrom = "0";
					if (cHsxmCodeTo.equals("")) cHsxmCodeTo = "Z";
					
					realSql += " and " + cHsxmCode +" between '"+ cHsxmCodeFrom.toString().replace("'", "''") + "' and '"+ cHsxmCodeTo.toString().replace("'", "''") + "'";
				} else if (cHsxmCodeFrom == null && cHsxmCodeTo != null) {
					if (cHsxmCodeTo.equals("")) cHsxmCodeTo = "Z";
					
					realSql += " and " + cHsxmCode +" between '0' and '" + cHsxmCodeTo.toString().replace("'", "''") + "'";
				} else if (cHsxmCodeFrom != null && cHsxmCodeTo == null) {
					if (cHsxmCodeFrom.equals("")) cHsxmCodeFrom = "0";
					
					realSql += " and " + cHsxmCode +" between '"+ cHsxmCodeFrom.toString().replace("'", "''") + "' and 'Z'";
				} else if (cHsxmCodeFrom == null && cHsxmCodeTo == null) {
					realSql += " and " + cHsxmCode +" between '0' and 'Z'";
				}
			}
			
			// The grouping columns must match the non-aggregated columns the template selects; one
			// Code and one Name column per assist node are added next.
			realSql +=" group by iMonth,iYear,acctcode,acctname,iBalanceDir";
			
			String cHsxmName = "";
			
			for (Map m : nodes) {
				if (m.get("assisttype").equals("0")) {
					continue;
				} else {
					String fName = columnName(m.get("cHsxmFName"));
					String nameField = fName.replaceAll("GUID", "Name");
					
					// For cDeptGUID this adds ",cDeptCode,cDeptName" to the group-by and records
					// cDeptName for the placeholder.
					realSql += "," + fName.replaceAll("GUID", "Code") + "," + nameField;
					if (cHsxmName.equals(""))
						cHsxmName += nameField;
					else
						cHsxmName += "," + nameField;
				}
			}
			
			// replaceAll treats its replacement as a pattern replacement, where $ and \ are
			// special; the names contain neither because columnName allows only letters, digits,
			// '_' and '.'.
			realSql = realSql.replaceAll("assistreplace", cHsxmName);
		}
		
		return realSql+=" order by iYear,cast(iMonth as int),acctCode";
	}
	
	/**
	 * Returns the name column of each grid node whose assisttype is "1", in grid order; the same
	 * order is used everywhere to build the row keys that match vouchers to balance rows.
	 */
	public List<String> getAssistCondition(DataMsgBus bus) {
		List<String> l = new ArrayList<String>();
		
		Object tree = bus.getValue("grid");
		if(tree != null){
			List<Map> nodes = (List<Map>) tree;
			
			for (Map m : nodes) {
				// A null assisttype is read as an empty string and skipped, unlike in getRealSql,
				// where null throws.
				String assistType  = m.get("assisttype") == null?"":m.get("assisttype").toString();
				if ("1".equals(assistType)) {
					l.add(((String)m.get("cHsxmFName")).replaceAll("GUID", "Name"));
				}
			}
		}
		
		return l;
	}
	
	/**
	 * Groups voucher rows by a key made by concatenating each row's assist-name values in
	 * getAssistCondition order. There is no separator, so "A"+"BC" and "AB"+"C" give the same key,
	 * and a null value adds the text "null". Rows keep their query order within a group, and an
	 * empty list gives an empty map.
	 */
	public Map<String, List<Map>> getVoucherMap(List voucherList , DataMsgBus bus) {
		Map<String, List<Map>> map = new HashMap<String, List<Map>>();
		
		if (voucherList.size() == 0)
			return map;
		
		for (int i = 0; i < voucherList.size(); i++) {
			String key = "";
			List<String> l = getAssistCondition(bus);
			Iterator<String> hsxms = l.iterator();
			while (hsxms.hasNext()) {
				String field = hsxms.next();
				// When no grid node has type "1", every key is the empty string and all vouchers
				// fall into one group.
				Object value = ((Map) voucherList.get(i)).get(field);
				key += value;
			}
			
			// A key's first row starts its list and later rows with the same key are appended.
			if (map.containsKey(key)) {
				List<Map> kv = map.get(key);
				kv.add((Map) voucherList.get(i));
			}else {
				List<Map> kv = new ArrayList<Map>();
				kv.add((Map) voucherList.get(i));
				map.put(key, kv);
			}
		}
		return map;
	}
	
	/**
	 * 把期初按照辅助项合并
	 */
	public Map<String, List<Map>> groupByAssist(List<Map> beginList , DataMsgBus bus) {
		// The first row of each key acts as the accumulator: later rows with that key add
		// direction × (debit − credit) into its closing figures and add their debit and credit
		// into its year totals. The input maps are changed in place, and each returned list holds
		// exactly one row.
		Map<String, List<Map>> map = new HashMap<String, List<Map>>();
		
		if (beginList.size() == 0)
			return map;
		
		for (int i = 0; i < beginList.size(); i++) {
			String key = "";
			List<String> l = getAssistCondition(bus);
			Iterator<String> hsxms = l.iterator();
			while (hsxms.hasNext()) {
				String field = hsxms.next();
				Object value = beginList.get(i).get(field);
				key += value;
			}

			if (map.containsKey(key)) {
				List<Map> kv = map.get(key);
				
				// The accumulator row must already hold finalAMT, finalAMT_F, finalQTY and the six
				// year fields; a missing one throws NullPointerException at the add.
				BigDecimal finalAMT = (BigDecimal) (kv.get(0).get("finalAMT"));
				BigDecimal finalAMT_F = (BigDecimal) (kv.get(0).get("finalAMT_F"));
				BigDecimal finalQTY = (BigDecimal) (kv.get(0).get("finalQTY"));
				
				
				// Direction is read from its text form, so 1 or -1 of any numeric type works. For
				// example, accumulator 100, debit 30 and credit 10 with direction 1 gives 120;
				// with direction -1 it gives 80.
				String iBalanceDir = beginList.get(i).get("iBalanceDir").toString();
				BigDecimal net = new BigDecimal(iBalanceDir);
				BigDecimal iDebitAMT = (BigDecimal) beginList.get(i).get("iDebitAMT");
				BigDecimal iDebitAMT_F = (BigDecimal) beginList.get(i).get("iDebitAMT_F");
				BigDecimal iDebitQTY = (BigDecimal) beginList.get(i).get("iDebitQTY");
				BigDecimal iCreditAMT = (BigDecimal) beginList.get(i).get("iCreditAMT");
				BigDecimal iCreditAMT_F = (BigDecimal) beginList.get(i).get("iCreditAMT_F");
				BigDecimal iCreditQTY = (BigDecimal) beginList.get(i).get("iCreditQTY");
				
				kv.get(0).put("finalAMT", finalAMT.add(net.multiply(iDebitAMT.subtract(iCreditAMT))));
				kv.get(0).put("finalAMT_F", finalAMT_F.add(net.multiply(iDebitAMT_F.subtract(iCreditAMT_F))));
				kv.get(0).put("finalQTY", finalQTY.add(net.multiply(iDebitQTY.subtract(iCreditQTY))));
				
				
				//处理本年累计 年初至今 年借等
				BigDecimal tem = (BigDecimal)kv.get(0).get("iYearDebitAMT");
				// Year-to-date debit and credit keep growing by each merged row's raw movements,
				// whatever the direction.
				BigDecimal tem_F = (BigDecimal)kv.get(0).get("iYearDebitAMT_F");
				BigDecimal temQTY = (BigDecimal)kv.get(0).get("iYearDebitQTY");
				BigDecimal cred = (BigDecimal)kv.get(0).get("iYearCreditAMT");
				BigDecimal cred_F = (BigDecimal)kv.get(0).get("iYearCreditAMT_F");
				BigDecimal credQTY = (BigDecimal)kv.get(0).get("iYearCreditQTY");
				kv.get(0).put("iYearDebitAMT", tem.add(iDebitAMT));
				kv.get(0).put("iYearDebitAMT_F", tem_F.add(iDebitAMT_F));
				kv.get(0).put("iYearDebitQTY", temQTY.add(iDebitQTY));
				kv.get(0).put("iYearCreditAMT", cred.add(iCreditAMT));
				kv.get(0).put("iYearCreditAMT_F", cred_F.add(iCreditAMT_F));
				kv.get(0).put("iYearCreditQTY", credQTY.add(iCreditQTY));
			}else {
				List<Map> kv = new ArrayList<Map>();
				kv.add(beginList.get(i));
				map.put(key, kv);
			}
		}
		return map;
	}
	
	/**
	 * 如果期初为空，就使用凭证计算本年累计金额
	 */
	public List getInitList(Map<String, List<Map>> voucherMap) {
		// Used when no balance rows exist for the earlier period: each voucher group is reduced to
		// its first row, which gets the summed debits and credits and a closing figure of
		// direction × (debit − credit). The returned rows follow HashMap key order, which is
		// unspecified.
		List l = new ArrayList();
			BigDecimal iDebitAMT = new BigDecimal(0);
			BigDecimal iDebitAMT_F = new BigDecimal(0);
			BigDecimal iDebitQTY = new BigDecimal(0);
			BigDecimal iCreditAMT = new BigDecimal(0);
			BigDecimal iCreditAMT_F = new BigDecimal(0);
			BigDecimal iCreditQTY = new BigDecimal(0);
			BigDecimal finalAMT = new BigDecimal(0);
			BigDecimal finalAMT_F = new BigDecimal(0);
			BigDecimal finalQTY = new BigDecimal(0);
			BigDecimal net = new BigDecimal(0);
			
			//根据凭证
			Set<String> keys = voucherMap.keySet();
			// The totals are reset per key, but net and the final* locals are not; every group has
			// at least one voucher, so the loop recomputes them before they are written.
			Iterator<String> voucherKeys = keys.iterator();
			while (voucherKeys.hasNext()) {
				String voucherKey = voucherKeys.next();
			
				List<Map> vouchersByKey = voucherMap.get(voucherKey);
				iDebitAMT = new BigDecimal(0);
				iDebitAMT_F = new BigDecimal(0);
				iDebitQTY = new BigDecimal(0);
				iCreditAMT = new BigDecimal(0);
				iCreditAMT_F = new BigDecimal(0);
				iCreditQTY = new BigDecimal(0);
				for (int j = 0; j < vouchersByKey.size(); j++) {
					// Direction is cast straight to BigDecimal here, so the query must return it
					// as BigDecimal or a ClassCastException follows; only the last voucher's
					// direction counts.
					net = (BigDecimal) vouchersByKey.get(j).get("iBalanceDir");
					iDebitAMT = iDebitAMT.add((BigDecimal) vouchersByKey.get(j).get("iDebitAMT"));
					iDebitAMT_F = iDebitAMT_F.add((BigDecimal) vouchersByKey.get(j).get("iDebitAMT_F"));
					iDebitQTY = iDebitQTY.add((BigDecimal) vouchersByKey.get(j).get("iDebitQTY"));
					iCreditAMT = iCreditAMT.add((BigDecimal) vouchersByKey.get(j).get("iCreditAMT"));
					iCreditAMT_F = iCreditAMT_F.add((BigDecimal) vouchersByKey.get(j).get("iCreditAMT_F"));
					iCreditQTY = iCreditQTY.add((BigDecimal) vouchersByKey.get(j).get("iCreditQTY"));
					// Worked example: vouchers with debit 50 and 20 and credit 10 and 0, direction
					// 1, give debit 70, credit 10 and closing 60.
					finalAMT = net.multiply(iDebitAMT.subtract(iCreditAMT));
					finalAMT_F = net.multiply(iDebitAMT_F.subtract(iCreditAMT_F));
					finalQTY = net.multiply(iDebitQTY.subtract(iCreditQTY));
				}
				// The first voucher map is changed in place and reused as the summary row.
				vouchersByKey.get(0).put("iDebitAMT", iDebitAMT);
				vouchersByKey.get(0).put("iDebitAMT_F", iDebitAMT_F);
				vouchersByKey.get(0).put("iDebitQTY", iDebitQTY);
				vouchersByKey.get(0).put("iCreditAMT", iCreditAMT);
				vouchersByKey.get(0).put("iCreditAMT_F", iCreditAMT_F);
				vouchersByKey.get(0).put("iCreditQTY", iCreditQTY);
				vouchersByKey.get(0).put("finalAMT", finalAMT);
				vouchersByKey.get(0).put("finalAMT_F", finalAMT_F);
				vouchersByKey.get(0).put("finalQTY", finalQTY);

				l.add(vouchersByKey.get(0));
			}
			
			return l;
	}
	
	/**
	 * Merges voucher movements into the balance rows. With no balance rows it rebuilds opening
	 * figures from earlier months and creates one row per month from the vouchers alone. With
	 * balance rows it adds same-month vouchers to each row and creates follow-on rows for later
	 * months. Both branches change the maps they are passed.
	 */
	public List getIncludeVouResult(List<Map> beginList, Map<String, List<Map>> voucherMap, DataMsgBus bus) {
		
		//如果没有自定义账表数据，且包括凭证
		if (beginList.size() == 0) {
			//如果凭证也是空的，即没有包含凭证的账表数据了
			if (voucherMap.isEmpty()) {
				// With no balance rows and no vouchers there is nothing to merge, so the empty
				// input list is returned.
				return beginList;
			}else {
				//查询总账启用年月
				Eso esoQuery = new SqlInfo("select iYear,iMonth from co_sysinit where cSubSysCode='GL'").getEso(bus);
				// The GL start year and month come from the first row of co_sysinit; an empty
				// result makes get(0) throw IndexOutOfBoundsException.
				List list = getDbService().executeQuery(esoQuery);
				int minYear = Integer.parseInt(((Map)list.get(0)).get("iYear").toString());
				int minMonth = Integer.parseInt(((Map)list.get(0)).get("iMonth").toString());
				
				// Opening figures per assist key; it stays empty when the start month is not
				// before the selected month, and every key then opens at zero.
				Map<String, List<Map>> m = new HashMap<String, List<Map>>();
				
				if (minMonth < Integer.parseInt(bus.getString("iMonth"))) {
					//记录查询月份
					int selecteIMonth = Integer.parseInt(bus.getString("iMonth"));
					//再次查询
					bus.send("iYear", minYear);
					// The bus is changed and not restored. The re-query reads balances for the
					// start period only, and the voucher query then spans the start month through
					// the month before the selected one. Only the months are compared above, not
					// the years.
					bus.send("iMonth", minMonth);
					bus.send("eMonth", minMonth);
					// The same expand-then-restore step as in doSubmitAction, using the changed
					// bus values.
					sql = getRealSql(sql, bus);
					Eso esoQuery1 = createSql(sql).getEso(bus);
					sql=formsql;
					// Balance rows for the start period; they seed the recursive merge below.
					List beginList1 = getDbService().executeQuery(esoQuery1);
					//查询凭证
					bus.send("eMonth", selecteIMonth - 1);
					// eMonth is now the month before the selected one, so the vouchers cover the
					// gap between the start period and the selected start month.
					vouchersql = getRealSql(vouchersql, bus);
					esoQuery =  createSql(vouchersql).getEso(bus);
					vouchersql=formVoucherSql;
					List voucherList = getDbService().executeQuery(esoQuery);
					
					Map<String, List<Map>> voucherMap1 = getVoucherMap(voucherList , bus);
					List beginListn;
					// The recursion ends because beginList1 is non-empty on that path; with no
					// rows there, getInitList builds openings from the vouchers alone.
					if (beginList1.isEmpty()) {
						beginListn = getInitList(voucherMap1);
					}else {
						beginListn = getIncludeVouResult(beginList1, voucherMap1, bus);
					}
					
					// Collapses the merged history into one row per assist key; its closing and
					// year fields seed each key's opening below.
					m = groupByAssist(beginListn, bus);
				}
				
				// temKey holds the key handled last; when the key changes, or on the first key,
				// the opening and year-to-date fields are reloaded from m for that key or set to
				// zero when m has no entry.
				String temKey = "";
				Set<String> voucherKeys = voucherMap.keySet();
				Iterator<String> voucherKeyIt = voucherKeys.iterator();
				while(voucherKeyIt.hasNext()) {
					String voucherKey = voucherKeyIt.next();
					
					if (temKey.equals("")) {
						temKey = voucherKey;
						
						List<Map> mList = m.get(voucherKey);
						if (mList == null) {
							init = new BigDecimal(0);
							initF = new BigDecimal(0);
							initQTY = new BigDecimal(0);

							yearDebit = new BigDecimal(0);
							yearDebitF = new BigDecimal(0);
							yearDebitQTY = new BigDecimal(0);
							yearCredit = new BigDecimal(0);
							yearCreditF = new BigDecimal(0);
							yearCreditQTY = new BigDecimal(0);
						}else {
							
							init = (BigDecimal) m.get(voucherKey).get(0).get("finalAMT");
							initF = (BigDecimal) m.get(voucherKey).get(0).get("finalAMT_F");
							initQTY = (BigDecimal) m.get(voucherKey).get(0).get("finalQTY");
					
							yearDebit = (BigDecimal) m.get(voucherKey).get(0).get("iYearDebitAMT");
							yearDebitF = (BigDecimal) m.get(voucherKey).get(0).get("iYearDebitAMT_F");
							yearDebitQTY = (BigDecimal) m.get(voucherKey).get(0).get("iYearDebitQTY");
							yearCredit = (BigDecimal) m.get(voucherKey).get(0).get("iYearCreditAMT");
							yearCreditF = (BigDecimal) m.get(voucherKey).get(0).get("iYearCreditAMT_F");
							yearCreditQTY = (BigDecimal) m.get(voucherKey).get(0).get("iYearCreditQTY");
						
						}
					}else {
						// Same loading as the first-key branch; reloading for a new key keeps one
						// key's totals out of the next.
						if (!temKey.equals(voucherKey)) {	
							List<Map> mList = m.get(voucherKey);
							if (mList == null) {
								init = new BigDecimal(0);
								initF = new BigDecimal(0);
								initQTY = new BigDecimal(0);

								yearDebit = new BigDecimal(0);
								yearDebitF = new BigDecimal(0);
								yearDebitQTY = new BigDecimal(0);
								yearCredit = new BigDecimal(0);
								yearCreditF = new BigDecimal(0);
								yearCreditQTY = new BigDecimal(0);
							}else {
								init = (BigDecimal) m.get(voucherKey).get(0).get("finalAMT");
								initF = (BigDecimal) m.get(voucherKey).get(0).get("finalAMT_F");
								initQTY = (BigDecimal) m.get(voucherKey).get(0).get("finalQTY");
						
								yearDebit = (BigDecimal) m.get(voucherKey).get(0).get("iYearDebitAMT");
								yearDebitF = (BigDecimal) m.get(voucherKey).get(0).get("iYearDebitAMT_F");
								yearDebitQTY = (BigDecimal) m.get(voucherKey).get(0).get("iYearDebitQTY");
								yearCredit = (BigDecimal) m.get(voucherKey).get(0).get("iYearCreditAMT");
								yearCreditF = (BigDecimal) m.get(voucherKey).get(0).get("iYearCreditAMT_F");
								yearCreditQTY = (BigDecimal) m.get(voucherKey).get(0).get("iYearCreditQTY");
							}
						}
					}
					
					// rList gets one row per month for this key, and rows within a key are assumed
					// to arrive in month order.
					List<Map> vList = voucherMap.get(voucherKey);
					List<Map> rList = new ArrayList<Map>();
					for (Map map : vList) {
						String iBalanceDir = map.get("iBalanceDir").toString();
						BigDecimal iDebitAMT = (BigDecimal) map.get("iDebitAMT");
						BigDecimal iDebitAMT_F = (BigDecimal) map.get("iDebitAMT_F");
						BigDecimal iDebitQTY = (BigDecimal) map.get("iDebitQTY");
						BigDecimal iCreditAMT = (BigDecimal) map.get("iCreditAMT");
						BigDecimal iCreditAMT_F = (BigDecimal) map.get("iCreditAMT_F");
						BigDecimal iCreditQTY = (BigDecimal) map.get("iCreditQTY");
						
						//月
						int month = Integer.parseInt(map.get("iMonth").toString());
						
						//本年累计 年初至今 年借等
						if (rList.size() == 0) {
							// The first row adds its movements onto the opening year totals; later
							// rows add onto the previous row's totals instead.
							yearDebit = yearDebit.add(iDebitAMT);
							yearDebitF = yearDebitF.add(iDebitAMT_F);
							yearDebitQTY = yearDebitQTY.add(iDebitQTY);
							yearCredit = yearCredit.add(iCreditAMT);
							yearCreditF = yearCreditF.add(iCreditAMT_F);
							yearCreditQTY = yearCreditQTY.add(iCreditQTY);
						}else {
							
							if (month > Integer.parseInt(rList.get(rList.size() - 1).get("iMonth").toString())) {
								// When the month advances, the new month opens at the previous
								// month's closing; temKey equals voucherKey inside this loop from
								// the second row on, so this applies to every later row.
								if (temKey.equals(voucherKey)) {
									init = (BigDecimal)rList.get(rList.size() - 1).get("finalAMT");
									initF = (BigDecimal)rList.get(rList.size() - 1).get("finalAMT_F");
									initQTY = (BigDecimal)rList.get(rList.size() - 1).get("finalQTY");
								}
							}
							// Year totals chain from the previous row, so after the last row they
							// cover the whole span read.
							yearDebit = ((BigDecimal)rList.get(rList.size() - 1).get("iYearDebitAMT")).add(iDebitAMT);
							yearDebitF = ((BigDecimal)rList.get(rList.size() - 1).get("iYearDebitAMT_F")).add(iDebitAMT_F);
							yearDebitQTY = ((BigDecimal)rList.get(rList.size() - 1).get("iYearDebitQTY")).add(iDebitQTY);
							yearCredit = ((BigDecimal)rList.get(rList.size() - 1).get("iYearCreditAMT")).add(iCreditAMT);
							yearCreditF = ((BigDecimal)rList.get(rList.size() - 1).get("iYearCreditAMT_F")).add(iCreditAMT_F);
							yearCreditQTY = ((BigDecimal)rList.get(rList.size() - 1).get("iYearCreditQTY")).add(iCreditQTY);
							
							// A second voucher in the same month is folded into the previous row,
							// which is replaced further down.
							if (month == Integer.parseInt(rList.get(rList.size() - 1).get("iMonth").toString())) {
								iDebitAMT = iDebitAMT.add((BigDecimal)rList.get(rList.size() - 1).get("iDebitAMT"));
								iDebitAMT_F = iDebitAMT_F.add((BigDecimal)rList.get(rList.size() - 1).get("iDebitAMT_F"));
								iDebitQTY = iDebitQTY.add((BigDecimal)rList.get(rList.size() - 1).get("iDebitQTY"));
								iCreditAMT = iCreditAMT.add((BigDecimal)rList.get(rList.size() - 1).get("iCreditAMT"));
								iCreditAMT_F = iCreditAMT_F.add((BigDecimal)rList.get(rList.size() - 1).get("iCreditAMT_F"));
								iCreditQTY = iCreditQTY.add((BigDecimal)rList.get(rList.size() - 1).get("iCreditQTY"));
							}
							// Written back only here; on the first row the map already holds its
							// own movements.
							map.put("iDebitAMT", iDebitAMT);
							map.put("iDebitAMT_F", iDebitAMT_F);
							map.put("iDebitQTY", iDebitQTY);
							map.put("iCreditAMT", iCreditAMT);
							map.put("iCreditAMT_F", iCreditAMT_F);
							map.put("iCreditQTY", iCreditQTY);
							
						}
						

						//借贷平
						finalAMT = init.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitAMT)
								.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditAMT)));
						// Closing = opening + direction × (debit − credit). For example, opening
						// 100, direction 1: a month-3 debit of 50 gives 150; a later month-3
						// credit of 20 merges to debit 50 and credit 20, giving 130; a month-4
						// debit of 10 then opens at 130 and closes at 140.
						finalAMTF = initF.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitAMT_F)
								.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditAMT_F)));
						finalQTY = initQTY.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitQTY)
								.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditQTY)));
						
						map.put("iInitAMT", init);
						map.put("iInitAMT_F", initF);
						map.put("iInitQTY", initQTY);
						map.put("iYearDebitAMT", yearDebit);
						map.put("iYearDebitAMT_F", yearDebitF);
						map.put("iYearDebitQTY", yearDebitQTY);
						map.put("iYearCreditAMT", yearCredit);
						map.put("iYearCreditAMT_F", yearCreditF);
						map.put("iYearCreditQTY", yearCreditQTY);
						map.put("finalAMT", finalAMT);
						map.put("finalAMT_F", finalAMTF);
						map.put("finalQTY", finalQTY);	
						
						//如果找到月份一样的 就替换
						if (rList.size() > 0 && month == Integer.parseInt(rList.get(rList.size() - 1).get("iMonth").toString())) {
							// The merged row takes the place of the earlier row for the same
							// month, so each month appears once.
							rList.remove(rList.size() - 1);
							rList.add(map);
						}else {
							rList.add(map);
						}
						temKey = voucherKey;
					}
					// The generated rows are added to the input list, which is also the return
					// value.
					beginList.addAll(rList);
				}
			}
			
			return beginList;
		}else {
		
			// Row keys are built in getAssistCondition order, the same way as getVoucherMap keys,
			// so matching rows and voucher groups share keys.
			List<Map> re = new ArrayList<Map>();
			List<Map> vouchers = new ArrayList<Map>();
			List<String> assistCondition = getAssistCondition(bus);
			Iterator<String> iterator = assistCondition.iterator();

			Set<String> keys = new HashSet<String>();
			for (int i = 0; i < beginList.size(); i++) {
				String key = "";
				iterator = assistCondition.iterator();
				while (iterator.hasNext()) {
					String field = iterator.next();
					Object value = beginList.get(i).get(field);
					key += value;
				}
				keys.add(key);
			}
			
			Set<String> voucherKeys = voucherMap.keySet();
			Iterator<String> voucherKeyIt = voucherKeys.iterator();
			while(voucherKeyIt.hasNext()) {
				String voucherKey = voucherKeyIt.next();
				// A voucher key with no balance row gets a copy of that group's first voucher with
				// its movement fields removed; setNumber then reads those as zero, so the copy
				// starts with zero movements. Set.add returns false for known keys, so each key
				// gets at most one copy.
				if (keys.add(voucherKey)) {
					Map hm = new HashMap();
					hm.putAll(voucherMap.get(voucherKey).get(0));
					
					hm.remove("iDebitAMT");
					hm.remove("iDebitQTY");
					hm.remove("iDebitAMT_F");
					hm.remove("iCreditAMT");
					hm.remove("iCreditQTY");
					hm.remove("iCreditAMT_F");
					
					beginList.add(hm);
					
				}				
			}
			
			// The loop bound is read each pass, but the list does not grow inside this loop, so it
			// covers the balance rows and any copies added above.
			for (int i = 0; i < beginList.size(); i++) {
				// Loads the row into the per-row fields, which the same-month branch then adds to.
				setNumber(beginList , i);
				
				// Direction is stored as an Integer here; new BigDecimal(iBalanceDir.toString())
				// below rebuilds it as 1 or -1.
				iBalanceDir  = (Integer.parseInt(beginList.get(i).get("iBalanceDir").toString()));
				
				String key = "";
				iterator = assistCondition.iterator();
				while (iterator.hasNext()) {
					String field = iterator.next();
					Object value = beginList.get(i).get(field);
					key += value;
				}
	
				int month = Integer.parseInt(beginList.get(i).get("iMonth").toString());
				// vList collects the later-month rows produced from this row's vouchers.
				List<Map> vListByKey = voucherMap.get(key);
				
				List<Map> vList = new ArrayList<Map>();
				if (vListByKey != null) {
					for (Map map : vListByKey) {
						BigDecimal iDebitAMT = (BigDecimal) map.get("iDebitAMT");
						BigDecimal iDebitAMT_F = (BigDecimal) map.get("iDebitAMT_F");
						BigDecimal iDebitQTY = (BigDecimal) map.get("iDebitQTY");
						BigDecimal iCreditAMT = (BigDecimal) map.get("iCreditAMT");
						BigDecimal iCreditAMT_F = (BigDecimal) map.get("iCreditAMT_F");
						BigDecimal iCreditQTY = (BigDecimal) map.get("iCreditQTY");
						int month2 = Integer.parseInt(map.get("iMonth").toString());

						if (month2 == month) {
							// Same-month vouchers add to the row's movements, year totals and
							// closing, and the row is overwritten with the results.
							debit = debit.add(iDebitAMT);
							debitF = debitF.add(iDebitAMT_F);
							debitQTY = debitQTY.add(iDebitQTY);
							credit = credit.add(iCreditAMT);
							creditF = creditF.add(iCreditAMT_F);
							creditQTY = creditQTY.add(iCreditQTY);
							
							//本年累计 年初至今 年借等
							yearDebit = yearDebit.add(iDebitAMT);
							yearDebitF = yearDebitF.add(iDebitAMT_F);
							yearDebitQTY = yearDebitQTY.add(iDebitQTY);
							yearCredit = yearCredit.add(iCreditAMT);
							yearCreditF = yearCreditF.add(iCreditAMT_F);
							yearCreditQTY = yearCreditQTY.add(iCreditQTY);

							//借贷平
							finalAMT = finalAMT.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitAMT)
									.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditAMT)));
							// For example, a row closing at 200 with direction -1 plus a
							// same-month debit of 30 closes at 170.
							finalAMTF = finalAMTF.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitAMT_F)
									.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditAMT_F)));
							finalQTY = finalQTY.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitQTY)
									.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditQTY)));
							
							beginList.get(i).put("iInitAMT", init);
							beginList.get(i).put("iInitAMT_F", initF);
							beginList.get(i).put("iInitQTY", initQTY);
							beginList.get(i).put("iDebitAMT", debit);
							beginList.get(i).put("iDebitAMT_F", debitF);
							beginList.get(i).put("iDebitQTY", debitQTY);
							beginList.get(i).put("iCreditAMT", credit);
							beginList.get(i).put("iCreditAMT_F", creditF);
							beginList.get(i).put("iCreditQTY", creditQTY);
							beginList.get(i).put("iYearDebitAMT", yearDebit);
							beginList.get(i).put("iYearDebitAMT_F", yearDebitF);
							beginList.get(i).put("iYearDebitQTY", yearDebitQTY);
							beginList.get(i).put("iYearCreditAMT", yearCredit);
							beginList.get(i).put("iYearCreditAMT_F", yearCreditF);
							beginList.get(i).put("iYearCreditQTY", yearCreditQTY);
							beginList.get(i).put("finalAMT", finalAMT);
							beginList.get(i).put("finalAMT_F", finalAMTF);
							beginList.get(i).put("finalQTY", finalQTY);
						}else if (month2 > month && month2 > Integer.parseInt(beginList.get( beginList.size() - 1).get("iMonth").toString())) {
							
							// Only vouchers later than both this row's month and the last balance
							// row's month get here; vouchers in earlier months add nothing. The
							// first such voucher opens at this row's closing.
							if (vList.size() == 0) {
								init = (BigDecimal) beginList.get(i).get("finalAMT");
								initF = (BigDecimal) beginList.get(i).get("finalAMT_F");
								initQTY = (BigDecimal) beginList.get(i).get("finalQTY");
								
								yearDebit = ((BigDecimal)beginList.get(i).get("iYearDebitAMT")).add(iDebitAMT);
								yearDebitF = ((BigDecimal)beginList.get(i).get("iYearDebitAMT_F")).add(iDebitAMT_F);
								yearDebitQTY = ((BigDecimal)beginList.get(i).get("iYearDebitQTY")).add(iDebitQTY);
								yearCredit = ((BigDecimal)beginList.get(i).get("iYearCreditAMT")).add(iCreditAMT);
								yearCreditF = ((BigDecimal)beginList.get(i).get("iYearCreditAMT_F")).add(iCreditAMT_F);
								yearCreditQTY = ((BigDecimal)beginList.get(i).get("iYearCreditQTY")).add(iCreditQTY);
								
								//借贷相减
								finalAMT = init.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitAMT)
										.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditAMT)));
								finalAMTF = initF.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitAMT_F)
										.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditAMT_F)));
								finalQTY = initQTY.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitQTY)
										.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditQTY)));
								
							}else {

								// Later vouchers chain from the previous generated row; in the
								// same month the opening stays, and in a new month it becomes the
								// previous closing.
								init = (BigDecimal)vList.get(vList.size() - 1).get("iInitAMT");
								initF = (BigDecimal)vList.get(vList.size() - 1).get("iInitAMT_F");
								initQTY = (BigDecimal)vList.get(vList.size() - 1).get("iInitQTY");
								
								BigDecimal lastFinalAMT = (BigDecimal)vList.get(vList.size() - 1).get("finalAMT");
								BigDecimal lastFinalAMT_F = (BigDecimal)vList.get(vList.size() - 1).get("finalAMT_F");
								BigDecimal lastFinalQTY = (BigDecimal)vList.get(vList.size() - 1).get("finalQTY");
								
								if (month2 > Integer.parseInt(vList.get(vList.size() - 1).get("iMonth").toString())) {
									init = lastFinalAMT;
									initF = lastFinalAMT_F;
									initQTY = lastFinalQTY;
								}
								
								yearDebit = ((BigDecimal)vList.get(vList.size() - 1).get("iYearDebitAMT")).add(iDebitAMT);
								yearDebitF = ((BigDecimal)vList.get(vList.size() - 1).get("iYearDebitAMT_F")).add(iDebitAMT_F);
								yearDebitQTY = ((BigDecimal)vList.get(vList.size() - 1).get("iYearDebitQTY")).add(iDebitQTY);
								yearCredit = ((BigDecimal)vList.get(vList.size() - 1).get("iYearCreditAMT")).add(iCreditAMT);
								yearCreditF = ((BigDecimal)vList.get(vList.size() - 1).get("iYearCreditAMT_F")).add(iCreditAMT_F);
								yearCreditQTY = ((BigDecimal)vList.get(vList.size() - 1).get("iYearCreditQTY")).add(iCreditQTY);	
								
								// Closing is computed from the previous closing plus this voucher
								// alone, before any same-month merge. For example, previous
								// closing 250 and a same-month credit of 20 with direction 1 give
								// 230, and the merged row shows debit 50 and credit 20.
								finalAMT = lastFinalAMT.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitAMT)
										.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditAMT)));
								finalAMTF = lastFinalAMT_F.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitAMT_F)
										.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditAMT_F)));
								finalQTY = lastFinalQTY.add(new BigDecimal(iBalanceDir.toString()).multiply(iDebitQTY)
										.subtract(new BigDecimal(iBalanceDir.toString()).multiply(iCreditQTY)));
								
								if (month2 == Integer.parseInt(vList.get(vList.size() - 1).get("iMonth").toString())) {
									iDebitAMT = iDebitAMT.add((BigDecimal)vList.get(vList.size() - 1).get("iDebitAMT"));
									iDebitAMT_F = iDebitAMT_F.add((BigDecimal)vList.get(vList.size() - 1).get("iDebitAMT_F"));
									iDebitQTY = iDebitQTY.add((BigDecimal)vList.get(vList.size() - 1).get("iDebitQTY"));
									iCreditAMT = iCreditAMT.add((BigDecimal)vList.get(vList.size() - 1).get("iCreditAMT"));
									iCreditAMT_F = iCreditAMT_F.add((BigDecimal)vList.get(vList.size() - 1).get("iCreditAMT_F"));
									iCreditQTY = iCreditQTY.add((BigDecimal)vList.get(vList.size() - 1).get("iCreditQTY"));
								}
								
							}
							
							// The voucher map itself is written and becomes the output row.
							map.put("iInitAMT", init);
							map.put("iInitAMT_F", initF);
							map.put("iInitQTY", initQTY);
							
							map.put("iDebitAMT", iDebitAMT);
							map.put("iDebitAMT_F", iDebitAMT_F);
							map.put("iDebitQTY", iDebitQTY);
							map.put("iCreditAMT", iCreditAMT);
							map.put("iCreditAMT_F", iCreditAMT_F);
							map.put("iCreditQTY", iCreditQTY);
							
							map.put("iYearDebitAMT", yearDebit);
							map.put("iYearDebitAMT_F", yearDebitF);
							map.put("iYearDebitQTY", yearDebitQTY);
							map.put("iYearCreditAMT", yearCredit);
							map.put("iYearCreditAMT_F", yearCreditF);
							map.put("iYearCreditQTY", yearCreditQTY);
							
							map.put("finalAMT", finalAMT);
							map.put("finalAMT_F", finalAMTF);
							map.put("finalQTY", finalQTY);					
							// A same-month row replaces the previous one, keeping one row per
							// month in vList.
							if (vList.size() > 0 && month2 == Integer.parseInt(vList.get(vList.size() - 1).get("iMonth").toString())) {
								vList.remove(vList.size() - 1);
								vList.add(map);
							}else {
								vList.add(map);
							}
						}
					}
				}
				vouchers.addAll(vList);
			}
			
			// Result is all balance rows followed by all generated rows; doSubmitAction sorts them
			// afterwards.
			re.addAll(beginList);
			re.addAll(vouchers);
			return re;
			
		}
	}
	
	/**
	 * Sums the period and year movements of every row, reads the opening and closing from
	 * aggregate queries on v_gl_assist, adjusts them by voucher sums when needed, and appends one
	 * total row.
	 */
	public List<Map> getPeriodSubTotal(List<Map> beginList , DataMsgBus bus) {
		// Clears totals left by any earlier pass so this total starts from zero.
		setNewSum();
		
		Iterator<Map> it = beginList.iterator();
		
		Map map = new HashMap();
		while (it.hasNext()) {
			Map next = it.next();

			// iBalanceDir ends up holding the last row's direction, which cacu and the total row
			// use; with an empty list it keeps whatever value it held before.
			iBalanceDir = next.get("iBalanceDir");

			// The opening and closing values loaded here are not summed; those totals come from
			// the queries below.
			init = (next.get("iInitAMT") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iInitAMT"));
			initF = (next.get("iInitAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iInitAMT_F"));
			initQTY = (next.get("iInitQTY") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iInitQTY"));

			debit = (next.get("iDebitAMT") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iDebitAMT"));
			debitF = (next.get("iDebitAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iDebitAMT_F"));
			debitQTY = (next.get("iDebitQTY") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iDebitQTY"));

			credit = (next.get("iCreditAMT") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iCreditAMT"));
			creditF = (next.get("iCreditAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iCreditAMT_F"));
			creditQTY = (next.get("iCreditQTY") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iCreditQTY"));

			yearDebit = (next.get("iYearDebitAMT") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iYearDebitAMT"));
			yearDebitF = (next.get("iYearDebitAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iYearDebitAMT_F"));
			yearDebitQTY = (next.get("iYearDebitQTY") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iYearDebitQTY"));

			yearCredit = (next.get("iYearCreditAMT") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iYearCreditAMT"));
			yearCreditF = (next.get("iYearCreditAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iYearCreditAMT_F"));
			yearCreditQTY = (next.get("iYearCreditQTY") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("iYearCreditQTY"));

			finalAMT = (next.get("finalAMT") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("finalAMT"));
			finalAMTF= (next.get("finalAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("finalAMT_F"));
			finalQTY = (next.get("finalQTY") == null) ? new BigDecimal(0) : ((BigDecimal)next.get("finalQTY"));

			debitSum = debitSum.add(debit);
			debitFSum = debitFSum.add(debitF);
			debitQTYSum = debitQTYSum.add(debitQTY);
			creditSum = creditSum.add(credit);
			creditFSum = creditFSum.add(creditF);
			creditQTYSum = creditQTYSum.add(creditQTY);

			yearDebitSum = yearDebitSum.add(yearDebit);
			yearDebitFSum = yearDebitFSum.add(yearDebitF);
			yearDebitQTYSum = yearDebitQTYSum.add(yearDebitQTY);
			yearCreditSum = yearCreditSum.add(yearCredit);
			yearCreditFSum = yearCreditFSum.add(yearCreditF);
			yearCreditQTYSum = yearCreditQTYSum.add(yearCreditQTY);
		}

		
		//判断是否包含凭证
		String withVoucher = bus.getString("includevoucher");
		// The account code has its quotes doubled and the year is an int, so both go into the text
		// as literals.
		String initHql = "select sum(iInitAMT) iInitAMT,sum(iInitAMT_F) iInitAMT_F,sum(iInitQTY) iInitQTY from v_gl_assist where acctCode='" + acctCode.replace("'", "''") + "' and iYear=" + sYear;
		//如果查询的期间大于当前期间 初期就用当前期间的
		if (sYear < curYear || (sYear == curYear && sMonth <= curMonth)) {
			// For a period at or before the current one the opening is that period's; for a later
			// period the current month's opening is used, and vouchers may bridge the gap below.
			initHql += " and iMonth=" + sMonth;
		}else {
			initHql += " and iMonth=" + curMonth;
		}
		//查询期初，如果还有凭证就加上
		initHql = getHsxmSql(initHql, bus);
		// Assist-item range filters are appended first, so the sums cover only the same codes as
		// the grid.
		Eso esoQuery = new SqlInfo(initHql).getEso(bus);
		List list = getDbService().executeQuery(esoQuery);
		// SUM over no rows returns null, so null columns fall back to zero.
		if (!list.isEmpty()) {
			Map m = (Map) list.get(0);
			initSum = (m.get("iInitAMT") == null) ? new BigDecimal(0) : (BigDecimal)m.get("iInitAMT");
			initFSum = (m.get("iInitAMT_F") == null) ? new BigDecimal(0) : (BigDecimal)m.get("iInitAMT_F");
			initQTYSum = (m.get("iInitQTY") == null) ? new BigDecimal(0) : (BigDecimal)m.get("iInitQTY");
		}
		
		// Only for a later month in the current year: vouchers from the current month up to, but
		// not including, sMonth are added. For example, curMonth 3 and sMonth 5 take months 3 and
		// 4.
		if (withVoucher.equals("true") && sYear == curYear && sMonth > curMonth) {
			String voucherHql = getHsxmSql("select sum(iDebitAMT) iDebitAMT, sum(iDebitAMT_F) iDebitAMT_F, sum(iDebitQTY) iDebitQTY," +
					"sum(iCreditAMT) iCreditAMT,sum(iCreditAMT_F) iCreditAMT_F,sum(iCreditQTY) iCreditQTY  from v_gl_ab_assistvoucher where cFullCode like '" +
					cFullCode +	"%' and iYear=" + sYear + " and iMonth>=" + curMonth + " and iMonth<" + sMonth, bus);

			esoQuery = new SqlInfo(voucherHql).getEso(bus);
			list = getDbService().executeQuery(esoQuery);
			
			// cacu applies the debit/credit sums to the opening, following the direction left in
			// iBalanceDir.
			BigDecimal[] cacu = cacu(list, initSum, initFSum, initQTYSum);
			initSum = cacu[0];
			initFSum = cacu[1];
			initQTYSum = cacu[2];
		}
		
		
		//查询期末，如果有凭证的话就算出来
		String endHql = "select sum(iEndAMT) balance, sum(iEndAMT_F) balance_F, sum(iEndQTY) balanceQTY from v_gl_assist where acctCode='" + acctCode.replace("'", "''") + "' and iYear=" + sYear + " and iMonth=" ;
		// The closing is read for eMonth when that month is already behind the current period;
		// otherwise for the current month, with unposted vouchers added below.
		if (curYear > sYear || (curYear == sYear && curMonth > eMonth)) {
			endHql += eMonth;
		}else {
			endHql += curMonth;
		}
		// Applies the same assist-item filters as the opening query.
		endHql = getHsxmSql(endHql, bus);
		
		esoQuery = new SqlInfo(endHql).getEso(bus);
		list = getDbService().executeQuery(esoQuery);
		if (!list.isEmpty()) {
			Map m = (Map) list.get(0);
			finalSum = (m.get("balance") == null) ? new BigDecimal(0) : (BigDecimal)m.get("balance");
			finalFSum =( m.get("balance_F") == null) ? new BigDecimal(0) : (BigDecimal)m.get("balance_F");
			finalQTYSum = (m.get("balanceQTY") == null) ? new BigDecimal(0) : (BigDecimal)m.get("balanceQTY");
		}

		// Adds unposted vouchers (iPosterStatus=0) from the current month through eMonth; for
		// example, curMonth 3 and eMonth 6 take months 3 to 6.
		if (withVoucher.equals("true") && sYear == curYear && eMonth >= curMonth) {
			String voucherHql = getHsxmSql("select sum(iDebitAMT) iDebitAMT, sum(iDebitAMT_F) iDebitAMT_F, sum(iDebitQTY) iDebitQTY," +
					"sum(iCreditAMT) iCreditAMT,sum(iCreditAMT_F) iCreditAMT_F,sum(iCreditQTY) iCreditQTY  from v_gl_ab_assistvoucher where cFullCode like '" +
					cFullCode +	"%' and iYear=" + sYear + " and iMonth>=" + curMonth + " and iMonth<=" + eMonth + " and iPosterStatus=0", bus);
			esoQuery = new SqlInfo(voucherHql).getEso(bus);
			list = getDbService().executeQuery(esoQuery);
			
			BigDecimal[] cacu = cacu(list, finalSum, finalFSum, finalQTYSum);
			finalSum = cacu[0];
			finalFSum = cacu[1];
			finalQTYSum = cacu[2];
		}
		
		// The total row goes on the end of the input list, which is also returned.
		beginList.add(getTotalMap());
		return beginList;
	}
	
	/**
	 * Accepts only letters, digits, '_' and '.', else throws IllegalArgumentException; null is
	 * returned unchanged, and callers then throw NullPointerException when they call replaceAll on
	 * it.
	 */
	private static String columnName(Object name) {
		String s = (String) name;
		if (s != null && !s.matches("[A-Za-z0-9_.]+")) {
			throw new IllegalArgumentException("invalid column name: " + s);
		}
		return s;
	}
	
	private String getHsxmSql(String realSql, DataMsgBus bus) {
		
		// Applies the same per-node range filters as getRealSql, without the group-by, placeholder
		// or order-by, so the aggregate queries keep their single-row shape.
		Object tree = bus.getValue("grid");
		if(tree != null){
			List<Map> nodes = (List<Map>) tree;
			
			for (Map m : nodes) {
				if (m.get("assisttype").equals("0"))
					continue;
				
				String cHsxmCode = columnName(m.get("cHsxmFName")).replaceAll("GUID", "Code");
				Object cHsxmCodeFrom = m.get("cHsxmCode");
				Object cHsxmCodeTo = m.get("cHsxmCodeTo");
				
				if (cHsxmCodeFrom != null && cHsxmCodeTo != null) {
					if (cHsxmCodeFrom.equals("")) cHsxmCodeFrom = "0";
					if (cHsxmCodeTo.equals("")) cHsxmCodeTo = "Z";
					
					realSql += " and " + cHsxmCode +" between '"+ cHsxmCodeFrom.toString().replace("'", "''") + "' and '"+ cHsxmCodeTo.toString().replace("'", "''") + "'";
				} else if (cHsxmCodeFrom == null && cHsxmCodeTo != null) {
					if (cHsxmCodeTo.equals("")) cHsxmCodeTo = "Z";
					
					realSql += " and " + cHsxmCode +" between '0' and '" + cHsxmCodeTo.toString().replace("'", "''") + "'";
				} else if (cHsxmCodeFrom != null && cHsxmCodeTo == null) {
					if (cHsxmCodeFrom.equals("")) cHsxmCodeFrom = "0";
					
					realSql += " and " + cHsxmCode +" between '"+ cHsxmCodeFrom.toString().replace("'", "''") + "' and 'Z'";
				} else if (cHsxmCodeFrom == null && cHsxmCodeTo == null) {
					realSql += " and " + cHsxmCode +" between '0' and 'Z'";
				}
			}
		}
		
		return realSql;
	}
	
	/**
	 * Applies the first row of a debit/credit sum query to three base values. Direction 1 adds
	 * debit and subtracts credit, and any other direction does the reverse. For example, base 100,
	 * debit 30 and credit 10 give 120.00000000 with direction 1 and 80.00000000 with -1.
	 */
	private BigDecimal[] cacu(List list, BigDecimal initSum2, BigDecimal initFSum2, BigDecimal initQTYSum2) {
		BigDecimal[] r = new BigDecimal[3];
		// Null sum columns, as from SUM over no rows, count as zero.
		BigDecimal iDebitAMT = BigDecimal.ZERO.setScale(scale);
		BigDecimal iDebitAMT_F = BigDecimal.ZERO.setScale(scale);
		BigDecimal iDebitQTY = BigDecimal.ZERO.setScale(scale);
		BigDecimal iCreditAMT_F = BigDecimal.ZERO.setScale(scale);
		BigDecimal iCreditAMT = BigDecimal.ZERO.setScale(scale);
		BigDecimal iCreditQTY = BigDecimal.ZERO.setScale(scale);
		
		// An empty result returns the bases unchanged and without rescaling.
		if (!list.isEmpty()) {
			Map m = (Map) list.get(0);
			if (m.get("iDebitAMT") != null)
				iDebitAMT = (BigDecimal)m.get("iDebitAMT");
			if (m.get("iDebitAMT_F") != null)
				iDebitAMT_F = (BigDecimal)m.get("iDebitAMT_F");
			if (m.get("iDebitQTY") != null)
				iDebitQTY = (BigDecimal)m.get("iDebitQTY");
			if (m.get("iCreditAMT") != null)
				iCreditAMT = (BigDecimal)m.get("iCreditAMT");
			if (m.get("iCreditAMT_F") != null)
				iCreditAMT_F = (BigDecimal)m.get("iCreditAMT_F");
			if (m.get("iCreditQTY") != null)
				iCreditQTY = (BigDecimal)m.get("iCreditQTY");
			
			// iBalanceDir must be set before the call; null throws NullPointerException.
			if (Integer.parseInt(iBalanceDir.toString()) == 1) {
				initSum2 = initSum2.add(iDebitAMT).subtract(iCreditAMT).setScale(scale, round);
				initFSum2 = initFSum2.add(iDebitAMT_F).subtract(iCreditAMT_F).setScale(scale, round);
				initQTYSum2 = initQTYSum2.add(iDebitQTY).subtract(iCreditQTY).setScale(scale, round);
			}else {
				initSum2 = initSum2.subtract(iDebitAMT).add(iCreditAMT).setScale(scale, round);
				initFSum2 = initFSum2.subtract(iDebitAMT_F).add(iCreditAMT_F).setScale(scale, round);
				initQTYSum2 = initQTYSum2.subtract(iDebitQTY).add(iCreditQTY).setScale(scale, round);
			}
		}
		
		// Order is amount, foreign amount, quantity.
		r[0] = initSum2;
		r[1] = initFSum2;
		r[2] = initQTYSum2;
		
		return r;
	}
	
	/**
	 * 按期间及辅助项小计
	 */
	public List<Map> getAssistSubTotal(List<Map> beginList , DataMsgBus bus) {
		// Each subtotal pass starts its totals from zero.
		setNewSum();
		
		Map subTotalMap = new HashMap();
		List resultList = new ArrayList();
		for (int i = 0; i < beginList.size(); i++) {
			iBalanceDir  = beginList.get(i).get("iBalanceDir");
			
			// The key is the period followed by the values of every grid node's name column,
			// whatever its assisttype, with no separator; rows without period add the text "null".
			String period = (String) beginList.get(i).get("period");
			String key0 = new String();
			String key = key0 + period;
			
			// The cast to List<Map> assumes the list form that doSubmitAction stores when it finds
			// a HashMap.
			Object tree = bus.getValue("grid");
			if(tree != null){
				List<Map> nodes = (List<Map>) tree;
				
				for (Map m : nodes) {
					// cHsxmFName is cast to String and used only as a map key here, so it is not
					// checked by columnName.
					String cHsxmCode = ((String)m.get("cHsxmFName")).replaceAll("GUID", "Name");
					key += beginList.get(i).get(cHsxmCode);
				}
			}
			// Loads this row so that setSum or addToSum below can use it.
			setNumber(beginList , i);
			//每到下一个期间 放入合计行 并清零
			if (!subTotalMap.containsKey(key) && i != 0) {
				// subTotalMap never holds more than one key, because it is cleared whenever a new
				// key arrives; so a flush writes at most one total row. For keys A, A, B the
				// output is A1, A2, total(A1+A2), B1, total(B1).
				Set<String> keys = subTotalMap.keySet();
				Iterator<String> k = keys.iterator();
				while(k.hasNext()) {
					resultList.add(subTotalMap.get(k.next()));
					// Clearing inside the loop does not throw, because the iterator has already
					// moved past the single entry.
					subTotalMap.clear();
				}
				
				// A new group's sums start from this row instead of adding to the previous group's
				// totals.
				setSum();
				subTotalMap.put(key, getTotalMap());
			}else {
				// The total row is rebuilt after each row, so the stored row always reflects the
				// group so far.
				addToSum();
				subTotalMap.put(key, getTotalMap());
			}
			// The data row goes in before its group's total, which is flushed when the next key or
			// the last row is reached.
			resultList.add(beginList.get(i));
			
			// After the last row the open group's total is flushed, so the final group also gets
			// its total row.
			if (i == beginList.size() - 1) {
				Set<String> keys = subTotalMap.keySet();
				Iterator<String> k = keys.iterator();
				while(k.hasNext()) {
					resultList.add(subTotalMap.get(k.next()));
				}
			}
		}
		
		return resultList;
	}
	
	/**
	 * Same run-based grouping as getAssistSubTotal, keyed on period plus the acctcode value; rows
	 * must be sorted so equal keys are adjacent.
	 */
	public List<Map> getAcctSubTotal(List<Map> beginList) {
		setNewSum();
		
		Map subTotalMap = new HashMap();
		List resultList = new ArrayList();
		for (int i = 0; i < beginList.size(); i++) {
			iBalanceDir  = beginList.get(i).get("iBalanceDir");
			
			String period = (String) beginList.get(i).get("period");
			String key0 = new String();
			String key = key0 + period;
			
			// The lowercase "acctcode" key must hold a String, or the cast throws
			// ClassCastException.
			key += (String)beginList.get(i).get("acctcode");
			
			setNumber(beginList , i);
			//每到下一个期间 放入合计行 并清零
			if (!subTotalMap.containsKey(key) && i != 0) {
				// Flushes the previous group's single total row before starting the new group.
				Set<String> keys = subTotalMap.keySet();
				Iterator<String> k = keys.iterator();
				while(k.hasNext()) {
					resultList.add(subTotalMap.get(k.next()));
					subTotalMap.clear();
				}
				
				setSum();
				subTotalMap.put(key, getTotalMap());
			}else {
				addToSum();
				subTotalMap.put(key, getTotalMap());
			}
			resultList.add(beginList.get(i));
			
			if (i == beginList.size() - 1) {
				Set<String> keys = subTotalMap.keySet();
				Iterator<String> k = keys.iterator();
				while(k.hasNext()) {
					resultList.add(subTotalMap.get(k.next()));
				}
			}
		}
		
		return resultList;
	}
	
	
	/**
	 * Adds iInitPrice, iDebitPrice, iCreditPrice, iYearDebitPrice, iYearCreditPrice and finalPrice
	 * as absolute amount ÷ quantity. The foreign-currency amounts are used when the chosen
	 * currency is not the native one, and local amounts otherwise.
	 */
	public List getDisplayPrice(List beginList , DataMsgBus bus) {
		// A missing currency value makes equals below throw NullPointerException.
		String initialCur = bus.getString("currency");
		
		// The native currency code comes from the named query assistitem.nativecur.
		Eso esoQuery = createSqlWithId("assistitem.nativecur").getEso(bus);
		String nativeCur = getDbService().exeEsoForString(esoQuery);
		
		for (int i = 0; i < beginList.size(); i++) {
			setNumber(beginList , i);
			// A price is computed only where its quantity is non-zero; otherwise that key is left
			// out of the row and no division by zero occurs.
			if (!initialCur.equals(nativeCur)) {
				// For example, foreign opening -1000 with quantity 8 gives iInitPrice
				// 125.00000000, since the quotient is rounded to 8 places half-down and then made
				// positive.
				if (initQTY.compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("iInitPrice", initF.divide(initQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
				if (debitQTY.compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("iDebitPrice", debitF.divide(debitQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
				if (creditQTY.compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("iCreditPrice", creditF.divide(creditQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
				if (yearDebitQTY.compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("iYearDebitPrice", yearDebitF.divide(yearDebitQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
				if (yearCreditQTY .compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("iYearCreditPrice", yearCreditF.divide(yearCreditQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
				if (finalQTY.compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("finalPrice", finalAMTF.divide(finalQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
			}else {
				if (initQTY.compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("iInitPrice", init.divide(initQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
				if (debitQTY.compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("iDebitPrice", debit.divide(debitQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
				if (creditQTY.compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("iCreditPrice", credit.divide(creditQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
				if (yearDebitQTY.compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("iYearDebitPrice", yearDebit.divide(yearDebitQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
				if (yearCreditQTY .compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("iYearCreditPrice", yearCredit.divide(yearCreditQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
				if (finalQTY.compareTo(BigDecimal.ZERO) != 0)
					((Map)beginList.get(i)).put("finalPrice", finalAMT.divide(finalQTY, scale, BigDecimal.ROUND_HALF_DOWN).abs());
			}
		}
		
		return beginList;
	}
	
	/**
	 * Resets all running totals to zero, so a subtotal pass does not inherit totals from an
	 * earlier one.
	 */
	public void setNewSum() {
		initSum = new BigDecimal(0);
		initFSum = new BigDecimal(0);
		initQTYSum = new BigDecimal(0);
		debitSum = new BigDecimal(0);
		debitFSum = new BigDecimal(0);
		debitQTYSum = new BigDecimal(0);
		creditSum = new BigDecimal(0);
		creditFSum = new BigDecimal(0);
		creditQTYSum = new BigDecimal(0);
		yearDebitSum = new BigDecimal(0);
		yearDebitFSum = new BigDecimal(0);
		yearDebitQTYSum = new BigDecimal(0);
		yearCreditSum = new BigDecimal(0);
		yearCreditFSum = new BigDecimal(0);
		yearCreditQTYSum = new BigDecimal(0);
		finalSum = new BigDecimal(0);
		finalFSum = new BigDecimal(0);
		finalQTYSum = new BigDecimal(0);	
	}
	
	/**
	 * Starts a group's totals from the row loaded by setNumber; if setNumber has not run since the
	 * last group, the previous row's values are used.
	 */
	public void setSum() {
		initSum = init;
		initFSum = initF;
		initQTYSum = initQTY;
		debitSum = debit;
		debitFSum = debitF;
		debitQTYSum = debitQTY;
		creditSum = credit;
		creditFSum = creditF;	
		creditQTYSum = creditQTY;
		yearDebitSum = yearDebit;
		yearDebitFSum = yearDebitF;
		yearDebitQTYSum = yearDebitQTY;
		yearCreditSum = yearCredit;
		yearCreditFSum = yearCreditF;
		yearCreditQTYSum = yearCreditQTY;
		finalSum = finalAMT;
		finalFSum = finalAMTF;
		finalQTYSum = finalQTY;
	}
	
	/**
	 * Loads row i into the per-row fields, reading a null as zero; a non-BigDecimal value throws
	 * ClassCastException.
	 */
	public void setNumber(List<Map> beginList , int i) {
		init= (beginList.get(i).get("iInitAMT") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iInitAMT"));
		initF= (beginList.get(i).get("iInitAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iInitAMT_F"));
		initQTY= (beginList.get(i).get("iInitQTY") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iInitQTY"));
		
		debit= (beginList.get(i).get("iDebitAMT") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iDebitAMT"));
		debitF= (beginList.get(i).get("iDebitAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iDebitAMT_F"));
		debitQTY= (beginList.get(i).get("iDebitQTY") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iDebitQTY"));
		
		credit= (beginList.get(i).get("iCreditAMT") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iCreditAMT"));
		creditF= (beginList.get(i).get("iCreditAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iCreditAMT_F"));
		creditQTY= (beginList.get(i).get("iCreditQTY") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iCreditQTY"));
		
		yearDebit= (beginList.get(i).get("iYearDebitAMT") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iYearDebitAMT"));
		yearDebitF = (beginList.get(i).get("iYearDebitAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iYearDebitAMT_F"));
		yearDebitQTY= (beginList.get(i).get("iYearDebitQTY") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iYearDebitQTY"));
		
		yearCredit= (beginList.get(i).get("iYearCreditAMT") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iYearCreditAMT"));
		yearCreditF= (beginList.get(i).get("iYearCreditAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iYearCreditAMT_F"));
		yearCreditQTY= (beginList.get(i).get("iYearCreditQTY") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("iYearCreditQTY"));
		
		finalAMT= (beginList.get(i).get("finalAMT") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("finalAMT"));
		finalAMTF= (beginList.get(i).get("finalAMT_F") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("finalAMT_F"));
		finalQTY= (beginList.get(i).get("finalQTY") == null) ? new BigDecimal(0) : ((BigDecimal)beginList.get(i).get("finalQTY"));
	}
	
	/**
	 * Adds the loaded row to every running total, including opening and closing amounts.
	 */
	public void addToSum() {
		initSum = initSum.add(init);
		initFSum = initFSum.add(initF);
		initQTYSum = initQTYSum.add(initQTY);
		debitSum = debitSum.add(debit);
		debitFSum = debitFSum.add(debitF);
		debitQTYSum = debitQTYSum.add(debitQTY);
		creditSum = creditSum.add(credit);
		creditFSum = creditFSum.add(creditF);
		creditQTYSum = creditQTYSum.add(creditQTY);
		yearDebitSum = yearDebitSum.add(yearDebit);
		yearDebitFSum = yearDebitFSum.add(yearDebitF);
		yearDebitQTYSum = yearDebitQTYSum.add(yearDebitQTY);
		yearCreditSum = yearCreditSum.add(yearCredit);
		yearCreditFSum = yearCreditFSum.add(yearCreditF);
		yearCreditQTYSum = yearCreditQTYSum.add(yearCreditQTY);
		finalSum = finalSum.add(finalAMT);	
		finalFSum = finalFSum.add(finalAMTF);
		finalQTYSum = finalQTYSum.add(finalQTY);
	}
	
	/**
	 * Builds a new total row from the current sums; the "合计" period text is how setTotalDirect
	 * recognizes total rows, and iBalanceDir is copied as it stands.
	 */
	public Map getTotalMap() {
		Map map = new HashMap();
		map.put("period", "合计");
		
		map.put("iInitAMT", initSum);
		map.put("iInitAMT_F", initFSum);
		map.put("iInitQTY", initQTYSum);
		map.put("iDebitAMT", debitSum);
		map.put("iDebitAMT_F", debitFSum);
		map.put("iDebitQTY", debitQTYSum);
		map.put("iCreditAMT", creditSum);
		map.put("iCreditAMT_F", creditFSum);
		map.put("iCreditQTY", creditQTYSum);
		map.put("iYearDebitAMT", yearDebitSum);
		map.put("iYearDebitAMT_F", yearDebitFSum);
		map.put("iYearDebitQTY", yearDebitQTYSum);
		map.put("iYearCreditAMT", yearCreditSum);
		map.put("iYearCreditAMT_F", yearCreditFSum);
		map.put("iYearCreditQTY", yearCreditQTYSum);
		map.put("finalAMT", finalSum);	
		map.put("finalAMT_F", finalFSum);
		map.put("finalQTY", finalQTYSum);
		map.put("iBalanceDir", iBalanceDir);
	
		return map;
	}
	
	/**
	 * Called by doSubmitAction only for the "filter" action; the body is empty in this class.
	 */
	public void createGrid(AbstractForm form,DataMsgBus bus) {}
	
	/**
	 * Turns numeric directions into labels and writes amounts as absolute values. A row whose
	 * iBalanceDir is already 借, 贷 or 平 is skipped and also left out of the returned list. A null
	 * iBalanceDir throws NullPointerException, since the non-short-circuit | evaluates all three
	 * equals calls.
	 */
	public List<Map> setDirect(List<Map> listBegin) {
		String iDirection3 = "";
		String iDirection4 = "";
		
		List list = new ArrayList();
		for (int i = 0; i < listBegin.size(); i++) {
			Map dataMap = listBegin.get(i);
			if (dataMap.get("iBalanceDir").equals("借") | dataMap.get("iBalanceDir").equals("贷") | dataMap.get("iBalanceDir").equals("平")) {
				continue;
			}
			// Direction must parse as an int; the labels below are set only for 1 or -1.
			int iBalanceDirInt = Integer.parseInt(dataMap.get("iBalanceDir").toString());
			// The opening label is 平 when the opening amount is zero, whatever the direction.
			// iDirection3 and iDirection4 are declared outside the loop, so a direction other than
			// 1 or -1 keeps the previous row's label.
			if (((BigDecimal)dataMap.get("iInitAMT")).compareTo(BigDecimal.ZERO) == 0) {
				iDirection3 = "平";
			} else if (iBalanceDirInt == 1) {
				iDirection3 = "借";
			} else if (iBalanceDirInt == -1) {
				iDirection3 = "贷";
			}
			dataMap.put("iBalanceDir", iDirection3);

			// The closing amounts must be present; a null finalAMT throws NullPointerException at
			// compareTo.
			BigDecimal finalAMTF2 = (BigDecimal) dataMap.get("finalAMT_F") ;
			BigDecimal finalAMT2 = (BigDecimal) dataMap.get("finalAMT") ;
			BigDecimal finalQTY2 = (BigDecimal) dataMap.get("finalQTY") ;
			// A positive closing takes the normal direction and a negative one takes the opposite.
			// For example, direction -1 with finalAMT -50 gives finalDir 借 and finalAMT 50.
			if (finalAMT2.compareTo(BigDecimal.ZERO) == 0) {
				iDirection4 = "平";
			} else if (finalAMT2.compareTo(BigDecimal.ZERO) > 0) {
				if (iBalanceDirInt == 1) {
					iDirection4 = "借";
				} else if (iBalanceDirInt == -1) {
					iDirection4 = "贷";
				}
			} else if (finalAMT2.compareTo(BigDecimal.ZERO) < 0) {
				if (iBalanceDirInt == 1) {
					iDirection4 = "贷";
				} else if (iBalanceDirInt == -1) {
					iDirection4 = "借";
				}
				
				// Only when the closing amount is negative is the quantity negated, so it follows
				// the flipped label; the amounts are made absolute instead.
				finalQTY2 = finalQTY2.multiply(new BigDecimal(-1));
			}
			dataMap.put("finalDir", iDirection4);
			
			dataMap.put("finalAMT", finalAMT2.abs());
			dataMap.put("finalAMT_F", finalAMTF2.abs());
			dataMap.put("finalQTY", finalQTY2);
			
			// Only converted rows are collected, so the result can be shorter than the input.
			list.add(dataMap);
		}
		
		return list;
	}
	
	/**
	 * Sets finalDir on total rows only, leaving iBalanceDir unchanged, so setDirect still converts
	 * it afterwards; every row must carry a period, or equals throws NullPointerException.
	 */
	public List<Map> setTotalDirect(List<Map> listBegin) {
		for (int i = 0; i < listBegin.size(); i++) {
			Map dataMap = listBegin.get(i);
			
			if (dataMap.get("period").equals("合计")) {
				// This local shadows the finalSum field; it is the total row's own closing amount.
				BigDecimal finalSum = (BigDecimal) dataMap.get("finalAMT") ;
				
				if (finalSum.compareTo(BigDecimal.ZERO) == 0) {
					dataMap.put("finalDir", "平");
				} else if (finalSum.compareTo(BigDecimal.ZERO) > 0) {
					// A positive total copies the row's iBalanceDir value as its direction.
					dataMap.put("finalDir", dataMap.get("iBalanceDir"));
				} else if (finalSum.compareTo(BigDecimal.ZERO) < 0) {
					// A negative total gets 贷 when iBalanceDir equals "借" and 借 for any other
					// value, numeric ones included.
					if(dataMap.get("iBalanceDir").equals("借")) {
						dataMap.put("finalDir", "贷");
					}else {
						dataMap.put("finalDir", "借");
					}
				}
			}
		}
		
		return listBegin;
	}
}
