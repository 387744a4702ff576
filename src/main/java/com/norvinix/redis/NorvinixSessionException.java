/*
 * Unchecked exception: extending RuntimeException lets methods throw it without declaring it, and
 * the constructors just hand the message and cause to the superclass.
 */
package com.norvinix.redis;

/**
 * 与业务相关的异常。
 */
public class NorvinixSessionException extends RuntimeException {
	private static final long serialVersionUID = -4194833253043178706L;

	public NorvinixSessionException() {}
	public NorvinixSessionException(String message) {
		super(message);
	}
	public NorvinixSessionException(String message, Throwable cause) {
		super(message, cause);
	}
	
	
}
