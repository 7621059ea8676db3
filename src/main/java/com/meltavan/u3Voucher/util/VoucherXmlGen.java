/*
 * Builds voucher XML text from maps of voucher fields. GenVoucherXml wraps one voucher, or one per
 * list item, in a PzInfo root under a gb2312 declaration, and composes each voucher from getHead,
 * getBody and getConfig in that order. getHead embeds the bills block through getBills, and
 * getBody walks the entries list, adding auxiliary items and bill lines to each entry. Map values
 * pass through xml() so markup characters are escaped, indentation comes from tab(n), and the
 * methods share no state between calls.
 */
package com.meltavan.u3Voucher.util;

import com.meltavan.platform.util.DateUtil;
import com.meltavan.u3Common.busutil.ApUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * 制单xml的生成器
 *
 */
public class VoucherXmlGen {

	private static String enter = "\n";
	private static String tab = "\t";

	/**
	 * Returns i tab characters by repeated concatenation, e.g. tab(3) gives three tabs; zero or a
	 * negative count gives an empty string, so the argument is the nesting depth of the line it
	 * starts.
	 */
	private static String tab(int i) {
		String str = "";
		for (int j = 0; j < i; j++) {
			str += tab;
		}
		return str;
	}

	private static String xml(Object value) {
		// Ampersand is replaced first so later entities are not escaped twice: "<" becomes "&lt;",
		// whereas replacing & afterwards would turn it into "&amp;lt;". A null value yields an
		// empty string.
		if (value == null) {
			return "";
		}
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * 
	 * 生成凭证的xml
	 */
	public static String GenVoucherXml(Map<String, Object> m) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"gb2312\" ?>" + enter);
		sb.append("<PzInfo>" + enter);
		sb.append(tab(1) + "<voucher>" + enter);
		// getHead, getBody and getConfig each end in a newline already, so this extra enter leaves
		// a blank line between the sections.
		sb.append(getHead(m) + enter);
		sb.append(getBody(m) + enter);
		sb.append(getConfig(m) + enter);
		sb.append(tab(1) + "</voucher>" + enter);
		sb.append("</PzInfo>");
		String result = sb.toString();
		// Absent map values and a missing bills block are written as empty text.

