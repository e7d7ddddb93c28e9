/*
 * Builds the client user for the service context from the Spring Security context held in the
 * session. It takes the username from UserDetails, the user id through a reflective getUserId
 * call, and the access ticket from the third CSPLOGIN cookie token. Without an authenticated
 * UserDetails principal it sets a guest user keyed by client IP.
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
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 获取Session IoC上下文中的用户信息，即Spring Security提供的认证结果
 * 
 * <pre>
 * SecurityContext context = (SecurityContext) request.getSession()
 * 		.getAttribute(&quot;SPRING_SECURITY_CONTEXT&quot;);
 * UserDetails user = (UserDetails) ((Authentication) context.getAuthentication())
 * 		.getPrincipal();
 * </pre>
 * 
 */
public class SessionClientParseInterceptor extends AbstractWebServiceInterceptor {
	private static final Logger log = LoggerFactory
			.getLogger(SessionClientParseInterceptor.class);
	private static final String LOGIN_COOKIE = "CSPLOGIN";
	@Override
	public boolean before(HttpServletRequest request, HttpServletResponse response, CspServiceContext sc, Object bean,
			Method method) throws Exception {
		// getSession() creates a session when none exists, unlike the cookie filter's
		// getSession(false).
		HttpSession session = request.getSession();
		Object context = session.getAttribute("SPRING_SECURITY_CONTEXT");

		if (context != null && context instanceof SecurityContext) {
			Authentication authentication = ((SecurityContext) context).getAuthentication();

			if (authentication != null && authentication.getPrincipal() instanceof UserDetails) {
				UserDetails userInfo = (UserDetails) authentication.getPrincipal();
				if (userInfo != null) {
					ClientUser user = new ClientUser();
					user.setUsername(userInfo.getUsername());
					try {
						// UserDetails declares no getUserId, so it is called reflectively. Any
						// failure is only logged and leaves the user id unset.
						Method getUserIdMethod = userInfo.getClass().getMethod("getUserId");
						user.setUserid((String) getUserIdMethod.invoke(userInfo));
					} catch (Exception e) {
						log.warn("Can't retrive userId property from userInfo [class:"
								+userInfo.getClass().getName()+"], cause "+e.getMessage());
					}
					user.setClientAddr(ClientUtils.getClientIp(request));
					// Only the ticket comes from the cookie; the cookie's user fields are not
					// checked against the session user.
					String[] usercookieTk = getCookieUser(request);
					if(usercookieTk != null && usercookieTk.length > 2) {
						user.setAccessTicket(usercookieTk[2]);
					}
					sc.setClientUser(user);
					return true;
				}
			}

		}
		sc.setClientUser(ClientUser.createGuestUser(ClientUtils.getClientIp(request)));
		return true;
	}
	/**
	 * Returns the decoded tokens of the first CSPLOGIN cookie, or null when there are no cookies
	 * or no such cookie. The caller also guards against a null decode result.
	 */
	private String[] getCookieUser(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (LOGIN_COOKIE.equals(cookie.getName())) {
					return CspCookieHandler.decodeCookie(cookie.getValue());
				}
			}
		}
		return null;
	}
}
