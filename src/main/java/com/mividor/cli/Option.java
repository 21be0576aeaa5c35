package com.mividor.cli;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Command line option annotation
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Option {
	/**
	 * @return name of the option
	 */
	String name();

	/**
	 * @return default value of the option
	 */
	String defaultValue() default "";

	/**
	 * @return if the option is required
	 */
	boolean required() default false;

	/**
	 * @return description of the option
	 */
	String desc();
}
