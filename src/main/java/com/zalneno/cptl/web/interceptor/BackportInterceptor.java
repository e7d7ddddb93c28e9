/*
 * Interceptor that, before the service call, hands the raw servlet request and response to the
 * service context through reflection, for contexts that declare setRequest and setResponse.
 */
package com.zalneno.cptl.web.interceptor;

import com.zalneno.cptl.service.context.CspServiceContext;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 允许未来向后兼容ServiceContext中request属性. 如果版本1的ServiceContext中包含request属性的话, 则运行
 * 
 * <pre>
 * ServiceContext sc = ...;
 * sc.setRequest(request);
 * </pre>
 * 
 */
public class BackportInterceptor extends AbstractWebServiceInterceptor {

	private static final Logger log = LoggerFactory.getLogger(BackportInterceptor.class);

	@Override
	public boolean before(HttpServletRequest request, HttpServletResponse response, CspServiceContext sc, Object bean,
			Method method) throws Exception {
		try {
			// Methods are looked up by exact parameter type. If setRequest is missing, setResponse
			// is not tried either, and only NoSuchMethodException is caught, so exceptions thrown
			// from the setters propagate.
			Method setRequest = sc.getClass().getMethod("setRequest", HttpServletRequest.class);
			setRequest.invoke(sc, request);
			Method setResponse = sc.getClass().getMethod("setResponse", HttpServletResponse.class);
			setResponse.invoke(sc, response);
		} catch (NoSuchMethodException e) {
			log.warn("ServiceContext is not compatible with older version that contains HttpServletRequest attribute, ignore it.");
		}
		return true;
	}

}
