/*
 * Default base for remote service interceptors. before lets the call proceed by returning true,
 * and after returns false, so a subclass overrides only the hook it needs.
 */
package com.zalneno.cptl.remote.interceptor;

import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.frame.message.ServiceMessage;

import java.lang.reflect.Method;

public abstract class AbstractRemoteServiceInterceptor implements RemoteServiceInterceptor {

	@Override
	public boolean before(ServiceMessage requestMessage, CspServiceContext sc, Object bean, Method method) throws Exception {
		return true;
	}

	@Override
	public boolean after(ServiceMessage responseMessage, CspServiceContext sc, Object bean, Method method) throws Exception {
		return false;
	}

}
