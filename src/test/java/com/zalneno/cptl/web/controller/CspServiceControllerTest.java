/*
 * Drives the web controller through MockMvc with contexts built from the application XML and the
 * web servlet XML. A path like /example/greeting.hello.json names the service and its method, and
 * the .json or .do ending chooses a JSON answer or a rendered view. The tests cover a JSON answer
 * and JSONP wrapping, refusals from validation, a user check and the service itself, switching the
 * service-class suffix, and .do views and redirects.
 */
package com.zalneno.cptl.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.core.userdetails.User;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalneno.frame.exception.AjaxExceptionWrapper;
import com.zalneno.frame.exception.BusinessException;
import com.zalneno.frame.exception.SystemException;

@SpringJUnitWebConfig
@ContextHierarchy({ @ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/web-servlet.xml") })
class CspServiceControllerTest {
	@Autowired
	private WebApplicationContext wac;
	private MockMvc mvc;

	@BeforeEach
	void setUp() {
		// A fresh MockMvc per test keeps one test's requests from affecting the next.
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	private static MockHttpServletRequestBuilder call(String path) {
		// The whole path is set as the servlet path, so the path info is empty.
		return get(path).servletPath(path);
	}

	private JsonObject json(MockHttpServletRequestBuilder request) throws Exception {
		// Fails unless the status is 200, then parses the body as a JSON object.
		return JsonParser.parseString(mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString()).getAsJsonObject();
	}

	private Throwable failure(MockHttpServletRequestBuilder request) {
		// Failures surface as an exception thrown by perform, whose cause is an
		// AjaxExceptionWrapper; the helper returns the wrapped exception.
		Throwable wrapper = assertThrows(Exception.class, () -> mvc.perform(request)).getCause();
		assertEquals(AjaxExceptionWrapper.class, wrapper.getClass());
		return wrapper.getCause();
	}

	@Test
	void jsonCallAnswersTheGreetingAndJsonpWrapsIt() throws Exception {
		JsonObject answer = json(call("/example/greeting.hello.json").param("name", "Ann"));
		assertEquals("你好, Ann", answer.getAsJsonObject("responseData").get("greeting").getAsString());
		// With no one logged in, the user is UNKNOWNUSER.
		assertEquals("UNKNOWNUSER", answer.getAsJsonObject("responseData").get("username").getAsString());

		String jsonp = mvc.perform(call("/example/greeting.hello.json").param("name", "Ann").param("jsoncallback", "cb"))
				.andReturn().getResponse().getContentAsString();
		// jsoncallback=cb wraps the JSON as cb(...); stripping "cb(" and the last character leaves
		// the same answer.
		assertEquals("cb(", jsonp.substring(0, 3));
		JsonObject wrapped = JsonParser.parseString(jsonp.substring(3, jsonp.length() - 1)).getAsJsonObject();
		assertEquals(answer.get("responseData").getAsJsonObject().get("greeting"),
				wrapped.getAsJsonObject("responseData").get("greeting"));
	}

	@Test
	void interceptorsAndTheServiceRefuseCalls() throws Exception {
		// An empty name fails in GreetingValidator with code 100002.
		BusinessException invalid = (BusinessException) failure(call("/example/greeting.hello.json").param("name", ""));
		assertEquals("100002", invalid.getErrCode());

		// A USERID parameter, here u9, on an anonymous call is refused with a SystemException
		// carrying that message.
		SystemException foreign = (SystemException) failure(
				call("/example/greeting.hello.json").param("name", "Ann").param("USERID", "u9"));
		assertEquals("用户无权访问数据", foreign.getErrMsg());

		// An anonymous profile call gets 403 through HttpStatusException.
		mvc.perform(call("/example/greeting.profile.json")).andExpect(status().isForbidden());
	}

	@Test
	void serviceSuffixNamesTheServiceClass() throws Exception {
		CspServiceController controller = wac.getBean(CspServiceController.class);
		// The controller bean is shared by the whole context, so the suffix is reset in finally.
		// With "Validator", "greeting" resolves to GreetingValidator, whose helloValidate method
		// is then the target.
		controller.setServiceSuffix("Validator");
		try {
			BusinessException invalid = (BusinessException) failure(
					call("/example/greeting.helloValidate.json").param("name", ""));
			assertEquals("100002", invalid.getErrCode());
		} finally {
			controller.setServiceSuffix(CspServiceController.DEFAULT_SERVICE_SUFFIX);
		}
	}

	@Test
	void doCallRendersItsViewOrRedirects() throws Exception {
		// For .do, the dot in "greeting.hello" becomes an underscore in the JSP path, and the
		// response data is exposed as the model attribute "command".
		Map command = (Map) mvc.perform(call("/example/greeting.hello.do").param("name", "Ann"))
				.andExpect(forwardedUrl("/WEB-INF/views/example/greeting_hello.jsp")).andReturn().getModelAndView()
				.getModel().get("command");
		assertEquals("你好, Ann", command.get("greeting"));

		User admin = new User("admin", "x", Collections.emptyList());
		// A Spring Security context stored in the session under SPRING_SECURITY_CONTEXT makes the
		// call logged in, so bye redirects to /logout.
		mvc.perform(call("/example/greeting.bye.do").sessionAttr("SPRING_SECURITY_CONTEXT",
				new SecurityContextImpl(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()))))
				.andExpect(redirectedUrl("/logout"));
	}
}
