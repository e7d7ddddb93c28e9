/*
 * Starts a context holding only GreetingService and CspServiceRegistry, then looks services up
 * through the registry's static findService. The test checks lookup by target id, by plain method
 * name and by class name plus method, and checks that an unknown id gives null.
 */
package com.zalneno.cptl.remote.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.zalneno.example.GreetingService;

class CspServiceRegistryTest {

	@Test
	void startedContextRegistersAnnotatedAndTranServices() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(GreetingService.class,
				CspServiceRegistry.class)) {
			// start() is called explicitly before any lookup is made.
			context.start();
			GreetingService service = context.getBean(GreetingService.class);

			ServiceDescription byTarget = CspServiceRegistry.findService("greeting.hello");
			assertEquals(service, byTarget.getBean());
			assertEquals("hello", byTarget.getMethod().getName());
			assertEquals("add", CspServiceRegistry.findService("add").getMethod().getName());
			// The two-argument form takes the fully qualified class name and the method name; the
			// description it returns has id "profile".
			assertEquals("profile", CspServiceRegistry.findService(GreetingService.class.getName(), "profile").getId());
			assertNull(CspServiceRegistry.findService("unknown"));
		}
	}
}
