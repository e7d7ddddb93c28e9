/*
 * Posts head and body JSON messages through the /remote servlet context, built from the
 * application XML and the remote servlet XML, and reads rtnCode from the answer's head. The tests
 * cover a successful greeting, the codes expected for failures at each stage, and the two ways a
 * caller names its user: a version 2.0 head with an access ticket, or a USER_ID entry in the body.
 */
package com.zalneno.cptl.remote.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

@SpringJUnitWebConfig
@ContextHierarchy({ @ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/remote-servlet.xml") })
class CspRemoteServiceControllerTest {
	@Autowired
	private WebApplicationContext wac;

	// Builds a fresh MockMvc for each call and posts to servletPath/tran with servletPath set, so
	// the rest of the path is the transaction name. Any answer that is not a JSON object fails the
	// parse. The dubbo test also uses this helper.
	static JsonObject call(WebApplicationContext wac, String servletPath, String tran, String body) throws Exception {
		String answer = MockMvcBuilders.webAppContextSetup(wac).build()
				.perform(post(servletPath + "/" + tran).servletPath(servletPath).content(body)).andReturn()
				.getResponse().getContentAsString();
		return JsonParser.parseString(answer).getAsJsonObject();
	}

	private JsonObject call(String tran, String body) throws Exception {
		return call(wac, "/remote", tran, body);
	}

	private static String rtnCode(JsonObject answer) {
		return answer.getAsJsonObject("head").get("rtnCode").getAsString();
	}

	@Test
	void tranAnswersTheGreeting() throws Exception {
		// "greet" is a transaction name rather than a method name, unlike "add" in the dubbo test.
		JsonObject answer = call("greet", "{\"head\":{},\"body\":{\"name\":\"Ann\"}}");
		assertEquals("000000", rtnCode(answer));
		assertEquals("你好, Ann", answer.getAsJsonObject("body").get("greeting").getAsString());
	}

	@Test
	void failuresBecomeExceptionMessages() throws Exception {
		// In order: an empty body gives 900903, unparseable text gives 999999, a blank name gives
		// GreetingValidator's 100002, and bye, which has no servlet request here, gives
		// GreetingService's 100001.
		assertEquals("900903", rtnCode(call("greet", "")));
		assertEquals("999999", rtnCode(call("greet", "not json")));
		assertEquals("100002", rtnCode(call("greet", "{\"head\":{},\"body\":{\"name\":\"\"}}")));
		assertEquals("100001", rtnCode(call("bye", "{\"head\":{},\"body\":{}}")));
	}

	@Test
	void ticketOrUserIdGivesTheClientUser() throws Exception {
		// A version 2.0 head with ticket T1000 answers with username alice, the user that ticket
		// maps to.
		JsonObject byTicket = call("greet",
				"{\"head\":{\"version\":\"2.0\",\"accessTicket\":\"T1000\"},\"body\":{\"name\":\"Ann\"}}");
		assertEquals("alice", byTicket.getAsJsonObject("body").get("username").getAsString());

		// With no version in the head, the USER_ID entry in the body becomes the userid, u7.
		JsonObject byUserId = call("greet", "{\"head\":{},\"body\":{\"name\":\"Ann\",\"USER_ID\":\"u7\"}}");
		assertEquals("u7", byUserId.getAsJsonObject("body").get("userid").getAsString());
	}
}
