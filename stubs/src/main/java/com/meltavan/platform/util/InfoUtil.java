// Stand-in for the platform's InfoUtil: the page text behind a message code. The platform's message
// catalogue is not here, so the code itself is the text.
package com.meltavan.platform.util;

public class InfoUtil {
	public static String getInfo(String code) {
		return code;
	}
}
