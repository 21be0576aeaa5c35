/*
 * Listens for LWES events on a multicast address and port, and prints monitoring messages and stat
 * counters to standard output. main parses ListenerOptions, registers one Handler on a
 * DatagramEventListener limited to one thread, initializes it, and then blocks on the listener's
 * monitor for the requested duration before exiting. Handler.handleEvent routes the four YP::Mon
 * level events through acceptMonEvent to handleMsg and StatMsg events through acceptStatEvent to
 * handleStat, and ignores every other event name. The filters are fixed at construction; a null
 * filter or a zero trace id turns that filter off.
 */
package com.mividor.tlog;

import com.mividor.cli.CliParseException;
import com.mividor.cli.Parser;

import java.math.BigInteger;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.lwes.Event;
import org.lwes.EventSystemException;
import org.lwes.NoSuchAttributeException;
import org.lwes.listener.DatagramEventListener;
import org.lwes.listener.EventHandler;
import org.lwes.util.IPAddress;

public class Listener {

	private static class Handler implements EventHandler {
		private BigInteger traceId;
		private InetAddress senderip;
		private boolean verbose;
		private String aid;
		private String avid;

		public void destroy() {
		}

		Handler(BigInteger traceId, InetAddress senderip,
				String appId, String appVersion, boolean verbose) {
			this.traceId = traceId;
			this.senderip = senderip;
			this.verbose = verbose;
			this.aid = appId;
			this.avid = appVersion;
		}

		/**
		 * A missing or null traceid reads as zero, the same value that means the filter is off, so
		 * such events pass only when no trace filter is set.
		 */
		private BigInteger getTraceId(Event ev) {
			try {
				BigInteger big = ev.getUInt64("traceid");
				return big == null ? BigInteger.ZERO : big;
			} catch (NoSuchAttributeException e) {
				return BigInteger.ZERO;
			}
		}

		private String getAppVersion(Event ev) {
			try {
				return ev.getString("avid");
			} catch (NoSuchAttributeException e) {
				return null;
			}
		}

		private String getAppId(Event ev) {
			try {
				return ev.getString("aid");
			} catch (NoSuchAttributeException e) {
				return null;
			}
		}

		private InetAddress getSenderIp(Event ev) {
			try {
				return ev.getInetAddress("SenderIP");
			} catch (NoSuchAttributeException e) {
				return null;
			}
		}

		/**
		 * Turns epoch milliseconds into month/day/year with a 12-hour hh clock in the JVM default
		 * time zone; a new formatter is built on each call.
		 */
		private String formatDate(long l) {
			Date date = new Date(l);
			SimpleDateFormat formatter = new SimpleDateFormat(
					"MM/dd/yyyy hh:mm:ss");
			return formatter.format(date);
		}

