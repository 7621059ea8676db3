// Stand-in for the platform's BusinessException: an unchecked error whose message the page shows.
package com.meltavan.platform.exception;

public class BusinessException extends RuntimeException {
	public BusinessException(String message) {
		super(message);
	}
}
