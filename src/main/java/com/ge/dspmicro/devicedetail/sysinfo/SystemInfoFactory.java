package com.ge.dspmicro.devicedetail.sysinfo;

import com.ge.dspmicro.devicedetail.DeviceDetailResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides an abstract interface for obtaining the system information,
 * while maintaining the ability to adjust the way the information
 * is obtained based on the OS running on the device.
 */
public class SystemInfoFactory {
	
	private static Logger _logger = LoggerFactory.getLogger(SystemInfoFactory.class);
	private static DeviceDetailResources _resources = DeviceDetailResources.getInstance();
	
	// instance of OS-specific subclass of SystemInfo
	private static SystemInfo _systemInfo = null;
	static {
		// The choice is made once, when the class loads; the instance found then is returned for
		// the rest of the JVM's life.
		String os = System.getProperty("os.name");
		if (_logger.isDebugEnabled()) {
			_logger.debug("Current OS: " + os);
		}
		// Prefix checks cover names like "Mac OS X", "Linux" and "Windows 10"; any other OS name
		// leaves _systemInfo null.
		if (os.startsWith("Mac") || os.startsWith("Darwin")) {
			_systemInfo = SystemInfoMac.getInstance();
		} else if (os.startsWith("Linux")) { 
			_systemInfo = SystemInfoLinux.getInstance();
		} else if (os.startsWith("Windows")) { 
			_systemInfo = SystemInfoWindows.getInstance();
		} else {
			_logger.error(_resources.getString("SystemInfo.unsupported_os", System.getProperty("os.name")));
		}
	}
	
	// Private constructor
	private SystemInfoFactory() { }
	
	// returns the OS-specific instance of SystemInfo
	// will return null if the current OS is not supported
	public static SystemInfo getSystemInfo() {
		return _systemInfo;
	}
}
