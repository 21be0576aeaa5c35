/*
 * Mutable holder for an app id, a version, an instance id and a map of named long counters,
 * starting as empty strings and zero. getStats returns the live map and setStats keeps the
 * caller's map, so both sides see later changes.
 */
package com.mividor.tlog;

import java.util.HashMap;
import java.util.Map;

public class StatMsg {
	private String aid = "", aver = "";
	private long instanceId = 0;
	Map<String, Long> stats = new HashMap<String, Long>(100);

	public String getProgId() {
		return aid;
	}

	public void setProgId(String progId) {
		this.aid = progId;
	}

	public String getProgVersion() {
		return aver;
	}

	public void setProgVersion(String ver) {
		aver = ver;
	}

	public long getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(long instanceId) {
		this.instanceId = instanceId;
	}

	public Map<String, Long> getStats() {
		return stats;
	}

	public void setStats(Map<String, Long> intStat) {
		this.stats = intStat;
	}
}
