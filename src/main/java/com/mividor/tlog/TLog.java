/*
 * Builds a logger that sends log lines and counter snapshots as LWES events over multicast. A TLog
 * is made either from /tlog.properties, once per thread through get(), or directly with the
 * constructor; all instances send through one static emitter built by create(). Public log methods
 * check the level, format the text, then pass through private logMsg overloads that find the
 * caller's frame and stack trace. The innermost logMsg fills the event. Per-instance counters
 * collect in a StatMsg map until flushStats emits them as one event and clears them.
 */
package com.mividor.tlog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.lwes.Event;
import org.lwes.EventSystemException;
import org.lwes.emitter.MulticastEventEmitter;

public class TLog {
	/**
	 * Indexed by the LOG_ constants, so eventNames[lvl] is the event type for level lvl; lower
	 * numbers are more severe.
	 */
	private final String[] eventNames = { "YP::Mon::Critical", "YP::Mon::Warn",
			"YP::Mon::Info", "YP::Mon::Debug" };
	public static final int LOG_CRIT = 0;
	public static final int LOG_WARNING = 1;
	public static final int LOG_INFO = 2;
	public static final int LOG_DEBUG = 3;
	/**
	 * As a send level this passes every level, since 0 through 3 are all less than or equal to 4.
	 */
	public static final int LOG_ALL = 4;

	private static MulticastEventEmitter emitter = null;

	public static synchronized MulticastEventEmitter create(InetAddress multicastAddress,
			int multicastPort) throws IOException {

		// When an emitter already exists it is reused and the address and port arguments are
		// ignored; the first one is stored here so concurrent first calls share it.
		MulticastEventEmitter mee = emitter;
		if (emitter == null) {
			mee = new MulticastEventEmitter();

			// Sets heartbeat emission on the emitter before initialize(), along with the address
			// and port.
			mee.setEmitHeartbeat(true);
			mee.setMulticastAddress(multicastAddress);
			mee.setMulticastPort(multicastPort);
			mee.initialize();
			emitter = mee;
		}
		return mee;
	}

	/**
	 * Every construction reassigns the shared static emitter from create(), which makes it only
	 * once, so all TLog instances emit through the same one.
	 */
	public TLog(String progId, long instanceId, String mcastAddr, int port,
			int sendLvl) throws IOException {
		// init the LWES emitter
		emitter = create(InetAddress.getByName(mcastAddr), port);
		// stats exist at a tlog object level, but the lifetime is tied to a
		// specific program run, not to a transaction or an individual request
		this.progId = progId;
		this.instanceId = instanceId;
		this.sendLvl = sendLvl;
		stats = new StatMsg();
		stats.setProgId(progId);
		stats.setInstanceId(instanceId);
	}

	/*
	 * one logger per thread
	 */
	private static ThreadLocal<TLog> tlsLogger = new ThreadLocal<TLog>() {
		// Returning null leaves each thread without a logger until get() builds and stores one.
		protected synchronized TLog initialValue() {
			return null;
		}
	};

	/**
	 * The first call on a thread loads the properties, requires all five tlog.* keys, and stores a
	 * new TLog for that thread; later calls on the thread return it. Each thread thus has its own
	 * stats and context fields but shares the emitter. A non-numeric instanceId, port or level
	 * throws NumberFormatException from the parse calls.
	 */
	public static TLog get() throws IOException {
		TLog logger = tlsLogger.get();
		if (logger == null) {
			InputStream is = TLog.class
					.getResourceAsStream("/tlog.properties");
			if (is == null) {
				throw new FileNotFoundException("tlog.properties");
			}

			Properties props = new Properties();
			try {
				props.load(is);
			} finally {
				is.close();
			}
			for (String key : new String[] { "progId", "instanceId",
					"multicastAddress", "multicastPort", "sendLevel", }) {
				String property = String.format("tlog.%s", key);
				if (null == props.getProperty(property)) {
					throw new PropertyNotFoundException(property);
				}
			}
			String progId = props.getProperty("tlog.progId");
			long instanceId = Long.parseLong(props
					.getProperty("tlog.instanceId"));
			String multicastAddress = props
					.getProperty("tlog.multicastAddress");
			int multicastPort = Integer.parseInt(props
					.getProperty("tlog.multicastPort"));
			int sendLevel = Integer.parseInt(props
					.getProperty("tlog.sendLevel"));

			logger = new TLog(progId, instanceId, multicastAddress,
					multicastPort, sendLevel);
			tlsLogger.set(logger);
		}
		return logger;
	}