		return result;
	}

	/**
	 * 
	 * 生成凭证的xml
	 */
	public static String GenVoucherXml(List<Map> list) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"gb2312\" ?>" + enter);
		sb.append("<PzInfo>" + enter);
		// Each map gets its own voucher element with the same header, body and config layout as
		// the single-map overload.
		for (Map m : list) {
			sb.append(tab(1) + "<voucher>" + enter);
			sb.append(getHead(m) + enter);
			sb.append(getBody(m) + enter);
			sb.append(getConfig(m) + enter);
			sb.append(tab(1) + "</voucher>" + enter);
		}
		sb.append("</PzInfo>");

		String result = sb.toString();
		// An empty list yields a PzInfo element with no voucher inside.
		return result;
	}

	/**
	 * 获取凭证head
	 */
	@SuppressWarnings("unchecked")
	private static String getHead(Map<String, Object> m) {
		StringBuffer sb = new StringBuffer();

		sb.append(tab(2) + "<voucher_header>" + enter);
		sb.append(tab(3) + "<voucher_type>").append(xml(m.get("cVouTypeGUID"))).append("</voucher_type>" + enter);
		sb.append(tab(3) + "<tran_type>").append(xml(m.get("iTranType"))).append("</tran_type>" + enter);
		// Creator GUID and creator name are escaped separately and joined by a caret; with both
		// absent the element holds just "^".
		sb.append(tab(3) + "<enter>").append(xml(m.get("cCreatorGUID"))).append("^").append(xml(m.get("cCreatorName")))
				.append("</enter>" + enter);
		sb.append(tab(3) + "<date>").append(formatDate(m.get("dVouDate"))).append("</date>" + enter);
		// The cashier and genTranfVoucher elements are always written empty.
		sb.append(tab(3) + "<cashier>").append("").append("</cashier>" + enter);
		sb.append(tab(3) + "<systype>").append(xml(m.get("cSysType"))).append("</systype>" + enter);
		sb.append(tab(3) + "<attachment_number>").append(xml(m.get("iAffix"))).append("</attachment_number>" + enter);
		sb.append(tab(3) + "<remark>").append(xml(m.get("cRemark"))).append("</remark>" + enter);
		sb.append(tab(3) + "<genTranfVoucher>").append("").append("</genTranfVoucher>" + enter);

		// m.get returns Object, so this call resolves to the Object overload of getBills, which
		// picks the Map or List form at run time.
		sb.append(getBills(m.get("bills")));

		sb.append(tab(2) + "</voucher_header>" + enter);
		return sb.toString();
	}

	/**
	 * 格式化日期对象
	 */
	private static String formatDate(Object date) {

		// A null date gives an empty string; any non-null value must be a Date, since the cast
		// below throws ClassCastException for other types.
		if (date == null) {
			return "";
		}

		// A new formatter is built on every call; the pattern writes a four-digit year, a
		// two-digit month and a two-digit day joined by hyphens.
		SimpleDateFormat formatter = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);
		formatter.applyPattern("yyyy-MM-dd");

		return formatter.format((Date) date);
	}

	/**
	 * Writes a bills block holding exactly one bill element: the escaped billTimeStamp goes into
	 * the timeStamp attribute and the escaped billGUID becomes the element text.
	 */
	private static String getBills(Map<String, String> bill) {
		StringBuffer sb = new StringBuffer();

		sb.append(tab(4) + "<bills>" + enter);
		sb.append(
				tab(5) + "<bill timeStamp=\"" + xml(bill.get("billTimeStamp")) + "\">" + xml(bill.get("billGUID")) + "</bill>"
						+ enter);

		sb.append(tab(4) + "</bills>" + enter);

		return sb.toString();
	}

	/**
	 * Writes one bill element per list item in list order; an empty list still gives an empty
	 * bills wrapper.
	 */
	private static String getBills(List<Map<String, String>> bills) {
		StringBuffer sb = new StringBuffer();

		sb.append(tab(4) + "<bills>" + enter);
		for (Map<String, String> bill : bills) {
			sb.append(tab(5) + "<bill timeStamp=\"" + xml(bill.get("billTimeStamp")) + "\">" + xml(bill.get("billGUID"))
					+ "</bill>" + enter);
		}
		sb.append(tab(4) + "</bills>" + enter);

		return sb.toString();
	}

	// 单据可以是单个Map或Map列表；其他类型返回空串
	private static String getBills(Object bills) {
		String str = "";

		// The casts fix the static type, so each call resolves to the Map or List overload instead
		// of recursing into this method; a null value matches neither test.
		if (bills instanceof Map) {
			str = getBills((Map<String, String>) bills);
		}
		if (bills instanceof List) {
			str = getBills((List<Map<String, String>>) bills);
		}

		return str;
	}

	/**
	 * 获取凭证分录
	 */
	@SuppressWarnings("unchecked")
	private static String getBody(Map<String, Object> m) {
		StringBuffer sb = new StringBuffer();

		// The entries value is iterated directly, so every item must be a map; each one becomes an
		// entry element.
		List<Map> entries = (List<Map>) ApUtil.getValue(m.get("entries"));

		sb.append(tab(2) + "<voucher_body>" + enter);

		for (Map entry : entries) {
			sb.append(tab(3) + "<entry>" + enter);
			// entry_id is always left empty.
			sb.append(tab(4) + "<entry_id>").append("").append("</entry_id>" + enter);
			sb.append(tab(4) + "<abstract>").append(xml(entry.get("cSummary"))).append("</abstract>" + enter);
			sb.append(tab(4) + "<account_code>").append(xml(entry.get("cAcctGUID"))).append("</account_code>" + enter);
			sb.append(tab(4) + "<currency>").append(xml(entry.get("cCurGUID"))).append("</currency>" + enter);
			sb.append(tab(4) + "<exchange_rate2>").append(xml(entry.get("iCurRate"))).append("</exchange_rate2>" + enter);
			sb.append(tab(4) + "<natural_debit_currency>").append(xml(entry.get("iDebitAMT"))).append("</natural_debit_currency>" + enter);// 借
			sb.append(tab(4) + "<natural_credit_currency>").append(xml(entry.get("iCreditAMT"))).append("</natural_credit_currency>" + enter);// 贷
			sb.append(tab(4) + "<primary_debit_amount>").append(xml(entry.get("iDebitAMT_F"))).append("</primary_debit_amount>" + enter);// 借本位币
			sb.append(tab(4) + "<primary_credit_amount>").append(xml(entry.get("iCreditAMT_F"))).append("</primary_credit_amount>" + enter);// 贷本位币
			sb.append(tab(4) + "<debit_quantity>").append(xml(entry.get("iDebitQTY"))).append("</debit_quantity>" + enter);
			sb.append(tab(4) + "<credit_quantity>").append(xml(entry.get("iCreditQTY"))).append("</credit_quantity>" + enter);
			sb.append(tab(4) + "<price>").append(xml(entry.get("iUnitPrice"))).append("</price>" + enter);
			sb.append(tab(4) + "<settlement>").append(xml(entry.get("cSettleTypeGUID"))).append("</settlement>" + enter);// 结算方式编码
			sb.append(tab(4) + "<document_id>").append(xml(entry.get("cSettleNo"))).append("</document_id>" + enter);// 结算号
			// A Date is formatted as year-month-day; any other value, such as a preformatted
			// string, is escaped and written as it is, and null becomes empty.
			sb.append(tab(4) + "<document_date>").append(entry.get("dDocDate") instanceof Date ? formatDate(entry.get("dDocDate")) : xml(entry.get("dDocDate"))).append("</document_date>" + enter);// 票据日期
			sb.append(tab(4) + "<acctcheck_ywh>").append(xml(entry.get("cTranNo"))).append("</acctcheck_ywh>" + enter);// 业务号

			// The transaction date goes through DateUtil.date2Str, not formatDate, and is written
			// without escaping; no date gives an empty element.
			Date date = CollectionUtil.getDate(entry, "dTranDate");
			String date_str = (date == null ? "" : DateUtil.date2Str(date));
			sb.append(tab(4) + "<acctcheck_ywrq>").append(date_str).append("</acctcheck_ywrq>" + enter);// 业务日期

			// Auxiliary items and bill lines close each entry after the settlement fields; the
			// empty collections passed here are the fallbacks handed to CollectionUtil.
			sb.append(getAuxiliary(CollectionUtil.getMap(entry, "auxiliary", new HashMap<String, Object>())));
			sb.append(getBillLines(CollectionUtil.getList(entry, "billLines", new ArrayList<Map>())));

			sb.append(tab(3) + "</entry>" + enter);
		}

		sb.append(tab(2) + "</voucher_body>" + enter);

		return sb.toString();
	}

	/**
	 * A null or empty auxiliary map adds nothing at all, whereas the bill_lines element is always
	 * written.
	 */
	private static String getAuxiliary(Map<String, Object> auxiliary) {
		if (auxiliary == null || auxiliary.isEmpty()) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(tab(4) + "<auxiliary_accounting>" + enter);
		// Each key becomes an escaped name attribute with its escaped value as the text, in the
		// map's own iteration order.
		for (String key : auxiliary.keySet()) {
			sb.append(tab(5) + "<item name=\"").append(xml(key)).append("\">").append(xml(auxiliary.get(key)))
					.append("</item>" + enter);
		}
		sb.append(tab(4) + "</auxiliary_accounting>" + enter);
		return sb.toString();
	}

	private static String getBillLines(List<Map> billLines) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab(4) + "<bill_lines>" + enter);
		// Each bill line records the owning bill GUID and its own line GUID; an empty list gives
		// an empty bill_lines element.
		for (Map billLine : billLines) {
			sb.append(tab(5) + "<bill_line>" + enter);
			sb.append(tab(6) + "<bill_guid>").append(xml(billLine.get("billGUID"))).append("</bill_guid>" + enter);
			sb.append(tab(6) + "<bill_line_guid>").append(xml(billLine.get("billLineGUID"))).append("</bill_line_guid>" + enter);
			sb.append(tab(5) + "</bill_line>" + enter);
		}
		sb.append(tab(4) + "</bill_lines>" + enter);
		return sb.toString();
	}

	/**
	 * 获取凭证的配置信息
	 */
	private static String getConfig(Map<String, Object> m) {
		StringBuffer sb = new StringBuffer();
		sb.append(tab(2) + "<voucher_config>" + enter);
		sb.append(tab(3) + "<bvouchedit>").append("1").append("</bvouchedit>" + enter);
		sb.append(tab(3) + "<bvouchaddordele>").append("1").append("</bvouchaddordele>" + enter);
		sb.append(tab(3) + "<curcheck>").append("1").append("</curcheck>" + enter);

		sb.append(tab(2) + "</voucher_config>" + enter);
		return sb.toString();
	}

}
