// Stand-in for the platform's EditionService: the product edition code, system property u3.edition (default "S").
package com.meltavan.platform.system.security.service;

public class EditionService {
	public static String getCode() {
		return System.getProperty("u3.edition", "S");
	}
}
