/*
 * Reads and writes the login cookie for one request and response pair. setCookie URL-encodes each
 * token and joins them with the separator, decodeCookie splits the value and decodes each part,
 * and extractCookie finds the cookie among the request's cookies and passes its value to
 * decodeCookie. Decoding returns null instead of throwing for a missing value, fewer than two
 * tokens or a bad escape, so callers must check for null. getSLD returns the first label of the
 * host name the request was addressed to.
 */
package com.zalneno.cptl.web.cookie;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * CSPLOGIN cookie 的读写：各项分别按UTF-8 URL编码，以"|"连接
 */
public class CspCookieHandler {
	private static final String LOGIN_COOKIE = "CSPLOGIN";
	private static final String SEPARATOR = "|";

	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public CspCookieHandler(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public static String[] decodeCookie(String value) {
		if (value == null) {
			return null;
		}
		// The backslash is needed because "|" is regex alternation; the -1 limit keeps trailing
		// empty tokens, so "a|" gives two tokens, not one.
		String[] tokens = value.split("\\" + SEPARATOR, -1);
		// A value without a separator, such as "alone", is rejected.
		if (tokens.length < 2) {
			return null;
		}
		try {
			for (int i = 0; i < tokens.length; i++) {
				tokens[i] = URLDecoder.decode(tokens[i], StandardCharsets.UTF_8);
			}
		} catch (IllegalArgumentException e) {
			// A malformed escape such as "%zz" makes the decoder throw, and the whole cookie is
			// rejected.
			return null;
		}
		return tokens;
	}

	public String[] extractCookie() {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// Only the first cookie with this name is read, even if the request carries more
				// than one.
				if (LOGIN_COOKIE.equals(cookie.getName())) {
					return decodeCookie(cookie.getValue());
				}
			}
		}
		return null;
	}

	public void setCookie(String[] content) {
		setCookie(content, null);
	}

	public void setCookie(String[] content, String domain) {
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < content.length; i++) {
			if (i > 0) {
				value.append(SEPARATOR);
			}
			// Encoding turns a "|" inside a token into %7C, so the separator stays unambiguous,
			// and it turns "%20" into "%2520", so decoding gives the literal text back.
			value.append(URLEncoder.encode(content[i], StandardCharsets.UTF_8));
		}
		Cookie cookie = new Cookie(LOGIN_COOKIE, value.toString());
		// Path "/" makes the cookie visible to every path on the host.
		cookie.setPath("/");
		if (domain != null) {
			cookie.setDomain(domain);
		}
		response.addCookie(cookie);
	}

	/**
	 * 访问主机名的第一段，如 hz.example.com 的 hz
	 */
	public String getSLD() {
		String host = request.getServerName();
		int dot = host.indexOf('.');
		// A host without a dot, such as localhost, is returned whole.
		return dot < 0 ? host : host.substring(0, dot);
	}

	public String getCityAddress() {
		// Returns exactly the getSLD value.
		return getSLD();
	}
}
