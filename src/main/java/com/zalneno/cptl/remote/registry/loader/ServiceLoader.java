/*
 * Discovers services in a Spring context and returns their descriptions keyed by service id.
 */
package com.zalneno.cptl.remote.registry.loader;

import com.zalneno.cptl.remote.registry.ServiceDescription;

import java.util.Map;

import org.springframework.context.ApplicationContext;

public interface ServiceLoader {
	public Map<String, ServiceDescription> loadServices(ApplicationContext context);
}
