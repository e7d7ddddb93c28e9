/*
 * Runs an optional per-method validator before a service call. When the bean's class carries
 * ServiceValidate with a non-empty validator class name, it looks for a method named after the
 * service method plus Validate that takes a ServiceContext. It then finds a bean of the validator
 * class in the Spring context or its parent and invokes that method with the service context. A
 * validator exception propagates; otherwise true is returned. setApplicationContext must have run
 * first.
 */
package com.zalneno.cptl.remote.interceptor;

import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.frame.message.ServiceContext;
import com.zalneno.frame.message.ServiceMessage;
import com.zalneno.frame.validate.ServiceValidate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class RequestValidationInterceptor extends AbstractRemoteServiceInterceptor implements ApplicationContextAware {
	private ApplicationContext applicationContext;

	@Override
	public boolean before(ServiceMessage requestMessage, CspServiceContext sc, Object bean, Method method) throws Exception {
		// 如果服务Class中，带有ServiceValidate注解，则试图执行对应方法的验证方法（参见ServiceValidate注解的描述）
		if (bean.getClass().isAnnotationPresent(ServiceValidate.class)) {
			ServiceValidate typeValidate = bean.getClass().getAnnotation(ServiceValidate.class);
			String validatorstr = typeValidate.validator();
			if (StringUtils.isNotEmpty(validatorstr)) {
				// loadClass throws ClassNotFoundException for an unknown name rather than
				// returning null, so a misnamed validator aborts the request.
				Class validatorClass = this.getClass().getClassLoader().loadClass(validatorstr.trim());
				if (validatorClass != null) {
					// Example: for a service method queryOrder the validator needs a public
					// queryOrderValidate(ServiceContext); if there is no such method, validation
					// is skipped.
					Method validateMethod = ClassUtils.getMethodIfAvailable(validatorClass, method.getName() + "Validate", ServiceContext.class);
					if (validateMethod != null) {
						Object validatorBean = getService(validatorClass);
						if (validatorBean != null) {
							try {
								validateMethod.invoke(validatorBean, sc);
							} catch (InvocationTargetException e) {
								// Unwraps the reflective wrapper so the caller sees the
								// validator's own exception; an Error is rethrown separately
								// because it cannot be cast to Exception.
								if (e.getCause() instanceof Error) throw (Error) e.getCause();
								throw (Exception) e.getCause();
							}
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Searches the parent context only when this context has no bean of the type, and throws when
	 * neither has one. With several beans, the first in the map's iteration order is used.
	 */
	private Object getService(Class clazz) throws Exception {
		Assert.notNull(clazz);
		Map<String, Object> beans = applicationContext.getBeansOfType(clazz);
		if (beans.isEmpty()) {
			if (applicationContext.getParent() != null) {
				beans = applicationContext.getParent().getBeansOfType(clazz);
			}
			if (beans.isEmpty())
				throw new Exception("Cannot find Service " + clazz.getName() + " in ApplicationContext");
		}
		return beans.values().iterator().next();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

}