	/* private version uses unix-like severities */
	private void logMsg(FileAndLine callFrom, FileAndLine thrownFrom, int lvl,
			String msg, String stackTrace) {
		try {
			// Only LOG_CRIT events carry the stack trace, and only LOG_CRIT and LOG_WARNING carry
			// the request context.
			Event e = emitter.createEvent(eventNames[lvl], false);
			e.setInt16("enc", (short) 1);
			e.setString("version", "1.0");
			e.setString("eid", UUID.randomUUID().toString());
			e.setString("aid", progId);
			if (progVersion != null) {
				e.setString("avid", progVersion);
			}
			if (transactionId != null) {
				e.setString("rid", transactionId);
			}
			e.setString("msg", msg);
				
			if (callFrom.file != null) {
				e.setString("file", callFrom.file);
				e.setInt16("line", callFrom.line);
			}
			if (thrownFrom.file != null) {
				e.setString("efile", thrownFrom.file);
				e.setInt16("eline", thrownFrom.line);
			}
			e.setUInt64("instanceid", instanceId);
			// A trace id of zero means no trace id, so the attribute is left out.
			if (traceId != 0) {
				e.setUInt64("traceid", traceId);
			}
			// the trace is by far the largest attribute an event can carry,
			// so non-crit logs get no trace, at all
			if (lvl == LOG_CRIT && stackTrace != null) {
				e.setString("trace", stackTrace);
			}
			if (lvl <= LOG_WARNING) {
				// add request context (request urls, in/out requests, etc)
				if (requestUrl != null) {
					e.setString("inreq", requestUrl);
				}
				if (outReq != null) {
					e.setString("outreq", getOutReq());
				}
			}
			// Send failures are printed to stderr and not rethrown, so a logging call never fails
			// its caller.
			emitter.emit(e);
		}
		catch (EventSystemException e) {
			System.err.println(e.toString());
		}
		catch (IOException e) {
			System.err.println(e.toString());
		}
	}

	private void logMsg(int lvl, String msg) {
		logMsg(lvl, msg, null);
	}

	/**
	 * Frame depth counts from the Throwable made here; when e is null the call came through the
	 * two-argument overload, one frame deeper, hence callDepth + 1. With the default depth of 2
	 * the frame chosen is the code that called the public log method.
	 */
	private void logMsg(int lvl, String msg, Exception e) {
		if (isLevelEnabled(lvl)) {
			FileAndLine callFrom = FileAndLine.createFromException(
					new Throwable(), e == null ? callDepth + 1 : callDepth);
			String stackTrace = null;
			if (e != null) {
				Writer w = new StringWriter();
				e.printStackTrace(new PrintWriter(w));
				stackTrace = w.toString();
			}
			FileAndLine thrownFrom = FileAndLine.createFromException(e, 0);
			logMsg(callFrom, thrownFrom, lvl, msg, stackTrace);
		}
	}

	/**
	 * The event text is the exception's message, or the empty string when e is null.
	 */
	private void logMsg(int lvl, Exception e) {
		if (isLevelEnabled(lvl)) {
			FileAndLine callFrom = FileAndLine.createFromException(
					new Throwable(), callDepth);

			String stackTrace = null;
			String msg = "";
			if (e != null) {
				Writer w = new StringWriter();
				e.printStackTrace(new PrintWriter(w));
				stackTrace = w.toString();
				msg = e.getMessage();
			}
			FileAndLine thrownFrom = FileAndLine.createFromException(e, 0);
			logMsg(callFrom, thrownFrom, lvl, msg, stackTrace);
		}
	}

