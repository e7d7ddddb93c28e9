/*
 * Exercises the login cookie and the interceptors that build the client user. Helpers build a
 * request on host hz.example.com with a logged-in Spring Security context, run
 * CspCookieGeneratorFilter once and return the CSPLOGIN cookie it wrote, and run an interceptor's
 * before on a fresh context to return the user it set. The tests cover when the filter writes the
 * cookie, how tokens survive encoding, and how the cookie and session interceptors read the user.
 */
package com.zalneno.cptl.web.cookie;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.core.userdetails.User;

import com.zalneno.cptl.service.context.ClientUser;
import com.zalneno.cptl.service.context.CspServiceContextImpl;
import com.zalneno.cptl.web.interceptor.CookieClientParseInterceptor;
import com.zalneno.cptl.web.interceptor.SessionClientParseInterceptor;
import com.zalneno.cptl.web.interceptor.WebServiceInterceptor;

class CspCookieTest {

	private static MockHttpServletRequest loggedIn(String username) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/example/greeting.hello.json");
		request.setServerName("hz.example.com");
		User user = new User(username, "x", Collections.emptyList());
		request.getSession().setAttribute("SPRING_SECURITY_CONTEXT",
				new SecurityContextImpl(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities())));
		return request;
	}

	/**
	 * A null return means the filter wrote no CSPLOGIN cookie for this request.
	 */
	private static Cookie filter(MockHttpServletRequest request, MockFilterConfig config) throws Exception {
		CspCookieGeneratorFilter filter = new CspCookieGeneratorFilter();
		filter.init(config);
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, new MockFilterChain());
		return response.getCookie("CSPLOGIN");
	}

	private static ClientUser parse(WebServiceInterceptor interceptor, MockHttpServletRequest request) throws Exception {
		CspServiceContextImpl sc = new CspServiceContextImpl();
		// before must return true, meaning the call continues, and the interceptor must have
		// filled the context's client user.
		assertTrue(interceptor.before(request, new MockHttpServletResponse(), sc, null, null));
		return sc.getClientUser();
	}

	@Test
	void filterWritesTheLoginCookieOnlyWhenItChanges() throws Exception {
		Cookie written = filter(loggedIn("admin"), new MockFilterConfig());
		assertEquals("/", written.getPath());
		// The cookie holds the host's first label, then the username: {"hz", "admin"}.
		assertArrayEquals(new String[] { "hz", "admin" }, CspCookieHandler.decodeCookie(written.getValue()));

		MockHttpServletRequest again = loggedIn("admin");
		again.setCookies(written);
		// When the request already carries a matching cookie, nothing is written again.
		assertNull(filter(again, new MockFilterConfig()));

		MockHttpServletRequest otherUser = loggedIn("bob");
		otherUser.setCookies(written);
		MockFilterConfig config = new MockFilterConfig();
		// The domain init parameter is trimmed, so " example.com " becomes example.com on the
		// rewritten cookie.
		config.addInitParameter("domain", " example.com ");
		Cookie rewritten = filter(otherUser, config);
		assertEquals("example.com", rewritten.getDomain());
		assertArrayEquals(new String[] { "hz", "bob" }, CspCookieHandler.decodeCookie(rewritten.getValue()));
	}

	@Test
	void cookieTokensRoundTrip() {
		// A Chinese token, an empty token, and a token with "|", "%20", a space and ";" all come
		// back unchanged.
		String[] tokens = { "杭州", "", "a|b%20 c;" };
		MockHttpServletResponse response = new MockHttpServletResponse();
		new CspCookieHandler(new MockHttpServletRequest(), response).setCookie(tokens);
		assertArrayEquals(tokens, CspCookieHandler.decodeCookie(response.getCookie("CSPLOGIN").getValue()));

		// A single token and a bad escape both decode to null.
		assertNull(CspCookieHandler.decodeCookie("alone"));
		assertNull(CspCookieHandler.decodeCookie("%zz|x"));
	}

	@Test
	void cookieInterceptorReadsTheUserFromTheCookie() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The token order is userid, username, access ticket, as the assertions below read them.
		new CspCookieHandler(new MockHttpServletRequest(), response).setCookie(new String[] { "u1", "Ann", "T1" });
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCookies(response.getCookie("CSPLOGIN"));
		ClientUser user = parse(new CookieClientParseInterceptor(), request);
		assertEquals("u1", user.getUserid());
		assertEquals("Ann", user.getUsername());
		assertEquals("T1", user.getAccessTicket());

		MockHttpServletRequest anonymous = new MockHttpServletRequest();
		// With no cookie, the user is a guest whose address is the first X-Forwarded-For entry.
		anonymous.addHeader("X-Forwarded-For", "127.0.0.9, 127.0.0.1");
		ClientUser guest = parse(new CookieClientParseInterceptor(), anonymous);
		assertTrue(guest.isGuestUser());
		assertEquals("127.0.0.9", guest.getClientAddr());
	}

	@Test
	void sessionInterceptorReadsTheLoggedInUser() throws Exception {
		assertEquals("admin", parse(new SessionClientParseInterceptor(), loggedIn("admin")).getUsername());
		// A request without a logged-in session gives the guest user name.
		assertEquals(ClientUser.GUEST_USER_NAME,
				parse(new SessionClientParseInterceptor(), new MockHttpServletRequest()).getUsername());
	}
}
