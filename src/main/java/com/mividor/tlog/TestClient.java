/*
 * Command-line tool that reads all of stdin and sends it as a single log message. The severity is
 * given by name, and the multicast address, port and trace id come from parsed options. Help, a
 * failed parse, a bad level name, or any caught exception exits with status 1; success exits with
 * 0.
 */
package com.mividor.tlog;

import com.mividor.cli.CliParseException;
import com.mividor.cli.Parser;

import java.io.IOException;
import java.net.UnknownHostException;

public class TestClient {
	public static void main(String[] args) {

		try {
			Parser<TestClientOptions> p = new Parser<TestClientOptions>();
			TestClientOptions opt = p.parse(args, TestClientOptions.class);
			if (opt == null || opt.getHelp()) {
				p.usage(TestClientOptions.class);
				System.exit(1);
			}
			int sendlevel = 0;
			String[] strlevels = { "crit", "warn", "info", "debug" };
			boolean found = false;
			// The position of the name in strlevels is the LOG_ constant, so "warn" maps to 1.
			for (int i = 0; i < strlevels.length; i++)
				if (opt.getSendLevel().equals(strlevels[i])) {
					sendlevel = i;
					found = true;
					break;
				}
			if (!found) {
				System.out
						.println("bad send level, should be one of crit,warn,info,debug");
				System.exit(1);
			}

			// The send level is fixed at LOG_WARNING; the chosen level only picks which log method
			// is called, so info and debug go out only when a trace id is set.
			TLog logger = new TLog("tlog-test-client", 9999, opt.getMaddr(),
					opt.getPort(), TLog.LOG_WARNING);
			// The option's int trace id is widened to long; the default of 0 sets no trace.
			logger.setTraceId(opt.getTraceId());
			int i = 0;
			StringBuilder sb = new StringBuilder();
			// Reads bytes until end of input and casts each one to a char, so multibyte text is
			// not decoded.
			while ((i = System.in.read()) != -1) {
				sb.append((char) i);
			}
			switch (sendlevel) {
				case TLog.LOG_CRIT:
					logger.logCrit(sb.toString());
					break;
				case TLog.LOG_WARNING:
					logger.logWarning(sb.toString());
					break;
				case TLog.LOG_INFO:
					logger.logInfo(sb.toString());
					break;
				case TLog.LOG_DEBUG:
					logger.logDebug(sb.toString());
					break;
			}
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
			System.exit(1);
		}
		catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			System.exit(1);
		}
		catch (SecurityException e) {
			e.printStackTrace();
			System.exit(1);
		}
		catch (CliParseException e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
