/*
 * Calls CspRemoteServiceServlet directly, initialized with the application context's servlet
 * context, by posting {"head":…,"body":…} to /service/<tran>. The signed helper builds a version
 * 2.0 head whose sign is the MD5 hex of the body text plus the app's secret. The tests check that
 * a wrong sign is refused, that profile needs a valid ticket, and that only a head without a
 * version may name its user through body fields.
 */
package com.zalneno.cptl.web.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.util.DigestUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalneno.cptl.service.context.ClientUser;

@SpringJUnitWebConfig(locations = "file:src/main/webapp/WEB-INF/applicationContext.xml")
class CspRemoteServiceServletTest {
	/**
	 * Written without spaces, because the sign is computed over the exact text given to signed.
	 */
	private static final String BODY = "{\"name\":\"Ann\"}";

	@Autowired
	private ServletContext servletContext;
	private final CspRemoteServiceServlet servlet = new CspRemoteServiceServlet();

	@BeforeEach
	void setUp() throws Exception {
		// A new init before each test gives every test a freshly configured servlet.
		servlet.init(new MockServletConfig(servletContext));
	}

	private JsonObject call(String tran, String head, String body) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/service/" + tran);
		request.setContent(("{\"head\":" + head + ",\"body\":" + body + "}").getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
	}

	private static String signed(String body, String ticket) {
		// md5DigestAsHex gives lowercase hex.
		String sign = DigestUtils.md5DigestAsHex((body + "demo-secret").getBytes(StandardCharsets.UTF_8));
		return "{\"version\":\"2.0\",\"appid\":\"demo\",\"sign\":\"" + sign + "\""
				+ (ticket == null ? "" : ",\"accessTicket\":\"" + ticket + "\"") + "}";
	}

	private static String rtnCode(JsonObject answer) {
		return answer.getAsJsonObject("head").get("rtnCode").getAsString();
	}

	@Test
	void signedCallWithTicketGivesTheTicketsUser() throws Exception {
		JsonObject answer = call("greet", signed(BODY, "T1000"), BODY);
		assertEquals("000000", rtnCode(answer));
		assertEquals("u1000", answer.getAsJsonObject("body").get("userid").getAsString());
		assertEquals("alice", answer.getAsJsonObject("body").get("username").getAsString());
	}

	@Test
	void wrongSignOrMissingTicketIsRefused() throws Exception {
		// The sign covers a different body from the one sent, so the answer is 900901.
		assertEquals("900901", rtnCode(call("greet", signed("{\"name\":\"Bob\"}", "T1000"), BODY)));
		// profile answers 900902 without a ticket, with an unknown ticket, and for a head without
		// a version that names USER_ID in the body. Only ticket T1000 succeeds.
		assertEquals("900902", rtnCode(call("profile", signed("{}", null), "{}")));
		assertEquals("900902", rtnCode(call("profile", signed("{}", "T-unknown"), "{}")));
		assertEquals("000000", rtnCode(call("profile", signed("{}", "T1000"), "{}")));
		assertEquals("900902", rtnCode(call("profile", "{}", "{\"USER_ID\":\"u5\"}")));
	}

	@Test
	void onlyAVersionOneMessageNamesItsUserInTheBody() throws Exception {
		String body = "{\"name\":\"Ann\",\"USER_ID\":\"u5\",\"LOGIN\":\"bob\"}";
		// A head with no version lets USER_ID and LOGIN in the body name the user: u5 and bob.
		JsonObject answer = call("greet", "{}", body);
		assertEquals("u5", answer.getAsJsonObject("body").get("userid").getAsString());
		assertEquals("bob", answer.getAsJsonObject("body").get("username").getAsString());

		// Under a signed version 2.0 head, the same body fields are ignored. greet still succeeds,
		// but as the guest user when the ticket is missing or unknown.
		JsonObject unticketed = call("greet", signed(body, null), body);
		assertEquals(ClientUser.GUEST_USER_NAME, unticketed.getAsJsonObject("body").get("username").getAsString());
		JsonObject unknownTicket = call("greet", signed(body, "T-unknown"), body);
		assertEquals(ClientUser.GUEST_USER_NAME, unknownTicket.getAsJsonObject("body").get("username").getAsString());
	}
}
