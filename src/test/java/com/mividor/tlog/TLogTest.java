/*
 * Tests the tlog Listener and TestClient end to end by running each in a child JVM and reading its
 * merged output. Each listening test starts a Listener on its own loopback port and waits for its
 * ready line. It then sends through TestClient or the in-process TLog, reads the listener output
 * until the process exits, and matches a regex against it.
 */
package com.mividor.tlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs Listener and TestClient as child processes over 127.0.0.1, as their main() ends in
 * System.exit; the library test logs from this JVM through src/test/resources/tlog.properties.
 */
public class TLogTest {
	private static final String LISTENER = "com.mividor.tlog.Listener";
	private static final String TEST_CLIENT = "com.mividor.tlog.TestClient";

	private static Process run(String stdin, String main, List<String> args)
			throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main));
		cmd.addAll(args);
		// Merging stderr into stdout lets the tests see exception traces, such as the
		// CliParseException for a missing value.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		in.write(stdin.getBytes("UTF-8"));
		in.close();
		return p;
	}

	private static List<String> loopback(int port, String... args) {
		List<String> all = new ArrayList<String>(Arrays.asList("-m",
				"127.0.0.1", "-p", String.valueOf(port)));
		all.addAll(Arrays.asList(args));
		return all;
	}

	/** Starts a Listener for a few seconds and returns its output once it is waiting. */
	private static BufferedReader listen(int port, String... args) throws IOException {
		List<String> all = loopback(port, "-d", "6");
		all.addAll(Arrays.asList(args));
		BufferedReader out = new BufferedReader(new InputStreamReader(run("",
				LISTENER, all).getInputStream()));
		String first = out.readLine();
		// The method returns only after this line, so senders start once the listener reports it
		// is waiting on that address and port.
		assertTrue(first, first.startsWith("waiting on /127.0.0.1:" + port));
		return out;
	}

	private static String rest(BufferedReader out) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Reads to end of stream, so this blocks until the child closes its output, normally when
		// it exits.
		for (String line; (line = out.readLine()) != null;) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	private static String output(Process p) throws IOException {
		return rest(new BufferedReader(new InputStreamReader(p.getInputStream())));
	}

	private static void send(int port, String text, String... args) throws Exception {
		Process p = run(text, TEST_CLIENT, loopback(port, args));
		// Arguments are evaluated left to right, so the output is drained before waitFor and
		// becomes the failure message on a nonzero exit.
		assertEquals(output(p), 0, p.waitFor());
	}

	@Test
	public void testClientLinesReachListener() throws Exception {
		BufferedReader listener = listen(6791);
		send(6791, "hello", "-s", "crit");
		// the client's send level is warn, so info goes out only with a trace id
		send(6791, "no trace", "-s", "info");
		send(6791, "traced", "-s", "info", "-t", "77");
		String out = rest(listener);
		// Without -v the listener prints only source position, level, request URL and message. The
		// untraced info line must be absent.
		assertTrue(out, out.matches("TestClient\\.java:\\d+ : crit : null : hello\n"
				+ "TestClient\\.java:\\d+ : info : null : traced\n"));
	}

	@Test
	public void listenerFiltersByTraceIdAppIdAndSender() throws Exception {
		BufferedReader listener = listen(6792, "-v", "-t", "77", "-aid",
				"tlog-test-client", "-sender", "127.0.0.1");
		send(6792, "other trace", "-s", "debug", "-t", "78");
		send(6792, "no trace", "-s", "crit");
		send(6792, "wanted", "-s", "debug", "-t", "77");
		String out = rest(listener);
		// With -v each line gains a timestamp, sender address and port, trace id and app id. Only
		// the trace 77 debug line passes the filters.
		assertTrue(out, out.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d : 127\\.0\\.0\\.1:\\d+ : 77"
				+ " : tlog-test-client:null:9999 : TestClient\\.java:\\d+ : debug : null : wanted\n"));
	}

	@Test
	public void badOptionsPrintUsageOrErrorInsteadOfRunning() throws Exception {
		Process p = run("", LISTENER, Arrays.asList("-h"));
		assertEquals(1, p.waitFor());
		assertTrue(output(p).contains("-m               multicast address           [default: 224.1.1.1]"));

		p = run("", LISTENER, Arrays.asList("-m"));
		String out = output(p);
		assertTrue(out, out.contains("CliParseException: need value for option -m"));
		assertFalse(out, out.contains("waiting on"));

		p = run("", TEST_CLIENT, Arrays.asList("-h"));
		assertEquals(1, p.waitFor());
		assertTrue(output(p).contains("-s               tlog send level             [default: debug]"));

		p = run("", TEST_CLIENT, loopback(6791, "-s", "loud"));
		assertEquals(1, p.waitFor());
		// The output must equal this one line exactly, so nothing else is printed before the exit.
		assertEquals("bad send level, should be one of crit,warn,info,debug\n", output(p));

		p = run("", TEST_CLIENT, Arrays.asList("-p", "abc"));
		out = output(p);
		assertTrue(out, out.contains("bad value abc for option -p, expecting integer"));
	}

	@Test
	public void libraryLogsAtItsSendLevelAndFlushesStats() throws Exception {
		BufferedReader listener = listen(61793, "-v");
		TLog log = TLog.get();
		log.setRequestUrl("/cart/checkout");
		log.logCrit("payment failed", new IllegalStateException("declined"));
		log.logInfo("dropped by the send level");
		log.setKey("hits", 5);
		log.incrementKey("hits");
		log.incrementKeyByVal("bytes", 10);
		log.setKey("gone", 1);
		log.removeKey("gone");
		log.flushStats();
		// flushStats sends the counters as one event and clears them, so hits reads back null.
		assertNull(log.getVal("hits"));
		log.flushStats(); // nothing left: no event
		log.setTraceId(5);
		log.setSegmentSize(4);
		// With segment size 4, the 10-character text goes out as abcd, efgh and ij. Each is its
		// own debug line with the p: prefix and trace id 5.
		log.logSegmentedDebug("p:", "abcdefghij");

		String out = rest(listener);
		String head = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d : 127\\.0\\.0\\.1:\\d+ : ";
		String debug = head + "5 : tlog-test:null:42 : TLogTest\\.java:\\d+ : debug : null : p:";
		// The crit line carries trace 0 and is followed by stack frames and a blank line. The
		// single stats line holds hits 6 (5 plus one) and bytes 10 in either order, with gone
		// absent.
		assertTrue(out, out.matches(head + "0 : tlog-test:null:42 : TLogTest\\.java:\\d+ : crit"
				+ " : /cart/checkout : payment failed: java.lang.IllegalStateException: declined\n"
				+ "java.lang.IllegalStateException: declined\n"
				+ "\tat com.mividor.tlog.TLogTest.libraryLogsAtItsSendLevelAndFlushesStats\\(TLogTest.java:\\d+\\)\n"
				+ "(\tat .*\n)*\n"
				+ head + "tlog-test : 42(, hits:6|, bytes:10){2}\n"
				+ debug + "abcd\n" + debug + "efgh\n" + debug + "ij\n"));
	}
}
