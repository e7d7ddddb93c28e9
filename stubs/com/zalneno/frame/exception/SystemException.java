/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.exception;

import lombok.Getter;

@Getter
public class SystemException extends Exception {
	private final String errCode;
	private final String errMsg;

	public SystemException(String errCode, String errMsg) {
		super("[" + errCode + "] " + errMsg);
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	public SystemException(Throwable cause) {
		this("999999", ExceptionConstants.httpMsgMap.get("999999"));
		initCause(cause);
	}
}
