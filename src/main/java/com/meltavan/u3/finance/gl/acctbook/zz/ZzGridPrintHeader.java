/*
 * Describes the printed columns of the ledger grid. init creates one GridPrintCol per field,
 * groups the debit, credit and balance columns under parent header columns through parentCol, and
 * stores the columns by field name in initColMap. A single shared instance is reached through
 * getInstance, and QueryPlugin.setPrintInfo passes it the comma-separated column list through
 * parse.
 */
package com.meltavan.u3.finance.gl.acctbook.zz;

import com.meltavan.u3.finance.gl.acctbook.util.GridPrintCol;
import com.meltavan.u3.finance.gl.acctbook.util.GridPrintHeader;

import java.util.HashMap;

public class ZzGridPrintHeader extends GridPrintHeader {

    private static ZzGridPrintHeader instance;

    private ZzGridPrintHeader() {
    }

    /**
     * Created on the first call and reused after that.
     */
    public static ZzGridPrintHeader getInstance() {
        if (instance == null) {
            instance = new ZzGridPrintHeader();
        }
        return instance;
    }

    public void init() {
        // Arguments are field name, caption, width, alignment and value type, followed by a number
        // that is 2 for the standalone columns and 1 for the grouped columns and their parents.
        GridPrintCol GRID_COLUMNNUM = new GridPrintCol("GRID_COLUMNNUM", "序号", "38", "center", "String", 2);
        GridPrintCol iYear = new GridPrintCol("iYear", "年", "50", "middle", "String", 2);
        GridPrintCol iMonth = new GridPrintCol("iMonth", "月", "25", "left", "String", 2);
        GridPrintCol cAcctCode = new GridPrintCol("cAcctCode", "科目代码", "100", "left", "String", 2);
        GridPrintCol cAcctName = new GridPrintCol("cAcctName", "科目名称", "100", "left", "String", 2);
        GridPrintCol cSummary = new GridPrintCol("cSummary", "摘要", "200", "left", "String", 2);

        // The group headers use the three-argument constructor and are never put into initColMap;
        // they are reached only through the parentCol of their child columns.
        GridPrintCol iDebit = new GridPrintCol("iDebit", "借方", 1);
        GridPrintCol iDebitQTY = new GridPrintCol("iDebitQTY", "数量", "120", "right", "Number", 1);
        // Places debit quantity, foreign amount and amount under the single debit heading; the
        // credit and balance groups are built the same way.
        iDebitQTY.parentCol = iDebit;
        GridPrintCol iDebitAMT_F = new GridPrintCol("iDebitAMT_F", "外币", "120", "right", "Number", 1);
        iDebitAMT_F.parentCol = iDebit;
        GridPrintCol iDebitAMT = new GridPrintCol("iDebitAMT", "金额", "120", "right", "Number", 1);
        iDebitAMT.parentCol = iDebit;

        GridPrintCol iCredit = new GridPrintCol("iCredit", "贷方", 1);
        GridPrintCol iCreditQTY = new GridPrintCol("iCreditQTY", "数量", "120", "right", "Number", 1);
        iCreditQTY.parentCol = iCredit;
        GridPrintCol iCreditAMT_F = new GridPrintCol("iCreditAMT_F", "外币", "120", "right", "Number", 1);
        iCreditAMT_F.parentCol = iCredit;
        GridPrintCol iCreditAMT = new GridPrintCol("iCreditAMT", "金额", "120", "right", "Number", 1);
        iCreditAMT.parentCol = iCredit;

        GridPrintCol iEnd = new GridPrintCol("iEnd", "余额", 1);
        GridPrintCol iEndDir = new GridPrintCol("iEndDir", "方向", "30", "middle", "String", 1);
        iEndDir.parentCol = iEnd;
        GridPrintCol iEndQTY = new GridPrintCol("iEndQTY", "数量", "120", "right", "Number", 1);
        iEndQTY.parentCol = iEnd;
        GridPrintCol iEndUP = new GridPrintCol("iEndUP", "单价", "100", "right", "Number", 1);
        iEndUP.parentCol = iEnd;
        GridPrintCol iEndAMT_F = new GridPrintCol("iEndAMT_F", "外币", "120", "right", "Number", 1);
        iEndAMT_F.parentCol = iEnd;
        GridPrintCol iEndAMT = new GridPrintCol("iEndAMT", "金额", "120", "right", "Number", 1);
        iEndAMT.parentCol = iEnd;

        // Each init call replaces the map. Every name used in setPrintInfo's column lists, for
        // example iEndUP or GRID_COLUMNNUM, has an entry here.
        initColMap = new HashMap<String, GridPrintCol>();

        initColMap.put("GRID_COLUMNNUM", GRID_COLUMNNUM);
        initColMap.put("iYear", iYear);
        initColMap.put("iMonth", iMonth);
        initColMap.put("cAcctCode", cAcctCode);
        initColMap.put("cAcctName", cAcctName);
        initColMap.put("cSummary", cSummary);

        initColMap.put("iDebitQTY", iDebitQTY);
        initColMap.put("iDebitAMT_F", iDebitAMT_F);
        initColMap.put("iDebitAMT", iDebitAMT);

        initColMap.put("iCreditQTY", iCreditQTY);
        initColMap.put("iCreditAMT_F", iCreditAMT_F);
        initColMap.put("iCreditAMT", iCreditAMT);

        initColMap.put("iEndDir", iEndDir);
        initColMap.put("iEndQTY", iEndQTY);
        initColMap.put("iEndUP", iEndUP);
        initColMap.put("iEndAMT_F", iEndAMT_F);
        initColMap.put("iEndAMT", iEndAMT);
    }

}
