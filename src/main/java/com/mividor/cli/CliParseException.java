package com.mividor.cli;

/**
 * Reports an error during command line parsing
 *
 */
public class CliParseException extends RuntimeException {
	/**
	 * Unchecked, so conversion delegates can throw it without declaring it at each call.
	 */
	private static final long serialVersionUID = 8144900092081492032L;

	CliParseException(String msg) {
		super(msg);
	}

	CliParseException(Exception e) {
		super(e);
	}
}
