/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.exception;

public class HttpExceptionWrapper extends ExceptionWrapper {
	public HttpExceptionWrapper(Throwable cause) {
		super(cause);
	}

	public HttpExceptionWrapper(Throwable cause, boolean log) {
		super(cause, log);
	}
}
