// Stand-in for the platform's FileServlet: the web root folder (see ProductInfo).
package com.meltavan.platform.view.servlet;

import com.meltavan.platform.core.ProductInfo;

public class FileServlet {
	public static String getWebRootAbsolutePath() {
		return ProductInfo.getWebRealPath();
	}
}
