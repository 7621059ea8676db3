/*
 * Shared fixture for the make-voucher tests. open points the platform database at an in-memory H2
 * database named by the caller, sets the login date and runs rows.sql into it, and db returns the
 * platform database service the tests run SQL through. record builds a Host.run argument list from
 * RecordVoucherPlugin, the MOUNTS table and the caller's bus values. vouchers and lines turn the
 * XML the chain leaves in the session attribute importPZXML into entry maps and compact account
 * strings.
 */
package com.meltavan.u3Voucher;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.h2.tools.RunScript;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.SessUtil;

/** The 003 tests' database (rows.sql, period 2024-05, login 2024-05-20), the make-voucher plug-in chain and its XML. */
final class VoucherRows {
	/**
	 * Package prefixes that are joined with simple class names to name plug-ins.
	 */
	static final String P = "com.meltavan.u3Voucher.plugin.";
	static final String AP = "com.meltavan.u3.business.ap.voucher.plugin.";
	static final String AR = "com.meltavan.u3.business.ar.voucher.plugin.";
	private static final String APC = "com.meltavan.u3.business.ap.voucher.apcheck.plugin.";
	private static final String ARC = "com.meltavan.u3.business.ar.voucher.archeck.plugin.";

	/** The preparers, merge methods and adaptor as the make-voucher form mounts them. */
	static final String[] MOUNTS = { "-M应付单=" + AP + "PrepareFromAPayable", "-M付款单=" + AP + "PrepareFromAPayment",
			"-M应付汇兑损益=" + AP + "PrepareFromAPExchange", "-M采购发票=" + AP + "PrepareFromPUInvoice",
			"-M采购费用发票=" + AP + "PrepareFromPUCarriageInvoice", "-M委外发票=" + AP + "PrepareFromOMInvoice",
			"-M应付核销单=" + AP + "PrepareFromAPCheck", "-M应付核销单/付款核销=" + APC + "PrepareForAPaymentCheck",
			"-M应付核销单/应付并帐=" + APC + "PrepareForAPVoucherMerge", "-M应付核销单/预付并帐=" + APC + "PrepareForAdvPaymentMerge",
			"-M应付核销单/预付冲应付=" + APC + "PrepareForAdvBalanceApVoucher", "-M应付核销单/应付冲应收=" + APC + "PrepareForApBalanceAr",
			"-M应付核销单/预付冲预收=" + APC + "PrepareForAdvPayBalanceAdvRec",
			"-M应收单=" + AR + "PrepareFromAReceivable", "-M收款单=" + AR + "PrepareFromAReceive",
			"-M应收汇兑损益=" + AR + "PrepareFromARExchange", "-M销售发票=" + AR + "PrepareFromSAInvoice",
			"-M销售费用发票=" + AR + "PrepareFromSACarriageInvoice", "-M应收核销单=" + AP + "PrepareFromAPCheck",
			"-M应收核销单/收款核销=" + ARC + "PrepareForAReceiveCheck", "-M应收核销单/应收并帐=" + ARC + "PrepareForARVoucherMerge",
			"-M应收核销单/预收并帐=" + ARC + "PrepareForAdvReceiveMerge", "-M应收核销单/预收冲应收=" + ARC + "PrepareForAdvBalanceArVoucher",
			"-M应收核销单/应收冲应付=" + ARC + "PrepareForArBalanceAp", "-M应收核销单/预收冲预付=" + ARC + "PrepareForAdvRecBalanceAdvPay",
			"-M不汇总=" + P + "NotMergeVoucher", "-M按类型汇总=" + P + "EachKindMergeVoucher", "-M全部汇总=" + P + "AllKindsMergeVoucher",
			"-Mxml=" + P + "XmlBatchRecordVouchersAdaptor", "-Pxml/script=openVoucherPage()" };

	static void open(String name) {
		System.setProperty("db.url", "jdbc:h2:mem:" + name);
		// This date becomes the voucher date seen in the XML.
		System.setProperty("u3.login.date", "2024-05-20");
		try {
			// rows.sql is loaded from this class's package and read as UTF-8, whatever the
			// platform charset.
			RunScript.execute(db().getConnection(),
					new InputStreamReader(VoucherRows.class.getResourceAsStream("rows.sql"), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Any failure stops class setup as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	static void close() {
		System.clearProperty("u3.login.date");
	}

	static DbSvr db() {
		return DbSvr.getDbService(null);
	}

	/** Runs the make-voucher chain (RecordVoucherPlugin with MOUNTS) on the bus values; the session's XML is cleared first. */
	static Host.Result record(String... busValues) {
		// Cleared first, so a failing run leaves null and tests can assert that no XML was stored.
		SessUtil.removeAttribute("importPZXML");
		// The order is command, plug-in, MOUNTS, then bus values, which may add further mounts or
		// parameters such as -Mperiod.
		List<String> args = new ArrayList<String>(Arrays.asList("submit", P + "RecordVoucherPlugin"));
		args.addAll(Arrays.asList(MOUNTS));
		args.addAll(Arrays.asList(busValues));
		return Host.run(args.toArray(new String[args.size()]));
	}

	/** The vouchers of the session's XML, each a list of its entries (element name to text). */
	static List<List<Map<String, String>>> vouchers() throws Exception {
		List<List<Map<String, String>>> vouchers = new ArrayList<List<Map<String, String>>>();
		// Reads the voucher children of the root, then the entry children of each voucher_body.
		Element root = DocumentHelper.parseText((String) SessUtil.getAttribute("importPZXML")).getRootElement();
		for (Object v : root.elements("voucher")) {
			List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
			for (Object e : ((Element) v).element("voucher_body").elements("entry")) {
				Map<String, String> entry = new LinkedHashMap<String, String>();
				for (Object f : ((Element) e).elements()) {
					// Trimmed text is keyed by element name, and LinkedHashMap keeps the XML
					// order.
					entry.put(((Element) f).getName(), ((Element) f).getTextTrim());
				}
				entries.add(entry);
			}
			vouchers.add(entries);
		}
		return vouchers;
	}

	/** "account debit credit" of each entry, amounts without trailing zeros ("-" when empty). */
	static String lines(List<Map<String, String>> entries) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> e : entries) {
			// Entries are separated by "; ", with nothing before the first.
			sb.append(sb.length() == 0 ? "" : "; ").append(e.get("account_code")).append(' ')
					.append(amount(e.get("natural_debit_currency"))).append(' ').append(amount(e.get("natural_credit_currency")));
		}
		return sb.toString();
	}

	private static String amount(String s) {
		// Null or empty gives "-"; otherwise "1000.00" becomes "1000" and a zero becomes "0".
		return s == null || s.length() == 0 ? "-" : new java.math.BigDecimal(s).stripTrailingZeros().toPlainString();
	}
}
