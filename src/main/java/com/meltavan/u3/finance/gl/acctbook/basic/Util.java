/*
 * Helpers shared by the account-book queries and forms. They total voucher amounts by key and into
 * ancestor accounts, merge opening balances with period activity and filter the rows, build the
 * range combos for assist items, and read reference and display settings. Rows are Maps whose
 * amount columns are handled through MathUtil, and grouping keys come from Key.getKey.
 * LinkedHashMap keeps each key in the order it was first seen.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicHelp.Inline;
import com.meltavan.platform.view.basicWidget.Combox;
import com.meltavan.platform.view.layout.BandLayout;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.ListUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.gl.pz.util.CommonFilterPlugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 账簿公用工具. getSystemDate, isTx, isNative(bus), getSubAccountRange and getSupAcctCodes are the
 * GL filter helpers of CommonFilterPlugin, shared by inheritance.
 */
public class Util extends CommonFilterPlugin {

	/** 带数据权限的核算项目参照: basic/ReferValueFetcher, 表名取自 cHsxmTName */
	public static final String DATA_RIGHT_REFER = "finance_gl_acctbook_itemrefer";

	/**
	 * 外币币种返回其cGUID, 本位币或空返回null. curGUID 可为逗号分隔的多个币种.
	 */
	public static String isNative(String curGUID) {
		// Blank input returns null before any query is run.
		if (StringUtil.isBlank(curGUID)) {
			return null;
		}
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("cCurGUID", curGUID);
		return DbSvr.getDbService(null).queryForString("finance_gl_acctbook_basic.isNative", param);
	}

	/**
	 * 按keyFields汇总发生额, 同时累加到上级科目(keyFields中的cAcctCode换成上级编码).
	 */
	public static Map<String, Map> addMxzAcctToSupAcct(List<Map> list, String fields, String keyFields) {
		Map<String, Map> result = new LinkedHashMap<String, Map>();
		for (Map row : list) {
			// Each row adds to its own key first, then to a copy whose cAcctCode is each ancestor
			// code, so a leaf with two ancestors adds to three sums; a row without cFullCode or
			// ancestors adds once.
			addToKey(result, row, row, fields, keyFields);
			Object fullCode = row.get("cFullCode");
			String[] sups = fullCode == null ? null : getSupAcctCodes(fullCode.toString());
			if (sups != null) {
				for (String sup : sups) {
					// The copy keeps the row's other key fields so only the account part of the
					// key changes, while the amounts are still read from the original row.
					Map supRow = new HashMap(row);
					supRow.put("cAcctCode", sup);
					addToKey(result, supRow, row, fields, keyFields);
				}
			}
		}
		return result;
	}

	private static void addToKey(Map<String, Map> result, Map keyRow, Map row, String fields, String keyFields) {
		String key = Key.getKey(keyRow, keyFields);
		Map sum = result.get(key);
		if (sum == null) {
			// A new sum starts as a copy of the key row with the amount fields removed, so the
			// first add puts the row's amounts into an empty total.
			sum = new HashMap(keyRow);
			MapUtil.remove(sum, fields);
			result.put(key, sum);
		}
		MathUtil.addTo(row, fields, sum, fields, "*", "*", "1");
	}

	/**
	 * 科目余额表: 期初行加上凭证发生(按keys), 计算期末, 按选项过滤.
	 * noShow1 无发生额且余额为零不显示, noShow2 无发生额不显示, noShow3 余额为零不显示.
	 */
	public static List<Map> addVouSumToInit(List<Map> initList, Map<String, Map> vouSum, String keys,
			String noShow1, String noShow2, String noShow3) {
		List<Map> result = new ArrayList<Map>();
		for (Map row : initList) {
			// vou is null when vouSum is null or the row's key has no voucher sum.
			Map vou = vouSum == null ? null : vouSum.get(Key.getKey(row, keys));
			String cur = (String) row.get("cCurGUID");
			String uom = (String) row.get("cUomGUID");
			// Voucher debit and credit go into both the period columns and the year-to-date
			// columns, using the row's own currency and unit.
			MathUtil.addTo(vou, "{iDebit}:{iCredit}", row, "{iDebit}:{iCredit}", cur, uom, "1");
			MathUtil.addTo(vou, "{iDebit}:{iCredit}", row, "{iYearDebit}:{iYearCredit}", cur, uom, "1");
			// iEnd is derived from iInit and the period amounts by the balance direction, so
			// iBalanceDir must be present on every row.
			MathUtil.calculate(row, "iInit", row, row, "iEnd", row.get("iBalanceDir").toString());
			// withYear is true here, so a row counts as without activity only when its year
			// amounts are zero as well.
			if (!isHidden(row, noShow1, noShow2, noShow3, true)) {
				result.add(row);
			}
		}
		return result;
	}

