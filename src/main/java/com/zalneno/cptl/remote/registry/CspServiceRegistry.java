/*
 * Static table of callable services, filled when the Spring context publishes ContextStartedEvent.
 * The annotation loader runs first, then the tran XML loader, and each returns a map keyed by
 * service id. Because putAll is used, a later loader replaces an earlier entry with the same id.
 * The lookups are static and return null until the event has fired.
 */
package com.zalneno.cptl.remote.registry;

import com.zalneno.cptl.remote.registry.loader.AnnotationServiceLoader;
import com.zalneno.cptl.remote.registry.loader.ServiceLoader;
import com.zalneno.cptl.remote.registry.loader.TranXmlServiceLoader;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextStartedEvent;
import org.springframework.stereotype.Component;

@Component
public class CspServiceRegistry implements ApplicationListener<ContextStartedEvent> {
	private static final Logger log = LoggerFactory.getLogger(CspServiceRegistry.class);
	
	private static Map<String, ServiceDescription> services = new HashMap<String, ServiceDescription>();
	
	private ServiceLoader loaders[] = new ServiceLoader[] {
		new AnnotationServiceLoader(),
		new TranXmlServiceLoader()
	};
	
	public static ServiceDescription findService(String id) {
		return services.get(id);
	}
	
	/**
	 * Linear scan matching the bean's runtime class name and the method name; returns the first
	 * match in HashMap order, or null.
	 */
	public static ServiceDescription findService(String className, String methodName) {
		for (ServiceDescription sd : services.values()) {
			if (sd.getBean().getClass().getName().equals(className) &&
					sd.getMethod().getName().equals(methodName))
				return sd;
		}
		return null;
	}

	@Override
	public void onApplicationEvent(ContextStartedEvent event) {
		for (ServiceLoader loader : loaders)
			services.putAll(loader.loadServices(event.getApplicationContext()));
	}
	
}
