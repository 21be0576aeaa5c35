/*
 * Holds the listener's settings, which Parser fills from the Option annotations. The command-line
 * name comes from the annotation, not the field, as with m for addr and p for port. Options
 * without a default stay null, which Listener reads as no filter. No field is positional, so extra
 * arguments are ignored.
 */
package com.mividor.tlog;

import com.mividor.cli.Option;

import java.math.BigInteger;
import java.net.InetAddress;

public class ListenerOptions {
	@Option(name = "m", defaultValue = "224.1.1.1", desc = "multicast address")
	private InetAddress addr;

	@Option(name = "sender", desc = "sender ip filter")
	private InetAddress senderip;

	@Option(name = "aid", desc = "app id filter")
	private String aid;

	@Option(name = "avid", desc = "app version filter")
	private String avid;

	@Option(name = "p", defaultValue = "6700", desc = "multicast port")
	private int port;

	/**
	 * The default 0 makes main wait with no time limit.
	 */
	@Option(name = "d", defaultValue = "0", desc = "duration in seconds")
	private long seconds;

	@Option(name = "v", defaultValue = "false", desc = "verbose mode")
	private boolean verbose;

	/**
	 * There is no delegate for BigInteger, so Parser builds it with new BigInteger(String), which
	 * reads decimal: "-t 255" later prints in main as 0xff; the default "0" turns trace filtering
	 * off.
	 */
	@Option(name = "t", defaultValue = "0", desc = "trace id filter")
	private BigInteger traceId;
	
	@Option(name = "h", defaultValue = "false", desc = "display help message")
	private boolean help;

	
	public InetAddress getAddr() {
		return addr;
	}

	public void setAddr(InetAddress addr) {
		this.addr = addr;
	}

	public InetAddress getSenderip() {
		return senderip;
	}

	public void setSenderip(InetAddress senderip) {
		this.senderip = senderip;
	}

	public String getAppId() {
		return aid;
	}

	public void setAppId(String aid) {
		this.aid = aid;
	}

	public String getAppVersion() {
		return avid;
	}

	public void setAppVersion(String avid) {
		this.avid = avid;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public long getSeconds() {
		return seconds;
	}

	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public BigInteger getTraceId() {
		return traceId;
	}

	public void setTraceId(BigInteger traceId) {
		this.traceId = traceId;
	}

	public boolean isHelp() {
		return help;
	}

	public void setHelp(boolean help) {
		this.help = help;
	}
	
}
