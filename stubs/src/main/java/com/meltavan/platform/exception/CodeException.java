// Stand-in for the platform's CodeException: an unchecked error named by a message code, with the
// code's arguments; its message is the code followed by the arguments.
package com.meltavan.platform.exception;

import java.util.Arrays;

public class CodeException extends RuntimeException {
	private final String code;

	public CodeException(String code) {
		this(code, null);
	}

	public CodeException(String code, String[] args) {
		super(args == null || args.length == 0 ? code : code + " " + Arrays.toString(args));
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
