package com.ge.dspmicro.devicedetail.sysinfo;

import com.ge.dspmicro.devicedetail.DeviceDetailResources;
import com.ge.predixmachine.datamodel.gateway.CpuStatus;
import com.ge.predixmachine.datamodel.gateway.MemoryStatus;
import com.ge.predixmachine.datamodel.gateway.NetworkInfo;
import com.google.protobuf.Timestamp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods for obtaining system information.
 * It is based on OS-specific commands for extracting the data
 * from the operating system and parsing the results.
 */
public abstract class SystemInfo {
	
	
	/********************************************
	 * Abstract Class Variables and Methods
	 ********************************************/
	
	public static enum CpuUsageIndex {
		/**
		 * Each index is the slot of that value in the arrays from getCpuUsage, so subclasses must
		 * fill slots 0 to 2 in this order.
		 */
		USER(0),
		SYSTEM(1),
		IDLE(2);
		
		public final int index;
	
		CpuUsageIndex(int index) {
			this.index = index;
		}
	}
	
	// Interface for system commands to be executed by the system
	protected static interface SystemCommand {
		public ProcessBuilder getProcessBuilder();
		public String getCommandString();
	}
	
	// Logger
	protected static Logger _logger = LoggerFactory.getLogger(SystemInfo.class);
	
	// Resource bundle for error message strings
	protected static DeviceDetailResources _resources = DeviceDetailResources.getInstance();
	
	// DateFormat for date with milliseconds
	protected static final DateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd' T 'HH:mm:ss.SSS Z");
	
	// Returns the system boot time, or null if it is not available
	public abstract Timestamp getSystemBootTime();
	
	// Value reported for each CPU usage field when getCpuUsage returns no data
	private static final double CPU_USAGE_NOT_AVAILABLE = -1;
	
	// Returns CPU usage as percentage values at the following indexes:
	// USER: % of CPU in user mode
	// SYSTEM: % of CPU in kernel mode
	// IDLE: % of CPU idle
	// returns null if CPU usage is not available
	protected abstract double[] getCpuUsage();
	
	// Returns an array of load average values that reflect
	// the number of active + queued processes, over the following amounts of time:
	// index 0: last 1 minute
	// index 1: last 5 minutes
	// index 2: last 15 minutes
	// will return null if the load average is not available
	protected abstract double[] getCpuLoadAverage();
	
	
	/********************************************
	 * Instance Methods
	 ********************************************/
	
	// returns the value of CPU usage in % share for both user and kernel processes
	// the usage values are -1 if no data could be obtained
	public CpuStatus getCpuStatus() {
		// This method always returns a status: missing usage data becomes -1 and missing load data
		// leaves the list empty, so it never throws for absent data.
		CpuStatus.Builder cpuStatusBuilder = CpuStatus.newBuilder();
		
		// get the % usage for CPU for user + system
		double[] cpuUsage = getCpuUsage();
		// An empty array is treated like null, so every usage field gets the -1 marker instead of
		// failing on an index.
		if (cpuUsage == null || cpuUsage.length <= 0) {
			// no data available => all values are at -1
			cpuStatusBuilder.setCpuPercentUser(CPU_USAGE_NOT_AVAILABLE);
			cpuStatusBuilder.setCpuPercentSystem(CPU_USAGE_NOT_AVAILABLE);
			cpuStatusBuilder.setCpuPercentIdle(CPU_USAGE_NOT_AVAILABLE);
		} else {
			// A non-empty array must hold at least three entries; a shorter one throws
			// ArrayIndexOutOfBoundsException here.
			cpuStatusBuilder.setCpuPercentUser(cpuUsage[CpuUsageIndex.USER.index]);
			cpuStatusBuilder.setCpuPercentSystem(cpuUsage[CpuUsageIndex.SYSTEM.index]); 
			cpuStatusBuilder.setCpuPercentIdle(cpuUsage[CpuUsageIndex.IDLE.index]);
		}
		
		// get the array of the 3 average CPU load values for the last
		// 1, 5 and 15 minutes
		double[] cpuLoadAverage = getCpuLoadAverage();
		// Values are added in array order, so entry 0 stays the 1-minute average.
		if (cpuLoadAverage != null) {
			for (int i=0; i < cpuLoadAverage.length; i++) {
				cpuStatusBuilder.addCpuLoadAverage(cpuLoadAverage[i]);
			}
		}
		
		return cpuStatusBuilder.build();
	}
	
	// gets the total physical memory size in bytes, and free memory in bytes
	// these are logged as client-friendly strings when debugging
	public MemoryStatus getMemoryStatus() {
		try {
			OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();		
			// Total and free physical memory sizes exist only on the com.sun.management bean; a
			// JVM that offers another bean leads to null.
			if (os instanceof com.sun.management.OperatingSystemMXBean) {
				com.sun.management.OperatingSystemMXBean sunOS = (com.sun.management.OperatingSystemMXBean) os;
				
				MemoryStatus.Builder memoryStatusBuilder = MemoryStatus.newBuilder();
				memoryStatusBuilder.setTotalBytes(sunOS.getTotalPhysicalMemorySize());
				memoryStatusBuilder.setFreeBytes(sunOS.getFreePhysicalMemorySize());
				
				if (_logger.isDebugEnabled()) {
					// Both sizes are queried again for the message, so the logged values can
					// differ slightly from the ones stored above.
					_logger.debug("Memory Usage: " + getHumanReadableByteCount(sunOS.getFreePhysicalMemorySize()) +
							" free, " + getHumanReadableByteCount(sunOS.getTotalPhysicalMemorySize()) + " total");
				}
				
				return memoryStatusBuilder.build();
			} else {
				if (_logger.isDebugEnabled()) {
					_logger.info("Memory information not available.");
				}
				return null;	
			}
		} catch (Exception e) {
			// Any failure is logged and turned into null, so callers must handle null as well as a
			// built status.
			_logger.error(_resources.getString("SystemInfo.error_getting_memory_info"), e);
			return null;
		}
	}
	