	public void logDebug(String msg) {
		try {
			logMsg(LOG_DEBUG, msg);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void logDebug(Exception e) {
		try {
			logMsg(LOG_DEBUG, e);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The level check comes before String.format, so disabled levels pay no formatting cost.
	 */
	public void logDebug(String format, Object... args) {
		try {
			if (isLevelEnabled(LOG_DEBUG)) {
				logMsg(LOG_DEBUG, String.format(format, args));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits long text into events of at most segmentSize characters, each with the prefix. With
	 * 100,000 characters and a size of 40000, three events go out, holding 40000, 40000 and 20000
	 * characters. Null or empty text sends the prefix alone.
	 */
	public void logSegmentedDebug(String prefix, Object arg) {
		try {
			if (isLevelEnabled(LOG_DEBUG)) {
				String argsStr = (arg == null ? "" : arg.toString());
				if (argsStr.length() > 0) {
					StringReader reader = new StringReader(argsStr);
					int noOfCharsRead;
					char[] part = new char[segmentSize];
					while ((noOfCharsRead = reader.read(part, 0, segmentSize)) != -1) {
						// The buffer keeps characters from the previous read, so only the first
						// noOfCharsRead characters are used.
						String partAsString = new String(part);
						logMsg(LOG_DEBUG, prefix + partAsString.substring(0,noOfCharsRead));
					}
				} else {
					logMsg(LOG_DEBUG, prefix);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void logDebug(String prefix, Exception e) {
		try {
			if (isLevelEnabled(LOG_DEBUG)) {
				// The text is the prefix plus the exception's toString, and the exception also
				// supplies the thrown-from location and stack trace.
				logMsg(LOG_DEBUG, String.format("%s: %s", prefix, e), e);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logInfo(String msg) {
		try {
			logMsg(LOG_INFO, msg);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void logInfo(Exception e) {
		try {
			logMsg(LOG_INFO, e);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logInfo(String format, Object... args) {
		try {
			if (isLevelEnabled(LOG_INFO)) {
				logMsg(LOG_INFO, String.format(format, args));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logInfo(String prefix, Exception e) {
		try {
			if (isLevelEnabled(LOG_INFO)) {
				logMsg(LOG_INFO, String.format("%s: %s", prefix, e), e);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logWarning(String msg) {
		try {
			logMsg(LOG_WARNING, msg);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logWarning(Exception e) {
		try {
			logMsg(LOG_WARNING, e);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logWarning(String format, Object... args) {
		try {
			if (isLevelEnabled(LOG_WARNING)) {
				logMsg(LOG_WARNING, String.format(format, args));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logWarning(String prefix, Exception e) {
		try {
			if (isLevelEnabled(LOG_WARNING)) {
				logMsg(LOG_WARNING, String.format("%s: %s", prefix, e), e);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logCrit(String msg) {
		try {
			logMsg(LOG_CRIT, msg);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logCrit(Exception e) {
		try {
			logMsg(LOG_CRIT, e);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logCrit(String format, Object... args) {
		try {
			if (isLevelEnabled(LOG_CRIT)) {
				logMsg(LOG_CRIT, String.format(format, args));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void logCrit(String msg, Exception e) {
		try {
			if (isLevelEnabled(LOG_CRIT)) {
				logMsg(LOG_CRIT, String.format("%s: %s", msg, e), e);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setTraceId(long traceId) {
		this.traceId = traceId;
	}

	public long getTraceId() {
		return traceId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setRequestUrl(String url) {
		this.requestUrl = url;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setOutReq(Object req) {
		this.outReq = req;
	}

	public String getOutReq() {
		return outReq == null ? null : outReq.toString();
	}

	public void setSendLevel(int sendLvl) {
		// not supported: the send level is fixed at construction
	}

	public int getSendLevel() {
		return sendLvl;
	}

	public void setProgVersion(String ver) {
		this.progVersion = ver;
		stats.setProgVersion(ver);
	}

	public String getProgVersion() {
		return progVersion;
	}

	/**
	 * With a send level of LOG_WARNING, info and debug are dropped, but any nonzero trace id lets
	 * all levels through for that instance.
	 */
	public boolean isLevelEnabled(int lvl) {
		// enabled if configured, or if a traceid has been set
		return (lvl <= getSendLevel()) || getTraceId() != 0;
	}

	/**
	 * Sets no fields, so the send level is 0 and only LOG_CRIT passes unless a trace id is set.
	 */
	public TLog() {
	}

	public void setCallDepth(int i) {
		this.callDepth = i;
	}

	public int getCallDepth() {
		return this.callDepth;
	}

	// define a simple field-attach-stat system:
	public synchronized void setKey(String key, long val) {
		// override existing value
		stats.getStats().put(key, val);
	}

	public synchronized void resetKey(String key) {
		if (stats.getStats().containsKey(key)) {
			stats.getStats().put(key, 0L);
		}
	}

	public synchronized void removeKey(String key) {
		if (stats.getStats().containsKey(key)) {
			stats.getStats().remove(key);
		}
	}

	public void incrementKey(String key) {
		incrementKeyByVal(key, 1);
	}

	/**
	 * A key that is absent starts at val, so incrementKey on a new key gives 1.
	 */
	public synchronized void incrementKeyByVal(String key, long val) {
		Map<String, Long> stats = this.stats.getStats();
		Long value = stats.get(key);
		if (value == null) {
			stats.put(key, val);
		} else {
			stats.put(key, value + val);
		}
	}

	public void decrementKey(String key) {
		decrementKeyByVal(key, 1);
	}

	/**
	 * A key that is absent starts at -val; decrementKey on a new key "x" leaves it at -1.
	 */
	public synchronized void decrementKeyByVal(String key, long val) {
		if (!stats.getStats().containsKey(key)) {
			setKey(key, -val); // set to a negative number
		} else {
			stats.getStats().put(key, stats.getStats().get(key) - val);
		}
	}

	public synchronized Object getVal(String key) {
		if (stats.getStats().containsKey(key)) {
			return stats.getStats().get(key);
		}
		return null;
	}

	/**
	 * If emitting throws, resetStats is skipped, so the counts stay for the next flush.
	 */
	public synchronized void flushStats() {
		try {
			emitStats();
			resetStats();
		}
		catch (EventSystemException e) {
			System.err.println(e.toString());
		}
		catch (IOException e) {
			System.err.println(e.toString());
		}
	}

	public void resetStats() {
		stats.getStats().clear();
	}

	// this kind of random access string-id field name for the event is a bit
	// ugly.
	private void emitStats() throws EventSystemException, IOException {
		// An empty map sends nothing. Otherwise each counter becomes a UInt32 attribute named by
		// its key, next to the program and instance identity.
		if (stats.getStats().size() != 0) {
			Event e = emitter.createEvent("StatMsg", false);
			e.setUInt64("instanceid", stats.getInstanceId());
			e.setString("aid", stats.getProgId());
			e.setString("avid", stats.getProgVersion());
			e.setString("eid", UUID.randomUUID().toString());
			e.setString("version", "1.0");
			for (Map.Entry<String, Long> entry : stats.getStats().entrySet()) {
				e.setUInt32(entry.getKey(), entry.getValue());
			}
			emitter.emit(e);
		}
	}

	public void setSegmentSize(int segmentSize) {
		this.segmentSize = segmentSize;
	}

	private String progId;
	private String progVersion;
	private long instanceId;
	private int sendLvl;
	private StatMsg stats;
	private long traceId;
	private String requestUrl;
	/**
	 * Held as an Object; toString is called only when a warning or critical event is built.
	 */
	private Object outReq;
	private String transactionId;
	/**
	 * Frames to skip from the Throwable made in the three-argument logMsg; code that wraps these
	 * log methods can raise it to report its own caller.
	 */
	private int callDepth = 2; // default behavior: don't bother frame/file of
								// log function itself
	private int segmentSize = 40000;
}
