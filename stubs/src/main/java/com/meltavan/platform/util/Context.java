// Stand-in for the platform's Context: the named beans, listed in the project's
// src/main/resources/beans.properties as name=class, with name.property=otherBean for each setter
// to wire. A DbSvr bean is the account database; a DataSource property wired to it gets its data source.
package com.meltavan.platform.util;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import com.meltavan.platform.db.DbSvr;

public class Context {
	private static Properties defs;
	private static final Map<String, Object> beans = new HashMap<String, Object>();

	public static synchronized Object getBean(String name) {
		if (defs == null) {
			defs = new Properties();
			try {
				defs.load(new InputStreamReader(Context.class.getResourceAsStream("/beans.properties"), "UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException("cannot read beans.properties", e);
			}
		}
		String className = defs.getProperty(name);
		if (className == null) {
			throw new IllegalArgumentException("no bean named " + name);
		}
		if (className.equals(DbSvr.class.getName())) {
			return DbSvr.getDbService(null);
		}
		String key = DbSvr.url(null) + "|" + name;
		Object bean = beans.get(key);
		if (bean == null) {
			try {
				bean = Class.forName(className).getDeclaredConstructor().newInstance();
				beans.put(key, bean);
				for (String p : defs.stringPropertyNames()) {
					if (p.startsWith(name + ".")) {
						wire(bean, p.substring(name.length() + 1), getBean(defs.getProperty(p)));
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create bean " + name, e);
			}
		}
		return bean;
	}

	private static void wire(Object bean, String property, Object value) throws ReflectiveOperationException {
		String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
				if (m.getParameterTypes()[0] == DataSource.class && value instanceof DbSvr) {
					value = ((DbSvr) value).getDataSource();
				}
				m.invoke(bean, value);
				return;
			}
		}
		throw new IllegalStateException("no " + setter + " on " + bean.getClass().getName());
	}
}
