/*
 * Turns the rows of the configured query into the option list of the "geshi" dropdown. Both SQL
 * fields must be set through setValue before doSubmitAction runs. doSubmitAction reads the rows,
 * the local-currency GUID and the bus value "currency", then walks the rows and adds each of the
 * four format options at most once. The list order follows the order in which rows first trigger
 * each option, and a query with no rows yields only 金额式.
 */
package com.meltavan.u3.finance.gl.acctbook.assistitem;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the "geshi" format options from the rows of sql. geshiMap maps keys "0" 金额式, "1" 外币金额式, "2"
 * 数量金额式 and "3" 数量外币式 to the option already added, so the guarded branches add each format once.
 */
public class FormatComboxPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Query for the format rows; each row is read for cCurGUID and cUOMGUID. It is set by key
	 * "sql" or "sqlid" and has no default.
	 */
	private SqlInfo sql;

	/**
	 * Single-value query whose string result is the local-currency GUID, compared with each row's
	 * currency and with the selected currency.
	 */
	private SqlInfo nativeCurSql;

	@Override
	public void setValue(String key, String value) {
		if ("sql".equalsIgnoreCase(key))
			this.sql = createSql(value);
		else if ("sqlid".equalsIgnoreCase(key))
			this.sql = createSqlWithId(value);
		else if ("nativecursql".equalsIgnoreCase(key))
			this.nativeCurSql = createSql(value);
		else if ("nativecursqlid".equalsIgnoreCase(key))
			this.nativeCurSql = createSqlWithId(value);
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		Eso eso = this.sql.getEso(msgBus);
		List<Map> geshiList = getDbService().executeQuery(eso);
		Eso eso2 = this.nativeCurSql.getEso(msgBus);
		// 本位币GUID
		String localCur = getDbService().exeEsoForString(eso2);
		// 当前选择的币种
		String ms = msgBus.getString("currency");
		// 定义一个列表用来设置下拉框利用setOptions方法，geshilist不可以直接放进去
		List<Map> list = new ArrayList<Map>();

		Map<String, Map> geshiMap = new HashMap<String, Map>();
		// 处理四种格式。判断到底哪种模式存在哪种不存在格式化列表不可以重复，但是这里只能做判断。因为不能直接动查询出来的列表

		// 判断说明有数据，而且可能是多种格式都存在的
		if (geshiList.size() != 0) {
			for (Map map : geshiList) {
				Object cCurGUID_ = map.get("cCurGUID");
				Object cUOMGUID = map.get("cUOMGUID");
				// 条件1:币种不是本位币且当前选择本位币，不支持数量时只有金额式
				if (!localCur.equals(cCurGUID_) && ms.equals(localCur) && cUOMGUID == null && !geshiMap.containsKey("0")) {
					Map pp = new HashMap();
					pp.put("name", "金额式");
					pp.put("value", "金额式");
					geshiMap.put("0", pp);
					list.add(pp);
					// 条件2:币种不是本位币且当前选择本位币，支持数量时为数量金额式
				} else if (!localCur.equals(cCurGUID_) && ms.equals(localCur) && cUOMGUID != null && !geshiMap.containsKey("2")) {
					Map pp = new HashMap();
					pp.put("name", "数量金额式");
					pp.put("value", "数量金额式");
					geshiMap.put("2", pp);
					list.add(pp);
				}

				// 条件3 币种存在
				if (!localCur.equals(cCurGUID_)) {
					// 如果计数支持数量。那么就是数量外币式,数量金额式
					if (cCurGUID_ != null && cUOMGUID != null) {
						// The nested 外币金额式 and 数量金额式 checks run only when 数量外币式 is first added.
						// Example: with a non-local currency selected, a foreign row with a unit
						// adds 数量外币式, 外币金额式 and 数量金额式 in that order, and 金额式 last.
						if (!geshiMap.containsKey("3")) {
							Map p = new HashMap();
							p.put("name", "数量外币式");
							p.put("value", "数量外币式");
							geshiMap.put("3", p);
							list.add(p);
							// 判断外币跟数量格式存不存在，
							if (!geshiMap.containsKey("1")) {
								p = new HashMap();
								p.put("name", "外币金额式");
								p.put("value", "外币金额式");
								geshiMap.put("1", p);
								list.add(p);
							}
							if (!geshiMap.containsKey("2")) {
								p = new HashMap();
								p.put("name", "数量金额式");
								p.put("value", "数量金额式");
								geshiMap.put("2", p);
								list.add(p);
							}

						}
					}
					// 币种存在那么就是外币跟金额式
					if (cCurGUID_ != null) {
						if (!geshiMap.containsKey("1")) {
							Map p = new HashMap();
							p.put("name", "外币金额式");
							p.put("value", "外币金额式");
							geshiMap.put("1", p);
							list.add(p);
						}
					}
				}
				// 条件4:数量存在
				if (cUOMGUID != null) {
					if (!geshiMap.containsKey("2")) {
						Map p = new HashMap();
						p.put("name", "数量金额式");
						p.put("value", "数量金额式");
						geshiMap.put("2", p);
						list.add(p);
					}
				}
				// 都支持金额式
				if (!geshiMap.containsKey("0")) {
					Map p = new HashMap();
					p.put("name", "金额式");
					p.put("value", "金额式");
					geshiMap.put("0", p);
					list.add(p);
				}
			}
			if (list == null) {
				Map p = new HashMap();
				p.put("name", "金额式");
				p.put("value", "金额式");
				list.add(p);
			}
		} else {
			// No rows: the dropdown offers only 金额式.
			Map p = new HashMap();
			p.put("name", "金额式");
			p.put("value", "金额式");
			list.add(p);
		}
		// Each option map has identical name and value; the list replaces the widget's local data.
		form.updateWidgetLocalData("geshi", list);
	}
}
