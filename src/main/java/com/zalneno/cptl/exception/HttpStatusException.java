/*
 * Unchecked exception that carries an HTTP status code; the message reads "HTTP " plus the code,
 * e.g. "HTTP 403".
 */
package com.zalneno.cptl.exception;

import lombok.Getter;

/**
 * 以指定的HTTP状态码答复请求，由HttpStatusExceptionHandler处理
 */
@Getter
public class HttpStatusException extends RuntimeException {
	private final int status;

	public HttpStatusException(int status) {
		super("HTTP " + status);
		this.status = status;
	}
}
