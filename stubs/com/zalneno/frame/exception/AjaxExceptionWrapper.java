/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.exception;

public class AjaxExceptionWrapper extends ExceptionWrapper {
	public AjaxExceptionWrapper(Throwable cause) {
		super(cause);
	}

	public AjaxExceptionWrapper(Throwable cause, boolean log) {
		super(cause, log);
	}
}
