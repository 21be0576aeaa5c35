/*
 * An unchecked exception with an optional message, so code that throws it needs no throws clause.
 */
package com.mividor.tlog;

class PropertyNotFoundException extends RuntimeException {

	PropertyNotFoundException() {
		super();
	}

	PropertyNotFoundException(String s) {
		super(s);
	}

}
