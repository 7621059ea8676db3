// Stand-in for the platform's ProductInfo: the web root folder (system property web.root, default ./web)
// and product strings (system property product.<key>). The web root is made when missing and holds the
// files that the project ships under src/main/resources/web, each copied in when missing and named as
// the program names web files: the root, "\" and the path with "\" separators (e.g. \templates\tem_import.zip),
// and also under their folders (e.g. gl/pz/toolbar_pz.xml) for the code that names them with "/".
package com.meltavan.platform.core;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

public class ProductInfo {
	public static String getWebRealPath() {
		String root = new File(System.getProperty("web.root", "web")).getAbsolutePath();
		root = root.endsWith(File.separator) ? root : root + File.separator;
		new File(root).mkdirs();
		ship(root);
		return root;
	}

	private static void ship(String root) {
		URL url = ProductInfo.class.getResource("/web");
		if (url == null || !"file".equals(url.getProtocol())) {
			return;
		}
		try {
			Path base = Paths.get(url.toURI());
			try (Stream<Path> files = Files.walk(base)) {
				for (Iterator<Path> it = files.filter(Files::isRegularFile).iterator(); it.hasNext();) {
					Path p = it.next();
					File target = new File(root + "\\" + base.relativize(p).toString().replace(File.separatorChar, '\\'));
					if (!target.exists()) {
						target.getParentFile().mkdirs();
						Files.copy(p, target.toPath());
					}
					File nested = new File(root, base.relativize(p).toString());
					if (!nested.exists()) {
						nested.getParentFile().mkdirs();
						Files.copy(p, nested.toPath());
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot fill the web root " + root, e);
		}
	}

	public static String getString(String key) {
		return System.getProperty("product." + key, "");
	}
}
