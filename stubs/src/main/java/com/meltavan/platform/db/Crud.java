// Stand-in for the platform's Crud: builds insert, update and delete statements on one table
// from field lists ("a;b;c" or "a,b,c") with their values, or from a map of column to value.
package com.meltavan.platform.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Crud {
	private final String table;
	private final List<String> fields = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();
	private final List<String> condFields = new ArrayList<String>();
	private final List<Object> condValues = new ArrayList<Object>();

	public Crud(String table) {
		this.table = table;
	}

	/** Sets the fields and their values; a later call replaces them (callers reuse one Crud per row). */
	public void define(String names, Object[] vals) {
		fields.clear();
		values.clear();
		add(names, vals, fields, values);
	}

	public void define(String names, Object[] vals, int[] types) {
		define(names, vals);
	}

	/** Sets the fields and their values from a map; a later call replaces them, as define does. */
	public void defineValue(Map map) {
		fields.clear();
		values.clear();
		for (Iterator<?> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
			fields.add(String.valueOf(e.getKey()));
			values.add(e.getValue());
		}
	}

	public void defineCondition(String names, Object[] vals) {
		add(names, vals, condFields, condValues);
	}

	/** Sets the conditions from a map; a later call replaces them. */
	public void defineCondition(Map map) {
		condFields.clear();
		condValues.clear();
		for (Iterator<?> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
			condFields.add(String.valueOf(e.getKey()));
			condValues.add(e.getValue());
		}
	}

	private static void add(String names, Object[] vals, List<String> f, List<Object> v) {
		String[] n = names.split("[;,]");
		for (int i = 0; i < n.length; i++) {
			if (n[i].trim().length() > 0) {
				f.add(n[i].trim());
				v.add(vals == null || i >= vals.length ? null : vals[i]);
			}
		}
	}

	public Eso getInsertEso() {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			q.append(i == 0 ? "?" : ",?");
		}
		return new Eso("insert into " + table + " (" + join(fields, ",") + ") values (" + q + ")", values.toArray());
	}

	public Eso getUpdateEso() {
		List<Object> p = new ArrayList<Object>(values);
		p.addAll(condValues);
		return new Eso("update " + table + " set " + join(fields, "=?,") + "=?" + where(), p.toArray());
	}

	/** Deletes by the conditions, or else by every defined value (a null value matches "is null"). */
	public Eso getDeleteEso() {
		if (!condFields.isEmpty()) {
			return new Eso("delete from " + table + where(), condValues.toArray());
		}
		StringBuilder w = new StringBuilder();
		List<Object> p = new ArrayList<Object>();
		for (int i = 0; i < fields.size(); i++) {
			w.append(i == 0 ? " where " : " and ").append(fields.get(i)).append(values.get(i) == null ? " is null" : "=?");
			if (values.get(i) != null) {
				p.add(values.get(i));
			}
		}
		return new Eso("delete from " + table + w, p.toArray());
	}

	private String where() {
		return condFields.isEmpty() ? "" : " where " + join(condFields, "=? and ") + "=?";
	}

	private static String join(List<String> l, String sep) {
		StringBuilder sb = new StringBuilder();
		for (String s : l) {
			sb.append(sb.length() == 0 ? "" : sep).append(s);
		}
		return sb.toString();
	}
}
