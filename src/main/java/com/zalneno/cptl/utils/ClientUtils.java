/*
 * Resolves the caller's address from a servlet request, preferring the proxy header over the
 * socket peer.
 */
package com.zalneno.cptl.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class ClientUtils {
	/**
	 * 客户端地址：经代理时取X-Forwarded-For中的第一个地址
	 */
	public static String getClientIp(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtils.isNotBlank(forwarded)) {
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}
}