	public static List<Map> addInitAndVouSum(List<Map> initList, List<Map> vouList, String keys) {
		return addInitAndVouSum(initList, vouList, keys, null, null, null, null);
	}

	/**
	 * 合并期初与本期发生(按keys), 计算本年累计和期末; 按选项过滤, bybaldir为true时只留期末方向为iEndDir的行.
	 */
	public static List<Map> addInitAndVouSum(List<Map> initList, List<Map> vouList, String keys,
			String noShow1, String noShow2, String bybaldir, String iEndDir) {
		// Init rows are indexed by key; two init rows with the same key keep only the later one.
		Map<String, Map> merged = new LinkedHashMap<String, Map>();
		for (Map row : initList) {
			merged.put(Key.getKey(row, keys), row);
		}
		for (Map vou : vouList) {
			String key = Key.getKey(vou, keys);
			Map row = merged.get(key);
			if (row == null) {
				// A voucher key with no init row starts a new row from the voucher's fields with
				// debit and credit removed, so the add below is not counted twice.
				row = new HashMap(vou);
				MapUtil.remove(row, "{iDebit}:{iCredit}");
				merged.put(key, row);
			}
			MathUtil.addTo(vou, "{iDebit}:{iCredit}", row, "{iDebit}:{iCredit}", "*", "*", "1");
			MathUtil.addTo(vou, "{iDebit}:{iCredit}", row, "{iYearDebit}:{iYearCredit}", "*", "*", "1");
		}
		List<Map> result = new ArrayList<Map>();
		for (Map row : merged.values()) {
			String dir = row.get("iBalanceDir").toString();
			MathUtil.calculate(row, "iInit", row, row, "iEnd", dir);
			// noShow3 is not applied here, and year amounts are ignored in the no-activity test.
			if (isHidden(row, noShow1, noShow2, null, false)) {
				continue;
			}
			// With bybaldir "true" and iEndDir given, only rows whose end direction text (借, 贷 or
			// 平) equals iEndDir remain.
			if ("true".equals(bybaldir) && StringUtil.isNotBlank(iEndDir) && !iEndDir.equals(getDir(row, "iEnd", dir))) {
				continue;
			}
			result.add(row);
		}
		// Rows are sorted by keys, so voucher-only rows added later do not stay at the end.
		ListUtil.sort(result, keys);
		return result;
	}

	private static boolean isHidden(Map row, String noShow1, String noShow2, String noShow3, boolean withYear) {
		boolean noHappen = isZero(row, "iDebitAMT") && isZero(row, "iCreditAMT")
				&& (!withYear || isZero(row, "iYearDebitAMT") && isZero(row, "iYearCreditAMT"));
		boolean noEnd = isZero(row, "iEndAMT");
		// && binds before ||: noShow2 "1" hides any row without activity, noShow1 "1" hides it
		// only when the end amount is also zero, and noShow3 "1" hides any zero end amount.
		return "1".equals(noShow2) && noHappen || "1".equals(noShow1) && noHappen && noEnd || "1".equals(noShow3) && noEnd;
	}

	private static boolean isZero(Map row, String key) {
		return MathUtil.getMapValue(row, key).compareTo(BigDecimal.ZERO) == 0;
	}

	private static String getDir(Map row, String prefix, String balanceDir) {
		// The end amount's sign is multiplied by the balance direction parsed as an int, so an end
		// of 50 with direction -1 gives -1, which is 贷, and zero gives 平.
		int sign = MathUtil.getMapValue(row, prefix + "AMT").signum() * Integer.parseInt(balanceDir);
		return sign == 0 ? "平" : sign > 0 ? "借" : "贷";
	}

