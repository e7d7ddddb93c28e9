/*
 * Servlet filter that keeps the CSPLOGIN cookie in step with the logged-in user on every request.
 * It reads the username from the Spring Security context stored in the session and asks
 * CspCookieHandler for the current cookie tokens. It rewrites the cookie when the cookie is absent
 * or its tokens disagree with the current user or host, using the optional "domain" init parameter
 * as the cookie domain. The request then always continues down the chain.
 */
package com.zalneno.cptl.web.cookie;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.filter.GenericFilterBean;

/**
 * 本过滤器用来在用户登陆以后生成CSPLOGIN的cookie. 如果观察到CSPLOGIN由于过期或者用户ID发生变化, 则更新它.
 * 
 */
public class CspCookieGeneratorFilter extends GenericFilterBean
{

	/**
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		// Requests with no authenticated UserDetails principal yield an empty string, so a cookie
		// is still written with an empty user.
		String username = getCurrentUsername(request);
		String domain = getFilterConfig().getInitParameter("domain");

		CspCookieHandler cch = new CspCookieHandler(request, response);
		String[] cookieValue = cch.extractCookie();

		if (cookieValue == null)
		{
			String[] content = { cch.getCityAddress(), username };
			// A blank or whitespace-only domain parameter falls back to the setCookie overload
			// that takes no domain.
			if ((domain != null) && !("".equals(domain.trim())))
			{
				cch.setCookie(content, domain.trim());
			}
			else
			{
				cch.setCookie(content);
			}
		}
		else
		{
			// Token 1 is compared with the username and token 0 with getSLD(). A mismatch in
			// either, for example after a different user logs in, rewrites the cookie.
			if (!(username.equals(cookieValue[1])) || !(cch.getSLD().equals(cookieValue[0])))
			{

				String[] content = { cch.getCityAddress(), username };

				if ((domain != null) && !("".equals(domain.trim())))
				{
					cch.setCookie(content, domain.trim());
				}
				else
				{
					cch.setCookie(content);
				}
			}
		}

		chain.doFilter(req, res);
	}

	private String getCurrentUsername(HttpServletRequest request)
	{
		// getSession(false) keeps this lookup from creating a session for visitors who have none.
		HttpSession session = request.getSession(false);

		if (session == null)
		{
			return "";
		}

		Object context = session.getAttribute("SPRING_SECURITY_CONTEXT");

		if (context != null && context instanceof SecurityContext)
		{
			Authentication authentication = ((SecurityContext) context).getAuthentication();

			if (authentication != null && authentication.getPrincipal() instanceof UserDetails)
			{
				UserDetails userInfo = (UserDetails) authentication.getPrincipal();
				if (userInfo!=null)
					{  
					return userInfo.getUsername();
					}
				
			}

			return "";
		}
		return "";
	}
}
