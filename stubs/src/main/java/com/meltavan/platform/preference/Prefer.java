// Stand-in for the platform's Prefer: the account set's preferences, read from the project's
// src/main/resources/prefer.properties; reLoad reads them again. A system property prefer.<key> stands
// for the value the account set's user chose (e.g. -Dprefer.GL_CloseCreateAcct=y).
package com.meltavan.platform.preference;

import java.io.InputStreamReader;
import java.util.Properties;

public class Prefer {
	private static Properties props;

	public static synchronized String get(String key) {
		if (props == null) {
			props = new Properties();
			try {
				props.load(new InputStreamReader(Prefer.class.getResourceAsStream("/prefer.properties"), "UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException("cannot read prefer.properties", e);
			}
		}
		return System.getProperty("prefer." + key, props.getProperty(key));
	}

	public static synchronized void reLoad(String key) {
		props = null;
	}
}
