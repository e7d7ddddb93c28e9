/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.exception;

import org.slf4j.LoggerFactory;

public class ExceptionWrapper extends Exception {
	public ExceptionWrapper(Throwable cause) {
		this(cause, true);
	}

	public ExceptionWrapper(Throwable cause, boolean log) {
		super(cause.getMessage(), cause);
		if (log) {
			LoggerFactory.getLogger(getClass()).error(cause.getMessage(), cause);
		}
	}
}
