package com.zalneno.cptl.web.interceptor;

import com.zalneno.cptl.service.context.CspServiceContext;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web服务拦截器，可以在调用业务方法前进行前置处理
 * 
 */
public interface WebServiceInterceptor {
	/**
	 * 前置处理用户认证信息 Implementation for processing previous
	 * Interceptor's work
	 * 
	 * @param request
	 * @param response
	 * @param sc
	 * @param bean
	 * @param method
	 * @return true/false
	 * @throws Exception
	 */
	public boolean before(HttpServletRequest request, HttpServletResponse response, CspServiceContext sc, Object bean,
			Method method) throws Exception;

	/**
	 * 后置处理 Implementation for the end of the Interceptor
	 * 
	 * @param request
	 * @param response
	 * @param sc
	 * @param bean
	 * @param method
	 * @return true/false
	 * @throws Exception
	 */
	public boolean after(HttpServletRequest request, HttpServletResponse response, CspServiceContext sc, Object bean,
			Method method) throws Exception;
}
