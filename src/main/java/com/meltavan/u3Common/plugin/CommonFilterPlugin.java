/*
 * Builds a query's filter text before the query runs. Mounted CustomFilterPlugin objects are asked
 * first, in mount order, for condition parts and for the properties they handle. Then each include
 * property with a non-blank bus value adds a generated comparison. The combined text replaces
 * "condition" in the raw SQL of a new SqlInfo, with bus values left as {name} placeholders.
 */
package com.meltavan.u3Common.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 通用过滤：把include列出的bus属性和挂载的{@link CustomFilterPlugin}的条件放进查询的condition处。<br>
 * 属性xxx得到条件 xxx={xxx}；xxxLower得到 xxx&gt;={xxxLower}，xxxUpper得到 xxx&lt;={xxxUpper}；
 * 值为空的属性和挂载过滤自己处理的属性不加条件。
 */
public class CommonFilterPlugin extends Plugin implements IBeforeQuery, ExtendPoint {
	private String[] include = new String[0];
	private List<CustomFilterPlugin> filters = new ArrayList<CustomFilterPlugin>();

	public void setValue(String key, String value) {
		if ("include".equals(key))
			include = CsUtil.splitString(value);
	}

	public void mountPlugin(Object plugin) {
		// Every mounted object is cast, so one that is not a CustomFilterPlugin throws
		// ClassCastException here.
		filters.add((CustomFilterPlugin) plugin);
	}

	public SqlInfo doBeforeQuery(SqlInfo sqlInfo, DataMsgBus bus) {
		// Starting from "1=1" lets each part join with " and " and keeps the condition valid when
		// nothing is added.
		StringBuffer condition = new StringBuffer("1=1");
		Set<String> used = new HashSet<String>();
		for (CustomFilterPlugin filter : filters) {
			String part = filter.doFilter(bus);
			if (part != null && part.trim().length() > 0)
				condition.append(" and ").append(part);
			if (filter.usedProperties() != null)
				used.addAll(Arrays.asList(filter.usedProperties()));
		}
		for (String prop : include) {
			Object value = bus.getValue(prop);
			if (used.contains(prop) || value == null || "".equals(value.toString().trim()))
				continue;
			// Removing the five-letter suffix turns "dDateLower" into dDate>={dDateLower}.
			if (prop.endsWith("Lower"))
				condition.append(" and ").append(prop.substring(0, prop.length() - 5)).append(">={").append(prop).append("}");
			else if (prop.endsWith("Upper"))
				condition.append(" and ").append(prop.substring(0, prop.length() - 5)).append("<={").append(prop).append("}");
			else
				condition.append(" and ").append(prop).append("={").append(prop).append("}");
		}
		// String.replace swaps every occurrence of "condition" in the raw SQL, not just the first.
		return new SqlInfo(sqlInfo.getRawSql().replace("condition", condition.toString()));
	}
}
