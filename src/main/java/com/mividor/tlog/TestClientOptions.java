/*
 * Holds TestClient's options for the command-line Parser, which fills each @Option field from its
 * flag or the given default.
 */
package com.mividor.tlog;

import com.mividor.cli.Option;

public class TestClientOptions {
	public String getMaddr() {
		return maddr;
	}

	public void setMaddr(String maddr) {
		this.maddr = maddr;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getSendLevel() {
		return sendLevel;
	}

	public void setSendLevel(String sendLevel) {
		this.sendLevel = sendLevel;
	}

	public int getTraceId() {
		return traceId;
	}

	public void setTraceId(int traceId) {
		this.traceId = traceId;
	}

	public boolean getHelp() {
		return help;
	}

	public void setHelp(boolean help) {
		this.help = help;
	}

	@Option(name = "m", defaultValue = "224.1.1.1", desc = "multicast address")
	private String maddr;
	@Option(name = "p", defaultValue = "6700", desc = "multicast port")
	private int port;
	/**
	 * Must be one of crit, warn, info or debug; TestClient rejects any other value.
	 */
	@Option(name = "s", defaultValue = "debug", desc = "tlog send level")
	private String sendLevel;
	/**
	 * Any nonzero value makes TestClient send info and debug messages even though its send level
	 * is LOG_WARNING.
	 */
	@Option(name = "t", defaultValue = "0", desc = "traceid value")
	private int traceId;
	@Option(name = "h", defaultValue = "false", desc = "help message")
	boolean help;
}
