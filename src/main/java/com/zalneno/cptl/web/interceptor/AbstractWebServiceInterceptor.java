/*
 * Base class giving default bodies for both WebServiceInterceptor hooks, so a subclass overrides
 * only the hook it needs.
 */
package com.zalneno.cptl.web.interceptor;

import com.zalneno.cptl.service.context.CspServiceContext;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 可以继承本抽象类来扩展业务处理逻辑的先后处理
 * 
 */
public abstract class AbstractWebServiceInterceptor implements WebServiceInterceptor {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalneno.cptl.web.interceptor.WebServiceInterceptor#before(javax
	 * .servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse,
	 * com.zalneno.cptl.service.context.CspServiceContext, java.lang.Object,
	 * java.lang.reflect.Method)
	 */
	@Override
	public boolean before(HttpServletRequest request, HttpServletResponse response, CspServiceContext sc,
			Object bean, Method method) throws Exception {
		// By default before returns true, and each subclass shown here also returns true from its
		// override unless it throws.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalneno.cptl.web.interceptor.WebServiceInterceptor#after(javax
	 * .servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse,
	 * com.zalneno.cptl.service.context.CspServiceContext, java.lang.Object,
	 * java.lang.reflect.Method)
	 */
	@Override
	public boolean after(HttpServletRequest request, HttpServletResponse response, CspServiceContext sc, Object bean,
			Method method) throws Exception {
		// The default after returns false rather than true, so a subclass whose caller depends on
		// the result of after must override it.
		return false;
	}

}
