package com.meltavan.a6.finance.ca.checkvoucher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.fainit.CheckAccountUtil;
import com.meltavan.u3.finance.ftctax.TaxUtil;
import com.meltavan.u3.finance.wa.dao.UpdateClassFormular;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An example caller of 002's services, as the cashier's, tax and payroll screens (not in this checkout) call them.
 * args[0] names the call, the rest are its inputs:
 * import &lt;tally date&gt; &lt;cash or bank account&gt;...: the GL voucher lines not yet imported into the accounts' journal;
 * check &lt;voucher&gt; &lt;account&gt; &lt;debit&gt; &lt;credit&gt;: a manual posting's checks (voucher there, not yet posted, same amount);
 * delete &lt;0 cash or 1 bank&gt; &lt;voucher&gt;...: removes the vouchers' journal rows (the lines of rows with iDataSource 0 or 4,
 * not import's 1, are marked not imported);
 * account &lt;account&gt;: GL initialised, and the account in use in GL_AccountBook;
 * tax &lt;tax code&gt;: the tax voucher templates reset from the presets;
 * payroll &lt;class&gt;: the class's totals and tax formulas from its items.
 */
public class ServiceExample {
	public static void main(String[] args) {
		CommonVoucherImporter importer = CommonVoucherImporter.getInstance();
		DbSvr db = DbSvr.getDbService(null);
		String[] rest = Arrays.copyOfRange(args, 2, args.length);
		if ("import".equals(args[0])) {
			DataMsgBus bus = new DataMsgBus();
			bus.put("dDate", args[1]);
			System.out.println("imported: " + importer.doImport(bus, rest));
		} else if ("check".equals(args[0])) {
			Map<String, List<String>> accts = Collections.singletonMap(args[1], Arrays.asList(args[2]));
			importer.judgeVoucherDel(accts);
			importer.judgeVoucherCheck(accts);
			Map line = new HashMap();
			line.put("cVoucherGUID", args[1]);
			line.put("cAcctGUID", args[2]);
			line.put("iDebitAMT_F", args[3]);
			line.put("iCreditAMT_F", args[4]);
			importer.checkEqual(Collections.singletonList(line), accts);
			System.out.println("manual posting allowed");
		} else if ("delete".equals(args[0])) {
			importer.exeDelete(rest, args[1]);
			System.out.println("journal rows left: " + db.getListResult("select cVoucherGUID, iAmount from CA_CashStatement union all "
					+ "select cVoucherGUID, iAmount from CA_CorpStatement"));
		} else if ("account".equals(args[0])) {
			CheckAccountUtil util = new CheckAccountUtil();
			System.out.println("GL initialised: " + util.checkAccountInit(null) + ", " + util.checkUse_GL_AccountEdit_Finish_0(args[1]));
		} else if ("tax".equals(args[0])) {
			TaxUtil.saveTaxVouTpl(db, args[1]);
			System.out.println(db.getListResult("select t.cCode, l.iRowNumber, l.cAcctGUID, l.iDCDir from TX_TaxVoucherTpl t "
					+ "join TX_TaxVoucherTplLine l on l.cTAXVTplGUID = t.cGUID order by t.cCode, l.iRowNumber"));
		} else if ("payroll".equals(args[0])) {
			new UpdateClassFormular(db).updateClassFormular(db.getListResult("select cClassItemName, iProperty, iNoTax from WA_ClassItem "
					+ "where cClassGUID = ? and iProperty in (1, 2)", args[1]), args[1]);
			System.out.println(db.getListResult("select cClassItemName, cFormula from WA_ClassItem where cClassGUID = ? and cFormula is not null",
					args[1]));
		}
	}
}
