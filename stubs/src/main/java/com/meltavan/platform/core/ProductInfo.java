// Stand-in for the platform's ProductInfo: the web root folder (system property web.root, default ./web)
// and product strings (system property product.<key>).
package com.meltavan.platform.core;

import java.io.File;

public class ProductInfo {
	public static String getWebRealPath() {
		String root = new File(System.getProperty("web.root", "web")).getAbsolutePath();
		return root.endsWith(File.separator) ? root : root + File.separator;
	}

	public static String getString(String key) {
		return System.getProperty("product." + key, "");
	}
}
