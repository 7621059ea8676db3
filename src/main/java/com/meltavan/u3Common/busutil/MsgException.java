/*
 * An unchecked exception that carries only a message text; ValidatePlugin throws it with the
 * joined validator messages.
 */
package com.meltavan.u3Common.busutil;

/**
 * <b>类名</b>： MsgException<br>
 * <b>概要说明</b>：以消息文字提示用户的业务异常<br>
 */
public class MsgException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MsgException(String msg) {
		super(msg);
	}
}
