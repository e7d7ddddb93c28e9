/*
 * Holds a service id together with its bean and reflected Method, all set once through the
 * constructor.
 */
package com.zalneno.cptl.remote.registry;

import java.lang.reflect.Method;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ServiceDescription {
	private String id;
	private Object bean;
	private Method method;
}
