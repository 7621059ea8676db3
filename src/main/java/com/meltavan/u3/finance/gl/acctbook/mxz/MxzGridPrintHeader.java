/*
 * Defines the detail-ledger grid print header as a lazily created single instance whose init fills
 * initColMap with column definitions. Each GridPrintCol gets a field name, caption and, for most
 * columns, width, alignment and type. Grouped headers (年, 借方, 贷方, 余额) are built as header-only
 * parent columns and linked from their children through parentCol. Only leaf columns go into the
 * map, keyed by their field name. The last constructor argument is 2 for ungrouped columns and 1
 * for grouped ones and their parents.
 */
package com.meltavan.u3.finance.gl.acctbook.mxz;

import com.meltavan.u3.finance.gl.acctbook.util.GridPrintCol;
import com.meltavan.u3.finance.gl.acctbook.util.GridPrintHeader;

import java.util.HashMap;

/**
 * Title:MxzGridPrintHeader
 * <p>
 * Description:明细账表头配置
 */
public class MxzGridPrintHeader extends GridPrintHeader {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static MxzGridPrintHeader instance;

	private MxzGridPrintHeader() {

	}

	/**
	 * Returns the same object after the first call and does not call init, so initColMap is filled
	 * only when init runs.
	 */
	public static MxzGridPrintHeader getInstance() {
		if (instance == null) {
			instance = new MxzGridPrintHeader();
		}
		return instance;
	}

	@Override
	public void init() {

		GridPrintCol GRID_COLUMNNUM = new GridPrintCol("GRID_COLUMNNUM", "序号", "38", "center", "String", 2);

		// Header-only parent built with the three-argument constructor, so it has no width,
		// alignment or type; it is not put in initColMap and is reached only through
		// month.parentCol and day.parentCol.
		GridPrintCol year = new GridPrintCol("year", "年", 1);

		GridPrintCol month = new GridPrintCol("month", "月", "25", "left", "String", 1);

		month.parentCol = year;

		GridPrintCol day = new GridPrintCol("day", "日", "25", "left", "String", 1);
		day.parentCol = year;

		GridPrintCol cAcctCode = new GridPrintCol("cAcctCode", "科目代码", "100", "left", "String", 2);
		GridPrintCol cAcctName = new GridPrintCol("cAcctName", "科目名称", "100", "left", "String", 2);
		GridPrintCol voucherCode = new GridPrintCol("voucherCode", "凭证字号", "60", "left", "String", 2);
		GridPrintCol cSummary = new GridPrintCol("cSummary", "摘要", "200", "left", "String", 2);
		GridPrintCol OppAcctName = new GridPrintCol("OppAcctName", "对方科目", "100", "left", "String", 2);
		GridPrintCol dTranDate = new GridPrintCol("dTranDate", "业务日期", "100", "left", "String", 2);
		GridPrintCol ER = new GridPrintCol("ER", "汇率", "100", "left", "String", 2);

		// Parent key "idebitdit" is header-only like year and is not placed in the map; its four
		// children follow.
		GridPrintCol iDebit = new GridPrintCol("idebitdit", "借方", 1);

		// Names ending in QTY, UP, AMT or AMT_F are the ones the export plugin maps to quantity,
		// price and currency decimal lengths when they appear in pt_control_printcolname.
		GridPrintCol iDebitQTY = new GridPrintCol("iDebitQTY", "数量", "120", "right", "Number", 1);
		iDebitQTY.parentCol = iDebit;
		GridPrintCol iDebitUP = new GridPrintCol("iDebitUP", "单价", "120", "right", "Number", 1);
		iDebitUP.parentCol = iDebit;
		GridPrintCol iDebitAMT_F = new GridPrintCol("iDebitAMT_F", "外币", "120", "right", "Number", 1);
		iDebitAMT_F.parentCol = iDebit;
		GridPrintCol iDebitAMT = new GridPrintCol("iDebitAMT", "金额", "120", "right", "Number", 1);
		iDebitAMT.parentCol = iDebit;

		// Credit group parent, keyed "icredit"; header-only and not in the map.
		GridPrintCol iCredit = new GridPrintCol("icredit", "贷方", 1);

		GridPrintCol iCreditQTY = new GridPrintCol("iCreditQTY", "数量", "120", "right", "Number", 1);
		iCreditQTY.parentCol = iCredit;
		GridPrintCol iCreditUP = new GridPrintCol("iCreditUP", "单价", "120", "right", "Number", 1);
		iCreditUP.parentCol = iCredit;
		GridPrintCol iCreditAMT_F = new GridPrintCol("iCreditAMT_F", "外币", "120", "right", "Number", 1);
		iCreditAMT_F.parentCol = iCredit;
		GridPrintCol iCreditAMT = new GridPrintCol("iCreditAMT", "金额", "120", "right", "Number", 1);
		iCreditAMT.parentCol = iCredit;

		// Balance group parent; its five children include the direction column besides the four
		// numeric ones.
		GridPrintCol iend = new GridPrintCol("iend", "余额", 1);

		// The only column here aligned "middle".
		GridPrintCol iEndDir = new GridPrintCol("iEndDir", "方向", "30", "middle", "String", 1);
		iEndDir.parentCol = iend;
		GridPrintCol iEndQTY = new GridPrintCol("iEndQTY", "数量", "120", "right", "Number", 1);
		iEndQTY.parentCol = iend;
		GridPrintCol iEndUP = new GridPrintCol("iEndUP", "单价", "100", "right", "Number", 1);
		iEndUP.parentCol = iend;
		GridPrintCol iEndAMT_F = new GridPrintCol("iEndAMT_F", "外币", "120", "right", "Number", 1);
		iEndAMT_F.parentCol = iend;
		GridPrintCol iEndAMT = new GridPrintCol("iEndAMT", "金额", "120", "right", "Number", 1);
		iEndAMT.parentCol = iend;

		// A fresh map on each init call replaces the old one, so repeated init leaves exactly
		// these 23 leaf columns.
		initColMap = new HashMap<String, GridPrintCol>();

		initColMap.put("GRID_COLUMNNUM", GRID_COLUMNNUM);
		initColMap.put("month", month);
		initColMap.put("day", day);
		initColMap.put("cAcctCode", cAcctCode);
		initColMap.put("cAcctName", cAcctName);
		initColMap.put("voucherCode", voucherCode);
		initColMap.put("cSummary", cSummary);
		initColMap.put("OppAcctName", OppAcctName);
		initColMap.put("dTranDate", dTranDate);
		initColMap.put("ER", ER);
		initColMap.put("iDebitQTY", iDebitQTY);
		initColMap.put("iDebitUP", iDebitUP);
		initColMap.put("iDebitAMT_F", iDebitAMT_F);
		initColMap.put("iDebitAMT", iDebitAMT);
		initColMap.put("iCreditQTY", iCreditQTY);
		initColMap.put("iCreditUP", iCreditUP);
		initColMap.put("iCreditAMT_F", iCreditAMT_F);
		initColMap.put("iCreditAMT", iCreditAMT);
		initColMap.put("iEndDir", iEndDir);
		initColMap.put("iEndQTY", iEndQTY);
		initColMap.put("iEndUP", iEndUP);
		initColMap.put("iEndAMT_F", iEndAMT_F);
		initColMap.put("iEndAMT", iEndAMT);

	}

}
