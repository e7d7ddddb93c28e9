/*
 * Posts JSON messages through the /dubbo servlet context, which is built from the application XML
 * and the dubbo servlet XML. It checks that the entries of the message body become the arguments
 * of GreetingService.add, and it reuses the call helper from the remote controller test.
 */
package com.zalneno.cptl.remote.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.web.context.WebApplicationContext;

import com.google.gson.JsonObject;

@SpringJUnitWebConfig
@ContextHierarchy({ @ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/dubbo-servlet.xml") })
class CspDubboWrapServiceControllerTest {
	@Autowired
	private WebApplicationContext wac;

	@Test
	void bodyEntriesBecomeTheArguments() throws Exception {
		// Body {a:2, b:3} gives rtnCode 000000 and the bare number 5 as the answer body.
		JsonObject answer = CspRemoteServiceControllerTest.call(wac, "/dubbo", "add", "{\"head\":{},\"body\":{\"a\":2,\"b\":3}}");
		assertEquals("000000", answer.getAsJsonObject("head").get("rtnCode").getAsString());
		assertEquals(5, answer.get("body").getAsInt());

		// Leaving out b makes the answer rtnCode 999999 instead of a result.
		JsonObject wrongCount = CspRemoteServiceControllerTest.call(wac, "/dubbo", "add", "{\"head\":{},\"body\":{\"a\":2}}");
		assertEquals("999999", wrongCount.getAsJsonObject("head").get("rtnCode").getAsString());
	}
}
