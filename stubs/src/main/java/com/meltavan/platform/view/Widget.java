// Stand-in for the platform's Widget: base of the widgets here; keeps the properties set, prints them as Class{k=v, ...}.
package com.meltavan.platform.view;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Widget {
	private final Map<String, Object> props = new LinkedHashMap<String, Object>();

	protected void set(String name, Object value) {
		props.put(name, value);
	}

	protected Object get(String name) {
		return props.get(name);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
		for (Map.Entry<String, Object> e : props.entrySet()) {
			if (sb.charAt(sb.length() - 1) != '{') {
				sb.append(", ");
			}
			Object v = e.getValue();
			sb.append(e.getKey()).append('=').append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
		}
		return sb.append('}').toString();
	}
}
