/*
 * Builds the client user for the service context from the CSPLOGIN cookie, falling back to a guest
 * user keyed by client IP when no usable cookie exists.
 */
package com.zalneno.cptl.web.interceptor;

import com.zalneno.cptl.service.context.ClientUser;
import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.cptl.utils.ClientUtils;
import com.zalneno.cptl.web.cookie.CspCookieHandler;

import java.lang.reflect.Method;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析Cookie中的认证信息
 * 
 */
public class CookieClientParseInterceptor extends AbstractWebServiceInterceptor {

	private static final Logger log = LoggerFactory
			.getLogger(CookieClientParseInterceptor.class);

	@Override
	public boolean before(HttpServletRequest request, HttpServletResponse response, CspServiceContext sc, Object bean,
			Method method) throws Exception {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if ("CSPLOGIN".equals(cookie.getName())) {
					// Decoded tokens are read as user id, username and an optional access ticket.
					// A cookie that decodes to null is skipped and the scan moves on.
					String[] tokens = CspCookieHandler.decodeCookie(cookie.getValue());
					if (tokens != null) {
						ClientUser user = new ClientUser();
						user.setUserid(tokens[0]);
						user.setUsername(tokens[1]);
						user.setClientAddr(ClientUtils.getClientIp(request));
						if(tokens.length > 2) {
							user.setAccessTicket(tokens[2]);
						}
						sc.setClientUser(user);
						return true;
					}
				}
			}
		}
		// Reached when there are no cookies or no CSPLOGIN cookie decodes to tokens.
		sc.setClientUser(ClientUser.createGuestUser(ClientUtils.getClientIp(request)));
		return true;
	}
	
	
}
