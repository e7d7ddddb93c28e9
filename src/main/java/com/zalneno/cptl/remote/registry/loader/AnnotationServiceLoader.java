/*
 * Builds service descriptions from Spring beans annotated with Service. Each public method marked
 * ServiceTarget that takes exactly one parameter of type ServiceContext or a subtype becomes a
 * service whose id is the annotation's value. The first registration of an id wins, and later
 * duplicates are only logged with both class and method names.
 */
package com.zalneno.cptl.remote.registry.loader;

import com.zalneno.cptl.remote.annotation.ServiceTarget;
import com.zalneno.cptl.remote.registry.ServiceDescription;
import com.zalneno.frame.message.ServiceContext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

public class AnnotationServiceLoader implements ServiceLoader {
	private static final Logger log = LoggerFactory.getLogger(AnnotationServiceLoader.class);

	@Override
	public Map<String, ServiceDescription> loadServices(ApplicationContext context) {
		Map<String, ServiceDescription> services = new HashMap<String, ServiceDescription>();
		
		Map<String, Object> beans = context.getBeansWithAnnotation(Service.class);
		for (Object bean : beans.values()) {
			// getMethods returns public methods including inherited ones, so a ServiceTarget
			// method declared in a superclass is registered too.
			for (Method method : bean.getClass().getMethods()) {
				if (method.isAnnotationPresent(ServiceTarget.class)) {
					Class[] prmTypes = method.getParameterTypes();
					if (prmTypes.length == 1 && ServiceContext.class.isAssignableFrom(prmTypes[0])) {
						ServiceDescription sd = new ServiceDescription(method.getAnnotation(ServiceTarget.class).value(), bean, method);
						if (services.get(sd.getId()) == null) {
							services.put(sd.getId(), sd);
						} else {
							ServiceDescription osd = services.get(sd.getId());
							log.warn("已存在服务 [" + sd.getId() + ":" + osd.getBean().getClass().getName() + "." + osd.getMethod().getName() + "], 试图重复注册服务 [" +
									sd.getId() + ":" + sd.getBean().getClass().getName() + "." + sd.getMethod().getName() + "].");
						}
					}
				}
			}
		}
		
		return services;
	}

}
