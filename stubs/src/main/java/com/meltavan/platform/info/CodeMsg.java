// Stand-in for the platform's CodeMsg: the message behind a code. The platform's message catalogue is
// not here, so the message is the code followed by its arguments.
package com.meltavan.platform.info;

import java.util.Arrays;

public class CodeMsg {
	private static final CodeMsg instance = new CodeMsg();

	public static CodeMsg getInstance() {
		return instance;
	}

	public String getMsg(String code, String[] args) {
		return args == null || args.length == 0 ? code : code + " " + Arrays.toString(args);
	}
}
