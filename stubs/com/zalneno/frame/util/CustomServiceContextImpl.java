/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.zalneno.frame.message.MessageObject;
import com.zalneno.frame.message.Result;
import com.zalneno.frame.message.ServiceContext;

import lombok.Getter;
import lombok.Setter;

public class CustomServiceContextImpl implements ServiceContext {
	@Getter
	private MessageObject requestData;
	@Getter
	private MessageObject responseData;
	@Getter
	private final Result result = new Result();
	@Getter
	@Setter
	private HttpServletRequest request;
	@Getter
	@Setter
	private HttpServletResponse response;

	@Override
	public <T> T getRequestData(Class<T> clazz) {
		return requestData == null ? null : requestData.getObject(clazz);
	}

	@Override
	public void setRequestData(Object data) {
		this.requestData = data == null ? null : new MessageObject(data);
	}

	@Override
	public <T> T getResponseData(Class<T> clazz) {
		return responseData == null ? null : responseData.getObject(clazz);
	}

	@Override
	public void setResponseData(Object data) {
		this.responseData = data == null ? null : new MessageObject(data);
	}
}
