// Stand-in for the platform's PrintModel: a print template (path, lines, nesting) read from PT_PrintTemplate, the print's head data, and a page as XML built from head and detail.
package com.meltavan.platform.print.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.meltavan.platform.db.DbSvr;

public class PrintModel {
	private static final String TEMPLATE_SQL = "select cPath, iLines, iNestedFlag from PT_PrintTemplate where cCode = ?"
			+ " and (cAccountGUID = ? or cAccountGUID is null) and (cPatternGUID = ? or cPatternGUID is null)"
			+ " order by case when cAccountGUID is null then 1 else 0 end, case when cPatternGUID is null then 1 else 0 end";

	private String cPath = "";
	private int iLines = 30;
	private int iNestedFlag;
	private int pages;
	private final MainTable maintable = new MainTable();

	/** The head of the print: the data of the template's main table. */
	public static class MainTable {
		private Map data = new HashMap();

		public Map getData() {
			return data;
		}
	}

	/**
	 * Loads the template: code tplcode, else defaultCode; the row of the account set and pattern is
	 * preferred to a row without them. With no row: 30 lines, no nesting, path = the code. The HEAD of
	 * dataProvider, when given, becomes the main table's data.
	 */
	public void buildModel(Map dataProvider, String cAccountGUID, String cPatternGUID, String tplcode, String defaultCode) {
		String code = StringUtils.isNotBlank(tplcode) ? tplcode : defaultCode;
		Map row = null;
		DbSvr db = DbSvr.getDbService(null);
		for (String c : new String[] { tplcode, defaultCode }) {
			if (row == null && StringUtils.isNotBlank(c)) {
				row = db.getOneRecorder(TEMPLATE_SQL, c, cAccountGUID, cPatternGUID);
			}
		}
		if (row != null) {
			cPath = (String) row.get("cPath");
			iLines = ((Number) row.get("iLines")).intValue();
			iNestedFlag = ((Number) row.get("iNestedFlag")).intValue();
		} else {
			cPath = code == null ? "" : code;
		}
		if (dataProvider != null && dataProvider.get("HEAD") instanceof Map) {
			maintable.data = (Map) dataProvider.get("HEAD");
		}
	}

	public String getCPath() {
		return cPath;
	}

	public int getILines() {
		return iLines;
	}

	public int getINestedFlag() {
		return iNestedFlag;
	}

	public MainTable getMaintable() {
		return maintable;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	/** The rows of page sheetno (from 1) at maxline rows a page; null without rows. */
	public List<Map> getDetail(List<Map> details, int sheetno, int maxline, int rownum) {
		if (details == null) {
			return null;
		}
		int from = Math.min(details.size(), Math.max(0, (sheetno - 1) * maxline));
		return new ArrayList<Map>(details.subList(from, Math.min(details.size(), from + maxline)));
	}

	/**
	 * The page as XML, under "data": <print><head><field name="k">v</field>...</head>
	 * <detail><row><field name="k">v</field>...</row>...</detail></print> (null values left out);
	 * "detailinsertrows": the rows beyond the template's lines.
	 */
	public Map<String, Object> buildXml(Map head, List detail) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("print");
		addFields(root.addElement("head"), head);
		Element rows = root.addElement("detail");
		int n = detail == null ? 0 : detail.size();
		for (int i = 0; i < n; i++) {
			addFields(rows.addElement("row"), (Map) detail.get(i));
		}
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("data", doc.asXML());
		ret.put("detailinsertrows", Math.max(0, n - iLines));
		return ret;
	}

	/** One detail row. */
	public Map<String, Object> buildXml(Map head, Map detail) {
		return buildXml(head, detail == null ? null : Collections.singletonList(detail));
	}

	private static void addFields(Element parent, Map values) {
		if (values == null) {
			return;
		}
		for (Object o : values.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getValue() != null) {
				parent.addElement("field").addAttribute("name", String.valueOf(e.getKey())).setText(text(e.getValue()));
			}
		}
	}

	/** A value as printed text (also how TempDBTableUtil keeps it). */
	static String text(Object v) {
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
		}
		return String.valueOf(v);
	}
}