	// returns all information about the available network interfaces
	public List<NetworkInfo> getNetworkInfo() {
		List<NetworkInfo> networkInfoList = new ArrayList<NetworkInfo>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				NetworkInfo.Builder networkInfoBuilder = NetworkInfo.newBuilder();
	
				networkInfoBuilder.setName(networkInterface.getName());
				networkInfoBuilder.setDisplayName(networkInterface.getDisplayName());
				
				List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
				for (InterfaceAddress address : interfaceAddresses) {
					InetAddress inetAddress = address.getAddress();
					String prefixLength = "/" + address.getNetworkPrefixLength();
					// Addresses of any other type are skipped.
					if (inetAddress instanceof Inet4Address) {
						networkInfoBuilder.addIpv4Addresses(inetAddress.getHostAddress() + prefixLength);
					} else if (inetAddress instanceof Inet6Address) {
						// ipv6 addresses may contain a % sign followed by the scope id,
						// we remove everything after the % sign
						
						String ipv6 = inetAddress.getHostAddress().split("%")[0];
						// For example "fe80::1%eth0" with prefix 64 is stored as "fe80::1/64".
						networkInfoBuilder.addIpv6Addresses(ipv6 + prefixLength);
					}
				}
				
				NetworkInfo networkInfo = networkInfoBuilder.build();
				
				if (_logger.isDebugEnabled()) {
					_logger.debug("Network info " + networkInfo.toString());
				}
				
				networkInfoList.add(networkInfo);
			}
			return networkInfoList;
		} catch (Exception e) {
			_logger.error(_resources.getString("SystemInfo.error_getting_network_info"), e);
			// A failure on any interface discards the whole list and returns null rather than a
			// partial list.
			return null;
		}
	}
	
	// executes the provided command in the system shell
	// and handles the permissions necessary for the operation
	protected static String executeShellCommand(final SystemCommand command) throws Exception {
		// The process runs under the privileges of this class's own protection domain, not those
		// of the callers on the stack.
		return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				// Each call starts a new process from the builder held by the command constant.
				Process p = command.getProcessBuilder().start();
				// read the output before waiting, so a full pipe can't block the command
				String commandOutput = readStream(p.getInputStream());
				p.waitFor();
				
				// Only exit code 0 counts as success; any other code raises an Exception carrying
				// the command and its error output.
				if (p.exitValue() == 0) {
					// successful execution, returned 0
					if (_logger.isDebugEnabled()) {
						_logger.debug("Output for " + command.getCommandString() + ":\n" + commandOutput);
					}
					return commandOutput;
				} else {
					// error while executing
					String errorMessage = _resources.getString(
							"SystemInfo.error_executing_command_message", command.getCommandString(), readStream(p.getErrorStream()));
					_logger.error(errorMessage);
					throw new Exception(errorMessage);
				}
			}
		});
	}
	
	// reads the contents of a stream and returns it as a string
	protected static String readStream(InputStream is) throws IOException {
		// Decodes with the platform default charset; lines are rejoined with "\n", trimming drops
		// the final newline, and an empty stream gives an empty string.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuffer data = new StringBuffer();
		String line = "";
		while ((line = br.readLine()) != null) {
			data.append(line + "\n");
		}
		return data.toString().trim();
	}
	
	// converts an Array of string arguments to a single string
	protected static String getFullCommandString(String[] commandArgs) {
		StringBuffer fullCommand = new StringBuffer();
		// The result is used only in log and error text, e.g. {"cat", "/proc/uptime"} gives "cat
		// /proc/uptime"; the process is built from the separate tokens.
		for (String arg : commandArgs) {
			fullCommand.append(arg + " ");
		}
		return fullCommand.toString().trim();
	}
	
	// converts bytes into client-friendly format i.e. 10634139648 ==> 9.90 GB
	protected static String getHumanReadableByteCount(double numBytes) {
		int kilo = 1024;
		DecimalFormat df = new DecimalFormat("#.00");
		
		if (numBytes < kilo) {
			// Values under 1024 keep the byte unit, e.g. 512 gives "512.00 B".
			return df.format(numBytes) + " B";
		} else {
			final String[] SI_PREFIX = { "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
			// The exponent picks the unit: for 10634139648 bytes the log base 1024 is about 3.3,
			// so 3 and "GB", and 10634139648 / 1024^3 = 9.90.
			int exponent = (int) (Math.log(numBytes) / Math.log(kilo));
			// Capping at the array length keeps exponent - 1 inside SI_PREFIX, so anything from
			// 1024^8 up is shown in YB.
			exponent = Math.min(exponent, SI_PREFIX.length);
			String unit = SI_PREFIX[exponent - 1];
			double result = numBytes / Math.pow(kilo, exponent);
			return df.format(result) + " " + unit;
		}
	}

	// rounds the number to two decimals, e.g. converts 1.234 to 1.23
	protected static double round(double number) {
		// Math.round rounds halves up, so the result is the nearest hundredth, e.g. 0.125 becomes
		// 0.13.
		return Math.round(number * 100) / 100.0;
	}
}
