/*
 * Writes the fixed logo text under "logo" and, for a size n above 1, also under "logo2" to
 * "logoN".
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import java.util.Map;

public class PutLogoPlugin {
	
	private static String logo = "【示例软件】";
	
	public static void putLogo(Map head, int size){
		head.put("logo", logo);
		
		if(size>1){
			for (int i = 2; i <= size; i++) {
				head.put("logo" + i, logo);
			}
		}
		
	}
	
	public static void putLogo(Map head){
		head.put("logo", logo);
	}
}
