/*
 * Declares a method annotation with one required string value, kept at runtime so reflection can
 * read it.
 */
package com.zalneno.cptl.remote.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceTarget {
	public String value();
}
