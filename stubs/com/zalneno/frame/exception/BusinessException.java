/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.exception;

import lombok.Getter;

@Getter
public class BusinessException extends Exception {
	private final String errCode;
	private final String errMsg;

	public BusinessException(String errCode, String errMsg) {
		super("[" + errCode + "] " + errMsg);
		this.errCode = errCode;
		this.errMsg = errMsg;
	}
}
