/*
 * Builds a table of amounts per account and per period. init parses the selected account codes and
 * the period range. It loads those accounts plus their ancestor accounts (flagged OmitRow) and a
 * closing "sum" row, then indexes every row by code. doSubmitAction sums vouchers per account and
 * period. It adds each amount to the account's row, to every ancestor row and to the sum row,
 * under a key of year+month+"AMT" and under "sumAMT". createGrid builds its columns from the same
 * period keys. For "printAll" the rows go onto the bus; otherwise they fill the list widget.
 */
package com.meltavan.u3.finance.gl.acctbook.expmxz;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.DateUtil;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.ListUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.gl.acctbook.util.XListGrid;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryPlugin extends SqlPlugin implements SubmitListener {
	// sMonth,eMonth,sYear,eYear,cAcctCodes,typeRadio,include
	private Number sMonth, eMonth;
	private Number sYear, eYear;
	private String iYear, typeRadio, include;
	
	private String action;
	
	
	public void setValue(String valueKey, String value) {
	}
	
	private List<Map> result;
	private Map<String, Map> resIndex;
	private Map<String, String[]> supAcctMap;

	/**
	 * The comma-separated cAcctCodes string is replaced on the bus by a List so the #in
	 * placeholder can bind it. A blank value raises BusinessException.
	 */
	private void init(DataMsgBus dataMsgBus) {
		// 处理科目！
		String cAcctCodes = dataMsgBus.getString("cAcctCodes");
		if (StringUtil.isBlank(cAcctCodes))
			throw new BusinessException("科目不能为空");
		dataMsgBus.remove("cAcctCodes");
		List<String> codeList = new ArrayList<String>();
		String[] codeArray = cAcctCodes.split(",");
		for (String string : codeArray)
			codeList.add(string);
		dataMsgBus.send("cAcctCodes", codeList);

		action = dataMsgBus.getCurrentAction();
		// Short.parseShort throws NumberFormatException when a period field is missing or not
		// numeric.
		sYear = Short.parseShort(dataMsgBus.getString("sYear"));
		eYear = Short.parseShort(dataMsgBus.getString("eYear"));
		sMonth = Short.parseShort(dataMsgBus.getString("sMonth"));
		eMonth = Short.parseShort(dataMsgBus.getString("eMonth"));
		typeRadio = dataMsgBus.getString("typeRadio");
		include = dataMsgBus.getString("include");

		this.supAcctMap = new HashMap<String, String[]>();

		// 初始化科目结构
		SqlInfo sqlInfo = createSql("select cCode cAcctCode,cName cAcctName,cFullCode,iBalanceDir,iLevel  "
				+ "from gl_account where iStatus=1 and #in(cCode,cAcctCodes)");
		Eso eso = sqlInfo.getEso(dataMsgBus);
		List<Map> acctList = getDbService().executeQuery(eso);
		Set<String> supCodeSet = new HashSet<String>();
		for (Map acct : acctList) {
			String[] splits = Util.getSupAcctCodes(acct.get("cFullCode").toString());
			short iLevel = (Short) acct.get("iLevel");
			if (splits != null) {
				for (String cAcctCode : splits)
					supCodeSet.add(cAcctCode);
				supAcctMap.put(acct.get("cAcctCode").toString(), splits);
			}
			Util.formatAcctName(acct, "cAcctName", action);

		}

		// 加入上级科目
		supCodeSet.removeAll(codeList);
		if (supCodeSet.size() > 0) {
			Map p = new HashMap();
			p.put("cAcctCodes", supCodeSet);
			Eso eso2 = sqlInfo.getEso(p);

			List<Map> supAcctList = getDbService().executeQuery(eso2);
			for (Map m : supAcctList) {
				m.put("OmitRow", true);
				Util.formatAcctName(m, "cAcctName", action);// 格式化上级科目名称
			}
			acctList.addAll(supAcctList);
		}
		ListUtil.sort(acctList, "cAcctCode");

		// 加入一行合计
		Map sum = new HashMap();
		sum.put("cAcctCode", "sum");
		sum.put("cAcctName", "合计");
		sum.put("iBalanceDir", "1");
		sum.put("iLevel", 1);
		acctList.add(sum);

		this.result = acctList;
		resIndex = new HashMap<String, Map>();
		// Every code that setDataToResult receives must be a key here. A duplicate code would keep
		// only the later row.
		for (Map rowData : acctList) {
			String cAcctCode = rowData.get("cAcctCode").toString();
			resIndex.put(cAcctCode, rowData);
		}

	}

	public void doSubmitAction(AbstractForm listForm, DataMsgBus dataMsgBus) {
		this.init(dataMsgBus);

		// 查询末级科目的汇总
		Eso eso = createSqlWithId("finance_gl_acctbook_expmxz.queryVouSum").getEso(dataMsgBus);
		String sql = eso.getSql();
		Object[] params = eso.getParams();
		
		String where = "";

		// include="1" limits the query to posted vouchers.
		if ("1".equals(include)) {// 仅查询已记账凭证
			where += " and v.cPosterGUID is not null ";
		}
		
		String iProfitLoss = dataMsgBus.getString("iProfitLoss");  //是否取数结转损益的凭证
		// When iProfitLoss is "false", vouchers of type 103 are excluded, but only on
		// profit-and-loss accounts. Every other account keeps all its vouchers.
		if("false".equals(iProfitLoss)){ 
			where += " and ((a.iProfitLoss is null or a.iProfitLoss<>1)"+"or (a.iProfitLoss=1 and v.iTrantype!=103)) ";
		}
		// The filter is inserted before each " group " in the text, so the base statement must
		// hold that spaced word only at its GROUP BY.
		sql = sql.replace(" group ", where+" group ");

		List<Map> vouSum = (List) getDbService().getListResult(sql, params);
		for (Map rowData : vouSum) {
			String cAcctCode = rowData.get("cAcctCode").toString();
			// The key is year and month joined without padding. For example, month 3 of year Y
			// gives "Y3", the same key that createGrid's column "Y3AMT" uses.
			String sumKey = rowData.get("iYear").toString()+rowData.get("iMonth").toString();
			BigDecimal debitAmt = MathUtil.getMapValue(rowData, "iDebitAMT");
			BigDecimal creditAmt = MathUtil.getMapValue(rowData, "iCreditAMT");

			// 开始计算
			this.setDataToResult(cAcctCode, sumKey, debitAmt, creditAmt);

			// 上级科目
			String[] supAccts = supAcctMap.get(cAcctCode);
			if (supAccts != null)
				for (String acctCode : supAccts)
					this.setDataToResult(acctCode, sumKey, debitAmt, creditAmt);
			// 合计
			this.setDataToResult("sum", sumKey, debitAmt, creditAmt);
		}
		FormatUtil.outputFormat(result);

		
		// Printing only sends the rows. "filter" also rebuilds the columns and the period label,
		// and other actions just refresh the list data.
		if ("printAll".equals(action)) {//打印
			dataMsgBus.send("queryResult", result);
		}else{//查询
			if ("filter".equals(action)){
				createGrid(listForm,dataMsgBus);
				
				listForm.updateWidgetValue("qijian",sYear+"年"+sMonth+"期 至 "+eYear+"年"+eMonth+"期",dataMsgBus);
			}
			listForm.updateWidgetValue("list", result, dataMsgBus);
		}

	}

	/**
	 * "debit" and "credit" take one side only. Any other typeRadio nets by the row's direction:
	 * with debit 100 and credit 30, direction "1" adds 70, and any other direction adds -30+...
	 * that is -70.
	 */
	private void setDataToResult(String cAcctCode, String sumKey, BigDecimal debitAmt, BigDecimal creditAmt) {
		Map p = resIndex.get(cAcctCode);
		BigDecimal amt = null;
		if ("debit".equals(typeRadio))
			amt = debitAmt;
		else if ("credit".equals(typeRadio))
			amt = creditAmt;
		else {
			String iBalanceDir = p.get("iBalanceDir").toString();
			if ("1".equals(iBalanceDir))
				amt = debitAmt.subtract(creditAmt);
			else
				amt = creditAmt.subtract(debitAmt);
		}
		MathUtil.addTo(amt, p, sumKey + "AMT");
		MathUtil.addTo(amt, p, "sumAMT");
	}

	
	
	/**
	 * Column keys must match the sumKey+"AMT" keys that setDataToResult fills. The closing sumAMT
	 * column shows the totals across all periods.
	 */
	private void createGrid(AbstractForm listForm, DataMsgBus dataMsgBus){
		XListGrid xgrid = new XListGrid("list", listForm, dataMsgBus);
		xgrid.addColumn("cAcctName", "科目", "100px");

		
		Iterator<Map> periodIterator = DateUtil.createPeriodIterator(sYear,sMonth,eYear,eMonth);
		
		while (periodIterator.hasNext()){
			Map p= periodIterator.next();
			String y = p.get("iYear").toString();
			String m = p.get("iMonth").toString();
			xgrid.addAMTColumn(y+m+"AMT", y + "年" + m + "月");
		}
		xgrid.addAMTColumn("sumAMT", "合计");
		xgrid.flush();
	}

}
