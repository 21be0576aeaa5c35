package com.mividor.cli;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Command line argument annotation
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PositionalOption {
	/**
	 * @return position of the argument starting with 0
	 */
	int position();

	/**
	 * @return description of the argument
	 */
	String desc();
}
