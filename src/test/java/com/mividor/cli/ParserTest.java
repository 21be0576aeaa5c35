/*
 * Exercises Parser by binding command-line arguments onto the annotated Options class. It checks
 * defaults, type conversion, positional slots and the CliParseException messages for bad input. A
 * missing required option yields null rather than an exception.
 */
package com.mividor.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.net.InetAddress;

import org.junit.Test;

public class ParserTest {
	public static class Options {
		@Option(name = "c", defaultValue = "7", desc = "count")
		short count;
		@Option(name = "r", required = true, desc = "required")
		String req;
		@Option(name = "f", desc = "flag")
		boolean flag;
		@Option(name = "a", defaultValue = "127.0.0.1", desc = "address")
		InetAddress addr;
		/**
		 * The default is 2^64-1, beyond the range of long, so it only fits a BigInteger.
		 */
		@Option(name = "b", defaultValue = "18446744073709551615", desc = "big")
		BigInteger big;
		@Option(name = "x", desc = "double")
		double x;
		@Option(name = "o", desc = "no conversion")
		Object obj;
		@PositionalOption(position = 0, desc = "first")
		long first;
		@PositionalOption(position = 1, desc = "second")
		String second;
	}

	private static Options parse(String... args) {
		return new Parser<Options>().parse(args, Options.class);
	}

	/**
	 * fail() throws an AssertionError, which this catch does not take, so input that parses is
	 * reported along with its arguments.
	 */
	private static void assertFails(String message, String... args) {
		try {
			parse(args);
			fail("parsed " + String.join(" ", args));
		} catch (CliParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void parsesOptionsPositionalsAndReportsErrors() throws Exception {
		// Positionals may sit between options: 12 and two fill positions 0 and 1, and the surplus
		// extra is accepted without error.
		Options o = parse("12", "-r", "yes", "-x", "2.5", "two", "-f", "extra");
		assertEquals(7, o.count);
		assertEquals("yes", o.req);
		assertTrue(o.flag);
		assertEquals(InetAddress.getByName("127.0.0.1"), o.addr);
		assertEquals(new BigInteger("18446744073709551615"), o.big);
		assertEquals(2.5, o.x, 0);
		assertEquals(12L, o.first);
		assertEquals("two", o.second);

		o = parse("-r", "", "-c", "3");
		assertEquals(3, o.count);
		assertFalse(o.flag);
		// -3 is read as the value of -c even though it starts with a dash.
		assertEquals(-3, parse("-r", "1", "-c", "-3").count);

		assertNull(parse("-c", "1"));
		assertFails("unknown arg -z", "-r", "1", "-z");
		assertFails("need value for option -c", "-r", "1", "-c");
		assertFails("need value for option -r", "-r", "-f");
		// 40000 is above the short maximum of 32767.
		assertFails("bad value 40000 for option -c, expecting short", "-r", "1", "-c", "40000");
		assertFails("bad value one for option -first, expecting long", "-r", "1", "one");
		assertFails("", "-r", "1", "-b", "x"); // the String constructor throws
		assertFails("no conversion for type java.lang.Object", "-r", "1", "-o", "v");
	}
}
