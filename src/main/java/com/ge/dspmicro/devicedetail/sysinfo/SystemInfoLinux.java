package com.ge.dspmicro.devicedetail.sysinfo;

import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;

import java.util.Date;

/**
 * This class provides methods for obtaining system information
 * on Linux-based operating systems, including Ubuntu/Debian.
 * It is based on OS-specific commands for extracting the data
 * from the operating system and parsing the results.
 */
public class SystemInfoLinux extends SystemInfo {
	
	// singleton pattern instance
	private static SystemInfoLinux _instance;
	
	// private constructor singleton
	private SystemInfoLinux() { }
	
	// singleton with double-checked locking
	public static SystemInfoLinux getInstance() {
		if (_instance == null) {
			synchronized (SystemInfoLinux.class) {
				if (_instance == null) {
					_instance = new SystemInfoLinux();
				}
			}
		}
		return _instance;
	}
	
	@Override
	public Timestamp getSystemBootTime() {
		String commandOutput = null;
		try {
			commandOutput = executeShellCommand(LinuxCommand.GET_UP_TIME);
	
			// output example: 405701.15 3097365
			// split on one or more spaces
			String[] token = commandOutput.split(" +");
			// The cast binds before the multiplication, so fractional seconds are dropped:
			// 405701.15 becomes 405701 and then 405701000 ms.
			long upTime = (long) Double.parseDouble(token[0]) * 1000; // in millis and not seconds
			// Boot time is derived backwards from now; with the example, 405701000 ms is about 4.7
			// days earlier.
			long bootTimeTimestamp = System.currentTimeMillis() - upTime;
			Timestamp tmp = Timestamps.fromMillis(bootTimeTimestamp);
			
			if (_logger.isDebugEnabled()) {
				_logger.debug("Extracted boot time value: " + upTime);
				_logger.debug("Boot time: " + _dateFormat.format(new Date(Timestamps.toMillis(tmp))));
			}
			return Timestamps.fromMillis(bootTimeTimestamp);
		} catch (Exception e) {
			_logger.error("Output for " + LinuxCommand.GET_UP_TIME.getCommandString() + ":\n" + commandOutput);
			_logger.error(_resources.getString("SystemInfo.error_getting_boot_time"), e);
			return null;
		}
	}

	@Override
	protected double[] getCpuUsage() {
		String commandOutput = null;
		try {
			/* example output from command:
			cpu  47597 0 7959 34256 0 1920 39 0 0 0
			
			  user: normal processes executing in user mode
			  nice: niced processes executing in user mode
			  system: processes executing in kernel mode
			  idle: twiddling thumbs
			  iowait: waiting for I/O to complete
			  irq: servicing interrupts
			  softirq: servicing softirq
			*/
			
			commandOutput = executeShellCommand(LinuxCommand.GET_CPU_USAGE);
		
			
			// split on whitespace to get the cpu tick values from the fields
			String[] token = commandOutput.split(" +");
	
			// token[0] is the "cpu" label, so each tick type sits one slot right of its index,
			// e.g. USER at token[1].
			long user = Long.parseLong(token[LinuxTickType.USER.index+1]);
			long nice = Long.parseLong(token[LinuxTickType.NICE.index+1]);
			long system = Long.parseLong(token[LinuxTickType.SYSTEM.index+1]);
			long irq = Long.parseLong(token[LinuxTickType.IRQ.index+1]);
			long softIrq = Long.parseLong(token[LinuxTickType.SOFT_IRQ.index+1]);
			long idle = Long.parseLong(token[LinuxTickType.IDLE.index+1]);
			long ioWait = Long.parseLong(token[LinuxTickType.IO_WAIT.index+1]);
	
			// Summing into a double makes the divisions below floating point rather than integer;
			// the counters are cumulative since boot, so the shares average the whole uptime.
			double total = user + nice + system + irq + softIrq + idle + ioWait;
			
			//conversion to percentage
			double[] cpuUsage = new double[4];
			// With the example line the total is 91771, so user is 47597 / 91771 = 51.86%, system
			// (7959 + 1920 + 39) is 10.81% and idle is 37.33%.
			cpuUsage[CpuUsageIndex.USER.index] = round((user / total) * 100);
			cpuUsage[CpuUsageIndex.SYSTEM.index] = round(((system + irq + softIrq) / total) * 100);
			cpuUsage[CpuUsageIndex.IDLE.index] = round(((idle + ioWait) / total) * 100);
			
			if (_logger.isDebugEnabled()) {
				_logger.debug("CPU Usage: " + cpuUsage[CpuUsageIndex.USER.index] + "% user, " +
						cpuUsage[CpuUsageIndex.SYSTEM.index] + "% system, " +
						cpuUsage[CpuUsageIndex.IDLE.index] + "% idle");
			}
			return cpuUsage;
		} catch (Exception e) {
			_logger.error("Output for " + LinuxCommand.GET_CPU_USAGE.getCommandString() + ":\n" + commandOutput);
			_logger.error(_resources.getString("SystemInfo.error_getting_cpu_usage"), e);
			return null;
		}
	}
	