		public void handleMsg(Event ev) {
			try {
				// Any attribute missing here throws NoSuchAttributeException, caught below; the
				// event then prints only a stack trace.
				long receiptTime = ev.getInt64("ReceiptTime");
				InetAddress senderIP = ((IPAddress) ev.get("SenderIP"))
						.toInetAddress();
				int senderPort = ev.getUInt16("SenderPort");
				String date = formatDate(receiptTime);

				String aId = ev.getString("aid");
				String avId = getAppVersion(ev);
				BigInteger instanceId = ev.getUInt64("instanceid");
				String filename = ev.getString("file");
				short line = ev.getInt16("line");

				String eventName = ev.getEventName();

				// Maps the event name to a short level word; any other name prints as itself.
				String lvl = null;
				if (eventName.equals("YP::Mon::Critical")) {
					lvl = "crit";
				} else if (eventName.equals("YP::Mon::Warn")) {
					lvl = "warn";
				} else if (eventName.equals("YP::Mon::Info")) {
					lvl = "info";
				} else if (eventName.equals("YP::Mon::Debug")) {
					lvl = "debug";
				} else {
					lvl = eventName;
				}

				String msg = ev.getString("msg");
				// TLog sends the request URL as inreq, only for crit and warn; for other levels it
				// prints as "null".
				String inurl = lvl.equals("crit") || lvl.equals("warn") ? ev
						.getString("inreq") : null;

				if (verbose) {
					final String formatter = "%s : %s:%d : %s : %s:%s:%s : %s:%d : %s : %s : %s";
					System.out.println(String.format(formatter, date,
							senderIP.getHostAddress(), senderPort,
							getTraceId(ev).toString(), aId, avId,
							instanceId.toString(), filename, line, lvl, inurl,
							msg));
					// Only in verbose mode, a critical event that has a trace attribute prints
					// that trace on the following line.
					if (lvl.equals("crit") && ev.getString("trace") != null) {
						System.out.println(ev.getString("trace"));
					}
				} else {
					// Non-verbose output keeps only file:line, level, request URL and message.
					final String formatter = "%s:%d : %s : %s : %s";
					System.out.println(String.format(formatter, filename, line,
							lvl, inurl, msg));
				}
			} catch (NoSuchAttributeException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// attributes that are not printed as stat counters
		static Set<String> known = new HashSet<String>();

		static {
			known.add("eid");
			known.add("aid");
			known.add("avid");
			known.add("instanceid");
			known.add("version");
			known.add("ReceiptTime");
			known.add("SenderPort");
			known.add("SenderIP");
			known.add("enc");
		}

		public void handleStat(Event ev) {
			try {
				long receiptTime = ev.getInt64("ReceiptTime");
				InetAddress senderIP = ev.getInetAddress("SenderIP");
				int senderPort = ev.getUInt16("SenderPort");
				String date = formatDate(receiptTime);

				final String formatter = "%s : %s:%d : %s : %d";
				System.out
						.print(String.format(formatter, date,
								senderIP.getHostAddress(), senderPort,
								ev.getString("aid"), ev.getUInt64("instanceid")));
				// Each attribute outside known is read as an unsigned 32-bit counter and appended
				// as ", name:value"; a failure while reading one is caught below and cuts the list
				// short.
				Enumeration<String> names = ev.getEventAttributeNames();

				while (names.hasMoreElements()) {
					String name = names.nextElement();
					if (!known.contains(name)) {
						System.out.print(String.format(", %s:%d", name,
								ev.getUInt32(name)));
					}
				}
			} catch (NoSuchAttributeException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even after a caught exception, so each stat event still ends its own output
			// line.
			System.out.println("");
		}

		private boolean acceptEvent(Event ev) {
			String eventAid = getAppId(ev);
			String eventAvid = getAppVersion(ev);
			InetAddress eventSenderIp = getSenderIp(ev);

			// A filter applies only when it is set; once set, an event that lacks that attribute
			// is rejected, so with -aid given, an event with no aid never prints.
			if (senderip != null
					&& (eventSenderIp == null || !senderip.equals(eventSenderIp)))
				return false;
			if (aid != null && (eventAid == null || !aid.equals(eventAid)))
				return false;
			if (avid != null && (eventAvid == null || !avid.equals(eventAvid)))
				return false;
			return true;
		}

		private boolean acceptMonEvent(Event ev) {
			BigInteger eventTraceId = getTraceId(ev);
			if (!traceId.equals(BigInteger.ZERO)
					&& (eventTraceId == null || !traceId.equals(eventTraceId))) {
				return false;
			}
			return acceptEvent(ev);
		}

		private boolean acceptStatEvent(Event ev) {
			// Any nonzero trace filter rejects every stat event, leaving only matching monitor
			// messages.
			if (!traceId.equals(BigInteger.ZERO))
				return false;
			return acceptEvent(ev);
		}

		public void handleEvent(Event ev) {
			if (ev.getEventName().equals("YP::Mon::Critical")
					|| ev.getEventName().equals("YP::Mon::Warn")
					|| ev.getEventName().equals("YP::Mon::Info")
					|| ev.getEventName().equals("YP::Mon::Debug")) {
				if (acceptMonEvent(ev)) {
					handleMsg(ev);
				}
			} else if (ev.getEventName().equals("StatMsg")) {
				if (acceptStatEvent(ev)) {
					handleStat(ev);
				}
			}
		}
	}

	public static void main(String[] args) {
		try {
			Parser<ListenerOptions> p = new Parser<ListenerOptions>();
			ListenerOptions options = p.parse(args, ListenerOptions.class);

			// parse returns null when a required option is missing; both that case and -h print
			// usage and exit with status 1.
			if (options == null || options.isHelp()) {
				p.usage(ListenerOptions.class);
				System.exit(1);
			}

			DatagramEventListener listener = new DatagramEventListener();
			listener.setAddress(options.getAddr());
			listener.setPort(options.getPort());
			listener.setMaxThreads(1);
			listener.addHandler(new Handler(options.getTraceId(), options
					.getSenderip(), options.getAppId(), options
					.getAppVersion(), options.isVerbose()));
			listener.initialize();

			System.out
					.printf("waiting on %s:%d, filters are (aid: %s, avid: %s, traceid: 0x%x, senderip: %s) ...%n",
							options.getAddr(), options.getPort(),
							options.getAppId(), options.getAppVersion(),
							options.getTraceId(), options.getSenderip());

			// wait needs the listener's monitor; -d seconds becomes milliseconds, and the default
			// 0 makes Object.wait block until notified or interrupted, so the listener runs with
			// no time limit.
			synchronized (listener) {
				listener.wait(options.getSeconds() * 1000);
			}

		} catch (EventSystemException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (SecurityException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (CliParseException e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Exits with status 0 once the wait returns; each caught failure above prints its stack
		// trace and exits with 1.
		System.exit(0);
	}

}
