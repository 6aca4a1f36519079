package com.ge.dspmicro.devicedetail.sysinfo;

import com.google.protobuf.Timestamp;

/**
 * This class provides the system information entry points
 * on Windows-based operating systems.
 */
public class SystemInfoWindows extends SystemInfo {

	// singleton pattern instance
	private static SystemInfoWindows _instance;
	
	// private constructor singleton
	private SystemInfoWindows() { }
	
	// singleton with double-checked locking
	public static SystemInfoWindows getInstance() {
		if (_instance == null) {
			synchronized (SystemInfoWindows.class) {
				if (_instance == null) {
					_instance = new SystemInfoWindows();
				}
			}
		}
		return _instance;
	}
	
	/**
	 * Callers get null here and must not assume a boot time is present.
	 */
	@Override
	public Timestamp getSystemBootTime() {
		//Not implemented yet
		return null;
	}

	/**
	 * Returning null makes getCpuStatus report -1 for user, system and idle.
	 */
	@Override
	protected double[] getCpuUsage() {
		//Not implemented yet
		return null;
	}

	/**
	 * A null result leaves the load average list empty.
	 */
	@Override
	protected double[] getCpuLoadAverage() {
		//Not implemented yet
		return null;
	}
}
