package com.ge.dspmicro.devicedetail.sysinfo;

import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides methods for obtaining system information
 * on Mac OS X and Darwin operating systems.
 * It is based on OS-specific commands for extracting the data
 * from the operating system and parsing the results.
 */
public class SystemInfoMac extends SystemInfo {
	
	// Regex applied to parse the data obtained with the GET_CPU_USAGE OS command
	private static final String REGEX_GET_CPU_USAGE = ".*?\\n.*?\\n.*?\\n *([0-9\\.]+) *([0-9\\.]+) *([0-9\\.]+) .*";

	// singleton pattern instance
	private static SystemInfoMac _instance;
	
	// private constructor singleton
	private SystemInfoMac() { }
	
	// singleton with double-checked locking
	public static SystemInfoMac getInstance() {
		if (_instance == null) {
			synchronized (SystemInfoMac.class) {
				if (_instance == null) {
					_instance = new SystemInfoMac();
				}
			}
		}
		return _instance;
	}
	
	@Override
	public Timestamp getSystemBootTime() {
		String commandOutput = null;
		try {
			commandOutput = executeShellCommand(MacCommand.GET_BOOT_TIME);
			// output example "{ sec = 1417444518, usec = 39099 } Mon Dec  1 14:35:18 2014"
			
			// strip out any non-digit character to remove the curly braces, "sec = "
			String bootTime = commandOutput.split(",")[0].replaceAll("\\D","");
			// epoch seconds - convert to millis
			Timestamp tmp = Timestamps.fromMillis(Long.parseLong(bootTime) * 1000);
					
			if (_logger.isDebugEnabled()) {
				_logger.debug("Extracted boot time value: " + bootTime);
				_logger.debug("Boot time: " + _dateFormat.format(new Date(Timestamps.toMillis(tmp))));
			}
			//GMT timestamp
			return Timestamps.fromMillis(tmp.getSeconds()*1000);
		} catch (Exception e) {
			_logger.error("Output for " + MacCommand.GET_BOOT_TIME.getCommandString() + ":\n" + commandOutput);
			_logger.error(_resources.getString("SystemInfo.error_getting_boot_time"), e);
			return null;
		}
	}

	@Override
	protected double[] getCpuUsage() {
		String commandOutput = null;
		try {
			// example output:
			/*
			          cpu     load average
			     us sy id   1m   5m   15m
			      9  6 84  2.14 1.98 1.92
			      7  5 88  2.14 1.98 1.92
			*/
			commandOutput = executeShellCommand(MacCommand.GET_CPU_USAGE);
			
			// parse data from output using regular expression
			Pattern pattern = Pattern.compile(REGEX_GET_CPU_USAGE);
			Matcher matcher = pattern.matcher(commandOutput);
			
			// matches() needs the whole output to fit: three lines are skipped and the numbers
			// come from the fourth, the second sample, so the example gives 7% user, 5% system and
			// 88% idle.
			if (matcher.matches()) {
				// If a corresponding CPU usage is found in the matcher, do the first round of
				// parsing to get the data into string format and log the results
				if (_logger.isDebugEnabled()) {
					_logger.debug("CPU Usage: " + matcher.group(1) + "% user, " + matcher.group(2) +
							"% system, " + matcher.group(3) + "% idle");
				}
				
				// convert to doubles so that values are the same format as other platform SystemInfo objects
				double cpuUsage[] = new double[3];
				// Integer.parseInt accepts only whole numbers; a captured value with a decimal
				// point throws and the method returns null.
				cpuUsage[CpuUsageIndex.USER.index] = Integer.parseInt(matcher.group(1));
				cpuUsage[CpuUsageIndex.SYSTEM.index] = Integer.parseInt(matcher.group(2));
				cpuUsage[CpuUsageIndex.IDLE.index] = Integer.parseInt(matcher.group(3));
				return cpuUsage;
			} else {
				_logger.error(_resources.getString("SystemInfo.error_getting_cpu_usage"));
				_logger.error("CPU usage not found in command output");
			}
			// A mismatch is logged and gives null, the same result as an exception.
			return null;
		} catch (Exception e) {
			_logger.error("Output for " + MacCommand.GET_CPU_USAGE.getCommandString() + ":\n" + commandOutput);
			_logger.error(_resources.getString("SystemInfo.error_getting_cpu_usage"), e);
			return null;
		}
	}

	@Override
	protected double[] getCpuLoadAverage() {
		String commandOutput = null;
		try {
			commandOutput = executeShellCommand(MacCommand.GET_LOAD_AVG);
			
			// output example: { 0.22 0.48 0.62 }
			// split on one or more spaces
			String[] token = commandOutput.split(" +");
			
			double cpuLoadAverages[] = new double[3];
			for (int i=0; i < 3; i++) {
				// token[0] is the opening brace, so the averages sit at 1 to 3, e.g. "{ 0.22 0.48
				// 0.62 }" gives 0.22, 0.48 and 0.62.
				cpuLoadAverages[i] = round(Double.parseDouble(token[i+1]));
				if (_logger.isDebugEnabled()) {
					_logger.debug("Load average: " + cpuLoadAverages[i]);
				}
			}
			
			return cpuLoadAverages;
		} catch (Exception e) {
			_logger.error("Output for " + MacCommand.GET_LOAD_AVG.getCommandString() + ":\n" + commandOutput);
			_logger.error(_resources.getString("SystemInfo.error_getting_cpu_average"), e);
			return null;
		}
	}
	
	
	/********************************************
	 * Local Enums
	 ********************************************/
	
	private static enum MacCommand implements SystemCommand {
		GET_BOOT_TIME(new String[] { "sysctl", "-n", "kern.boottime" }),
		/**
		 * "-n 0" hides disk columns and "-w 1 -c 2" takes two samples one second apart; the first
		 * covers the time since boot, so the regex reads the second.
		 */
		GET_CPU_USAGE(new String[] { "iostat", "-n", "0", "-w", "1", "-c", "2" }),
		GET_LOAD_AVG(new String[] { "sysctl", "-n", "vm.loadavg" });
		
		private final ProcessBuilder processBuilder;
		private final String commandString;
		
		private MacCommand(String[] commandTokens) {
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

}