	/**
	 * 非明细科目: 把下级科目的辅助发生按itemsKey汇总到所选科目.
	 */
	public static List<Map> getNoMxzAssistByMxzAssist(List<Map> vouList, Map acctInfo) {
		Map<String, Map> merged = new LinkedHashMap<String, Map>();
		for (Map vou : vouList) {
			String key = Key.getKey(vou, "itemsKey");
			Map row = merged.get(key);
			if (row == null) {
				row = new HashMap(vou);
				MapUtil.remove(row, "{iDebit}:{iCredit}");
				// The merged row takes the selected account's code, name, full code, direction,
				// currency and unit, so the subaccounts' items appear under that account.
				MapUtil.copy(acctInfo, row, "cAcctCode:cAcctName:cFullCode:iBalanceDir:cCurGUID:cUomGUID");
				merged.put(key, row);
			}
			MathUtil.addTo(vou, "{iDebit}:{iCredit}", row, "{iDebit}:{iCredit}", "*", "*", "1");
		}
		return new ArrayList<Map>(merged.values());
	}

	public static BandLayout getHsxmLayout(List<Map> hsxm, String groupName, String formId, boolean isRequire,
			boolean addNull, DataMsgBus bus) {
		return getHsxmLayout(hsxm, groupName, formId, isRequire, addNull, null, bus);
	}

	/**
	 * 核算项目范围布局: 每个项目一个下拉(isRequire时为起止两个), 可选空项(全部); widths 取
	 * f_label_width, f_width, t_label_width, t_width.
	 */
	public static BandLayout getHsxmLayout(List<Map> hsxm, String groupName, String formId, boolean isRequire,
			boolean addNull, Map widths, DataMsgBus bus) {
		DbSvr db = DbSvr.getDbService(null);
		BandLayout layout = new BandLayout();
		layout.setName(groupName);
		for (Map map : hsxm) {
			// Items with assisttype "0" get no combo.
			if ("0".equals(map.get("assisttype"))) {
				continue;
			}
			StringBuilder sql = new StringBuilder("select cCode code, cName name from ");
			// The table name goes into the SQL text from cHsxmTName, while the code range bounds
			// are bound parameters, each added only when it is not blank.
			sql.append(map.get("cHsxmTName")).append(" where iLeaf=1 and iStatus=1");
			List<Object> params = new ArrayList<Object>();
			if (StringUtil.isNotBlank((String) map.get("cHsxmCode"))) {
				sql.append(" and cCode>=?");
				params.add(map.get("cHsxmCode"));
			}
			if (StringUtil.isNotBlank((String) map.get("cHsxmCodeTo"))) {
				sql.append(" and cCode<=?");
				params.add(map.get("cHsxmCodeTo"));
			}
			List<Map> options = db.getListResult(sql.append(" order by cCode").toString(), params.toArray());
			// The combo name is cHsxmFName with GUID turned into Code, so cDeptGUID gives
			// cDeptCode, and the end combo adds To.
			String field = map.get("cHsxmFName").toString().replace("GUID", "Code");
			String onchange = "PT.wid('" + formId + "').itemChanged();";
			Combox from = combox(bus, field, (String) map.get("cHsxmlx"), options, addNull, onchange,
					width(widths, "f_label_width", "130px"), width(widths, "f_width", "150px"));
			from.setRequire(isRequire);
			layout.addEntry(from);
			// Required ranges get a second combo captioned 至 that closes the line; optional ones
			// close the line after every third entry of the layout.
			if (isRequire) {
				Combox to = combox(bus, field + "To", "至", options, addNull, onchange,
						width(widths, "t_label_width", "50px"), width(widths, "t_width", "170px"));
				to.setRequire(true);
				to.setInline(Inline.last);
				layout.addEntry(to);
			} else if (layout.getEntry(bus).size() % 3 == 0) {
				from.setInline(Inline.last);
			}
		}
		return layout;
	}