	// Returns an array of load average values that reflect
	// the number of active + queued processes, over the following amounts of time:
	// index 0: last 1 minute
	// index 1: last 5 minutes
	// index 2: last 15 minutes
	
	@Override
	protected double[] getCpuLoadAverage() {
		String commandOutput = null;
		try {
			commandOutput = executeShellCommand(LinuxCommand.GET_LOAD_AVG);
			
			// output example: 0.22 0.48 0.62 1/569 23767
			// split on one or more spaces
			String[] token = commandOutput.split(" +");
			
			double cpuLoadAverages[] = new double[3];
			for (int i=0; i < 3; i++) {
				// Only the first three fields are used, and the process counts and last PID are
				// ignored; output with fewer than three fields throws and yields null.
				cpuLoadAverages[i] = round(Double.parseDouble(token[i]));
				if (_logger.isDebugEnabled()) {
					_logger.debug("Load average: " + cpuLoadAverages[i]);
				}
			}
			
			return cpuLoadAverages;
		} catch (Exception e) {
			_logger.error("Output for " + LinuxCommand.GET_LOAD_AVG.getCommandString() + ":\n" + commandOutput);
			_logger.error(_resources.getString("SystemInfo.error_getting_cpu_average"), e);
			return null;
		}
	}
	
	
	/********************************************
	 * Local Enums
	 ********************************************/
	
	private static enum LinuxCommand implements SystemCommand {
		GET_UP_TIME(new String[] { "cat", "/proc/uptime" }),
		/**
		 * The trailing space in 'cpu ' matches only the aggregate line, not the per-core cpu0,
		 * cpu1 lines.
		 */
		GET_CPU_USAGE(new String[] { "/bin/sh", "-c", "grep 'cpu ' /proc/stat" }),
		GET_LOAD_AVG(new String[] { "cat", "/proc/loadavg" });
		
		/**
		 * The builder is created once per constant and reused for every call.
		 */
		private final ProcessBuilder processBuilder;
		private final String commandString;
		
		private LinuxCommand(String[] commandTokens) {
			this.processBuilder = new ProcessBuilder(commandTokens);
			this.commandString = getFullCommandString(commandTokens);
		}

		@Override
		public ProcessBuilder getProcessBuilder() {
			return this.processBuilder;
		}
		
		@Override
		public String getCommandString() {
			return commandString;
		}
	}

	// Data type of tick fields from GET_CPU_USAGE linux command
	public static enum LinuxTickType {
		/**
		 * Field positions on the aggregate cpu line after its label; STEAL, GUEST and GUEST_NICE
		 * are not added to the total.
		 */
		USER(0),
		NICE(1),
		SYSTEM(2),
		IDLE(3),
		IO_WAIT(4),
		IRQ(5),
		SOFT_IRQ(6),
		STEAL(7),
		GUEST(8),
		GUEST_NICE(9);
		
		public final int index;
	
		LinuxTickType(int index) {
			this.index = index;
		}
	}
}
