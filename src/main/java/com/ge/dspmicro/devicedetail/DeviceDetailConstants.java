package com.ge.dspmicro.devicedetail;

import java.io.File;

/**
 * The folder is built once when the class loads, so changing PREDIX_MACHINE_ROOT afterwards does
 * not move DEVICE_DETAIL_FOLDER.
 */
public class DeviceDetailConstants {
	// Root for all device detail information
	public static String PREDIX_MACHINE_ROOT = System.getProperty("predix.data.dir") == null
			? System.getProperty("user.dir") : System.getProperty("predix.data.dir");
	// Parent folder for all device information. See DeviceDetailService.DeviceDetailType for sub folders
	public static final File DEVICE_DETAIL_FOLDER = new File(PREDIX_MACHINE_ROOT + File.separatorChar + "appdata"
			+ File.separatorChar + "devicedetail");
}
