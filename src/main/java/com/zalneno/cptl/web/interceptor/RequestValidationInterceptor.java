/*
 * Runs a per-method validator before a service call. If the bean's class carries @ServiceValidate
 * with a validator class name, the interceptor loads that class and finds a method named after the
 * service method plus "Validate" that takes a ServiceContext. It fetches a bean of that class from
 * the Spring context and invokes the method with the service context. Any exception the validator
 * throws aborts the call.
 */
package com.zalneno.cptl.web.interceptor;

import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.frame.message.ServiceContext;
import com.zalneno.frame.validate.ServiceValidate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * 校验值对象拦截器
 * 
 * <pre>
 * Expmple:
 * &#064;ServiceValidate(validator = &quot;com.business.services.yxc.app.YxcCwproValidator&quot;)
 * public interface YxcCwproService{}
 * </pre>
 * 
 */
public class RequestValidationInterceptor extends AbstractWebServiceInterceptor implements
		ApplicationContextAware {
	private ApplicationContext applicationContext;

	@Override
	public boolean before(HttpServletRequest request, HttpServletResponse response, CspServiceContext sc, Object bean,
			Method method) throws Exception {
		// 获取class上的校验注解，调用校验类中对应的"方法名+Validate"方法
		if (bean.getClass().isAnnotationPresent(ServiceValidate.class)) {
			ServiceValidate typeValidate = bean.getClass().getAnnotation(ServiceValidate.class);
			String validatorstr = typeValidate.validator();
			if (StringUtils.isEmpty(validatorstr) == false) {
				// An unknown class name throws ClassNotFoundException out of before.
				Class validatorClass = this.getClass().getClassLoader().loadClass(validatorstr.trim());

				if (validatorClass != null) {
					// For example, service method save looks for saveValidate(ServiceContext);
					// when there is no such method the call proceeds unvalidated.
					Method validateMethod = ClassUtils.getMethodIfAvailable(validatorClass, method.getName() + "Validate",
							ServiceContext.class);
					if (validateMethod != null) {
						Object validatorBean = getService(validatorClass);
						if (validatorBean != null) {
							try {
								validateMethod.invoke(validatorBean, sc);
							}catch(InvocationTargetException e) {
								// Unwrapping the reflection wrapper lets the validator's own
								// exception, or Error, reach the caller unchanged.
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
	 * Searches this context first and the parent only when this context has no match. With several
	 * matches, whichever the map yields first is used, and no match at all throws.
	 */
	private Object getService(Class clazz) throws Exception {
		Assert.notNull(clazz);

		Map<String, Object> beans = applicationContext.getBeansOfType(clazz);

		if (beans.isEmpty()) {
			if (applicationContext.getParent() != null) {
				beans = applicationContext.getParent().getBeansOfType(clazz);
			}
			if (beans.isEmpty()) {
				throw new Exception("Cannot find Service " + clazz.getName() + " in ApplicationContext");
			}
		}
		return beans.values().iterator().next();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

}
