// Stand-in for the platform's NoCaseProxyMap: a map in insertion order whose keys are looked up
// ignoring case, as SQL Server's column names are. DbSvr returns its rows as these.
package com.meltavan.platform.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;

public class NoCaseProxyMap extends ListOrderedMap {
	private final Map<String, String> names = new HashMap<String, String>();

	public NoCaseProxyMap() {
		super(new HashMap());
	}

	public NoCaseProxyMap(Map map) {
		this();
		putAll(map);
	}

	private Object key(Object k) {
		if (k instanceof String) {
			String name = names.get(((String) k).toLowerCase());
			if (name != null) {
				return name;
			}
		}
		return k;
	}

	public Object get(Object k) {
		return super.get(key(k));
	}

	public boolean containsKey(Object k) {
		return super.containsKey(key(k));
	}

	public Object put(Object k, Object v) {
		k = key(k);
		if (k instanceof String) {
			names.put(((String) k).toLowerCase(), (String) k);
		}
		return super.put(k, v);
	}

	public void putAll(Map map) {
		for (Object e : map.entrySet()) {
			put(((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
		}
	}

	public Object remove(Object k) {
		k = key(k);
		if (k instanceof String) {
			names.remove(((String) k).toLowerCase());
		}
		return super.remove(k);
	}
}