	private static Combox combox(DataMsgBus bus, String name, String caption, List<Map> options, boolean addNull,
			String onchange, String labelWidth, String width) {
		Combox c = new Combox();
		c.setName(name);
		c.setCaption(caption);
		c.setAddnull(String.valueOf(addNull));
		c.setOnchange(onchange);
		c.setLabelWidth(labelWidth);
		c.setWidth(width);
		// Options are registered on the bus under the combo's name, so the from and to combos each
		// hold the list under their own name.
		Combox.setStaticOptions(bus, name, options);
		return c;
	}

	private static String width(Map widths, String key, String def) {
		return widths == null || widths.get(key) == null ? def : widths.get(key).toString();
	}

	/**
	 * 账簿格式: 有外币(且sort)时给外币格式, 有数量时给数量格式, 总有金额式.
	 */
	public static List<Map> getGridFormatorList(String cCurGUID, String cUomGUID, boolean sort) {
		return getGeShiList(sort ? cCurGUID : null, cUomGUID);
	}

	public static String getQijianByPeriod(Object sYear, Object sMonth, Object eYear, Object eMonth) {
		return sYear + "年" + sMonth + "期 至 " + eYear + "年" + eMonth + "期";
	}

	public static String getQijianByDate(String startDate, String endDate) {
		return startDate + " 至 " + endDate;
	}

	/** 打印表头加币种(curr)和计量单位(uom) */
	public static void addBzUomToPrintHeader(Map head, String acctCode) {
		Map curAndUom = DbSvr.getDbService(null).getOneRecorder("select curr.cName curr,u.cName uom from gl_account acct left join gl_currency curr on acct.cCurGUID=curr.cGUID left join CM_Unit u on acct.cUOMGUID=u.cGUID where acct.cCode=?", acctCode);
		// When no account matches the code, the header is left unchanged.
		if (curAndUom != null) {
			head.put("uom", curAndUom.get("uom"));
			head.put("curr", curAndUom.get("curr"));
		}
	}

	/** 增加数据集处理: 核算项目的参照换成带数据权限的参照 */
	public static void addDataSetToHxsm(List<? extends Map> hsxm) {
		if (hsxm != null) {
			for (Map map : hsxm) {
				setDataRightReferId(map, "cHsxmUIName");
			}
		}
	}

	public static void setDataRightReferId(Map map, String key) {
		// Only a non-blank reference is replaced, so items with no reference still have none.
		if (map != null && StringUtil.isNotBlank((String) map.get(key))) {
			map.put(key, DATA_RIGHT_REFER);
		}
	}

	/** 按级次缩进科目名称: 打印用空格, 其他用&nbsp; */
	public static void formatAcctName(Map row, String key, String action) {
		Object level = row.get("iLevel");
		// Print output uses two spaces per level, and other output uses three &nbsp;.
		String unit = action != null && action.contains("print") ? "  " : "&nbsp;&nbsp;&nbsp;";
		StringBuilder indent = new StringBuilder();
		// Each level above 1 adds one unit, so iLevel 3 gives two units; a missing iLevel counts
		// as 1 and adds none.
		for (int i = level == null ? 1 : Integer.parseInt(level.toString()); i > 1; i--) {
			indent.append(unit);
		}
		row.put(key, indent.toString() + row.get(key));
	}

	/** 参照匹配方式(REF_MatchStyle: 含1 编码开头匹配, 含2 编码结尾匹配, 未设为包含) */
	public static String getREFStyle(String code) {
		String style = Prefer.get("REF_MatchStyle");
		if (StringUtil.isBlank(style)) {
			return "%" + code + "%";
		}
		// A style containing 1 gives code%, one containing 2 adds a leading %, and one containing
		// both gives %code%; any other non-blank style gives the code alone, an exact match.
		String pattern = style.contains("1") ? code + "%" : code;
		return style.contains("2") ? "%" + pattern : pattern;
	}

	/** 参照最多显示条数(REF_MaxCount, 缺省100) */
	public static String getREFMaxCount() {
		String count = Prefer.get("REF_MaxCount");
		// A non-blank setting is returned trimmed as text and is not checked as a number.
		return StringUtil.isBlank(count) ? "100" : count.trim();
	}
}
