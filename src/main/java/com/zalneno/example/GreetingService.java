/*
 * Example service whose methods take a service context, read the request data and client user from
 * it, and put their answer back with setResponseData. hello is also registered under the target id
 * greeting.hello, and the class-level annotation names GreetingValidator to check calls. Refusals
 * take two forms: profile throws HttpStatusException, while bye writes a code and message into the
 * context's result and returns normally.
 */
package com.zalneno.example;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.zalneno.cptl.exception.HttpStatusException;
import com.zalneno.cptl.remote.annotation.ServiceTarget;
import com.zalneno.cptl.service.context.ClientUser;
import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.cptl.service.context.CspServiceContextImpl;
import com.zalneno.frame.validate.ServiceValidate;

/**
 * 示例服务：网页以 /example/greeting.{方法}.json 或 .do 调用，远程调用按 tran.xml 中的交易名
 */
@Service
@ServiceValidate(validator = "com.zalneno.example.GreetingValidator")
public class GreetingService {

	@ServiceTarget("greeting.hello")
	public void hello(CspServiceContext sc) {
		// userInfo dereferences the user, so this path needs a client user to be set; anonymous
		// web calls reach it as the user UNKNOWNUSER.
		Map<String, Object> greeting = userInfo(sc.getClientUser());
		greeting.put("greeting", "你好, " + sc.getRequestData().getValue("name"));
		sc.setResponseData(greeting);
	}

	/**
	 * Unboxing b throws NullPointerException when b is null.
	 */
	public int add(int a, Integer b) {
		return a + b;
	}

	public void profile(CspServiceContext sc) {
		ClientUser user = sc.getClientUser();
		// Guests and missing users both get 403; the web test expects Forbidden for an anonymous
		// profile call.
		if (user == null || user.isGuestUser()) {
			throw new HttpStatusException(403);
		}
		sc.setResponseData(userInfo(user));
	}

	/**
	 * 退出登录只对网页会话有意义：网页调用跳转到注销地址，远程调用答以错误码
	 */
	public void bye(CspServiceContext sc) {
		// A null servlet request is how a remote call is told apart here; the cast assumes the
		// context is always a CspServiceContextImpl.
		if (((CspServiceContextImpl) sc).getRequest() == null) {
			sc.getResult().setCode("100001");
			sc.getResult().setMessage("远程调用无会话可退出");
			return;
		}
		// The "redirect:" view name is seen by the web test as a redirect to /logout.
		sc.setResponseData("redirect:/logout");
	}

	private static Map<String, Object> userInfo(ClientUser user) {
		// A LinkedHashMap keeps userid ahead of username in the rendered answer.
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("userid", user.getUserid());
		info.put("username", user.getUsername());
		return info;
	}
}
