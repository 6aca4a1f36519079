/*
 * Provides device details built from JSON files placed in per-type subfolders of the device detail
 * folder, plus live system readings and OSGi bundle data. Each file-backed getter lists the .json
 * files for its type and merges them one after another into a single protobuf builder. It deletes
 * each file once merged and renames any unreadable file with a timestamped .bad suffix. Device
 * status starts from what SystemInfoFactory reports, and its files can then override or add to
 * those values. Machine info reads the version system property and, only while the component is
 * active, the framework's bundles through the context saved in activate.
 */
package com.ge.dspmicro.devicedetail;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;

import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.dspmicro.devicedetail.sysinfo.SystemInfo;
import com.ge.dspmicro.devicedetail.sysinfo.SystemInfoFactory;
import com.ge.predixmachine.datamodel.gateway.CpuStatus;
import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.MachineBundle;
import com.ge.predixmachine.datamodel.gateway.MachineBundleState;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.MemoryStatus;
import com.ge.predixmachine.datamodel.gateway.NetworkInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.JsonFormat;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the IDeviceDetail service; configuration is ignored, so the component activates
 * without any configuration record.
 */
@Component(name = DeviceDetailService.SERVICE_PID, provide = { IDeviceDetail.class }, configurationPolicy = ConfigurationPolicy.ignore)
public class DeviceDetailService extends DeviceDetailConstants implements IDeviceDetail {

	// Properties
	private static Logger _logger = LoggerFactory.getLogger(DeviceDetailService.class);
	private static DeviceDetailResources _resources = DeviceDetailResources.getInstance();
	protected static final String SERVICE_PID = "com.ge.dspmicro.devicedetail";
	// Only names ending in .json (any case) are read; .bad marks files that failed to read and
	// .extra marks surplus software info files, and renameFile adds a timestamp after either.
	private static final String FILE_EXTENSION_JSON = ".json";
	private static final String FILE_EXTENSION_BAD = ".bad";
	private static final String FILE_EXTENSION_EXTRA = ".extra";
	// Null when the predix.version property is unset; getMachineInfo then leaves the version field
	// at its default.
	private static final String MACHINE_VERSION = System.getProperty("predix.version");

	// Component context, set while the component is active
	private ComponentContext _componentContext;

	/*
	 *********************************************
	 * Enum definition
	 *********************************************
	 */

	public enum DeviceDetailType {
		/**
		 * Each constant pairs a subfolder of DEVICE_DETAIL_FOLDER with the protobuf message its
		 * JSON files hold; for example DEVICE_STATUS reads the .json files in the devicestatus
		 * subfolder.
		 */
		DEVICE_INFO("deviceinfo", DeviceInfo.class), DEVICE_STATUS("devicestatus",
				DeviceStatus.class), SOFTWARE_INFO("softwareinfo", SoftwareInfoList.class);

		public File watchFolder;
		public Class<?> objectType;

		private DeviceDetailType(String subfolderName, Class<?> objectType) {
			// Computed once per constant from DEVICE_DETAIL_FOLDER, which was itself fixed when
			// DeviceDetailConstants was initialized.
			this.watchFolder = DEVICE_DETAIL_FOLDER.toPath().resolve(subfolderName).toFile();
			this.objectType = objectType;
		}
	}

	/*
	 *********************************************
	 * Component lifecycle methods
	 *********************************************
	 */

	@Activate
	public void activate(ComponentContext ctx) {
		// Kept so getMachineInfo can reach the bundle context; cleared on deactivate so that
		// method skips listing bundles afterwards.
		_componentContext = ctx;
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		_componentContext = null;
	}

	/*
	 *********************************************
	 * Interface implementation
	 *********************************************
	 */

	@Override
	public DeviceInfo getDeviceInfo() {
		// Null here means the folder is missing, is not a directory or has no .json files, so
		// callers get null rather than an empty DeviceInfo.
		File[] files = getJsonFiles(DeviceDetailType.DEVICE_INFO);
		if (files == null) {
			return null;
		}
		// Merge order is whatever listFiles returns; a scalar set in several files keeps the value
		// from the last file merged.
		return (DeviceInfo) jsonToProto(files, DeviceInfo.newBuilder());
	}

	@Override
	public DeviceStatus getDeviceStatus() {
		// Seeded with live readings first so JSON merged afterwards replaces their scalar fields
		// and appends to repeated ones such as networkInfo.
		DeviceStatus.Builder builder = DeviceStatus.newBuilder();
		// May be null, as the check below allows; then only file data, or an empty status, is
		// returned.
		SystemInfo systemInfo = SystemInfoFactory.getSystemInfo();

		if (systemInfo != null) {
			CpuStatus cpuStatus = systemInfo.getCpuStatus();
			if (cpuStatus != null) {
				builder.setCpuStatus(cpuStatus);
			}
			MemoryStatus memoryStatus = systemInfo.getMemoryStatus();
			if (memoryStatus != null) {
				builder.setMemoryStatus(memoryStatus);
			}
			Timestamp bootTime = systemInfo.getSystemBootTime();
			if (bootTime != null) {
				builder.setBootTime(bootTime);
			}
			List<NetworkInfo> networkInfo = systemInfo.getNetworkInfo();
			if (networkInfo != null && !networkInfo.isEmpty()) {
				builder.addAllNetworkInfo(networkInfo);
			}
		}

		// Unlike the other getters, a missing or empty folder still yields a status built from the
		// live readings, never null.
		File[] files = getJsonFiles(DeviceDetailType.DEVICE_STATUS);
		if (files != null) {
			return (DeviceStatus) jsonToProto(files, builder);
		}

		return builder.build();
	}

	public SoftwareInfoList getSoftwareInfo() {
		File[] files = getJsonFiles(DeviceDetailType.SOFTWARE_INFO);
		if (files == null) {
			return null;
		}
		if (files.length > 1) {
			_logger.warn("DeviceDetailService.softwareInfo.multiple_file_found");
		}
		boolean validFileFound = false;
		SoftwareInfoList.Builder builder = SoftwareInfoList.newBuilder();
		// The first file that parses is merged and deleted, and every later file is renamed
		// .extra. A file that fails before any success is renamed .bad and the next one is tried.
		// For files a (bad), b (good) and c (good): a gets .bad, b is merged and c gets .extra.
		for (File file : files) {
			if (validFileFound) {
				// If we already found a valid file, just keep the rest for backup
				renameFile(file, FILE_EXTENSION_EXTRA);
				continue;
			}
			try (FileReader reader = new FileReader(file)) {
				// Mapping to Builder for simpler code handling
				JsonFormat.parser().merge(reader, builder);
				validFileFound = true;
				// File has been read and merged
				deleteFile(file);
			} catch (Exception e) {
				// There could be InvalidProtocolBufferException or IOException or perhaps
				// others. Just catch Exception
				_logger.error(_resources.getString("DeviceDetailService.error_reading_file", file), e);
				renameFile(file, FILE_EXTENSION_BAD);
			}
		}
		SoftwareInfoList softwareInfoList = builder.build();
		if (_logger.isDebugEnabled()) {
			_logger.debug("SoftwareInfoList: \n" + softwareInfoList.toString());
		}
		return softwareInfoList;
	}

	// Built fresh on each call, with no files involved; the result is never null.
	public MachineInfo getMachineInfo() {
		MachineInfo.Builder machineInfoBuilder = MachineInfo.newBuilder();
		if (MACHINE_VERSION != null) {
			machineInfoBuilder.setMachineVersion(MACHINE_VERSION);
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Machine version: " + (MACHINE_VERSION == null ? "not available" : MACHINE_VERSION));
		}

		// Component context is null when the component is not active
		if (_componentContext != null) {
			// Covers every bundle in the framework, not only this component's own.
			Bundle[] bundles = _componentContext.getBundleContext().getBundles();
			MachineBundleState state = null;
			for (Bundle bundle : bundles) {
				// Maps each OSGi state constant one to one onto MachineBundleState; any other
				// value is logged and reported as UNRECOGNIZED instead of being dropped.
				switch (bundle.getState()) {
				case Bundle.UNINSTALLED:
					state = MachineBundleState.UNINSTALLED;
					break;
				case Bundle.INSTALLED:
					state = MachineBundleState.INSTALLED;
					break;
				case Bundle.RESOLVED:
					state = MachineBundleState.RESOLVED;
					break;
				case Bundle.STARTING:
					state = MachineBundleState.STARTING;
					break;
				case Bundle.STOPPING:
					state = MachineBundleState.STOPPING;
					break;
				case Bundle.ACTIVE:
					state = MachineBundleState.ACTIVE;
					break;
				default:
					_logger.error(
							_resources.getString("DeviceDetailService.unrecognized_bundle_state", bundle.getState()));
					state = MachineBundleState.UNRECOGNIZED;
				}

				MachineBundle.Builder builder = MachineBundle.newBuilder();
				builder.setName(bundle.getSymbolicName());
				builder.setVersion(bundle.getVersion().toString());
				builder.setState(state);
				MachineBundle bundleInfo = builder.build();
				machineInfoBuilder.addBundle(bundleInfo);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Machine bundle info: " + bundleInfo.toString());
				}
			}
		}
		return machineInfoBuilder.build();
	}

	/*
	 *********************************************
	 * Private helper methods
	 *********************************************
	 */

	private Message jsonToProto(File[] jsonFiles, GeneratedMessageV3.Builder<?> builder) {

		// A file that fails to open or parse is renamed .bad and skipped, so one bad file does not
		// stop the rest from merging.
		for (File file : jsonFiles) {
			try (FileReader reader = new FileReader(file)) {
				JsonFormat.parser().merge(reader, builder);
				deleteFile(file);
			} catch (Exception e) {
				// There could be InvalidProtocolBufferException or IOException or perhaps
				// others. Just catch Exception
				_logger.error(_resources.getString("DeviceDetailService.error_reading_file", file), e);
				renameFile(file, FILE_EXTENSION_BAD);
			}
		}
		// Built even when every file failed, returning whatever the builder held beforehand: empty
		// for device info, live readings for device status.
		Message protoMessage = builder.build();
		if (_logger.isDebugEnabled()) {
			_logger.debug("Merged message: \n" + protoMessage.toString());
		}
		return protoMessage;
	}

	// Returns null, never an empty array, for a missing folder, a non-directory path or no
	// matching files, so callers test only for null.
	private File[] getJsonFiles(DeviceDetailType type) {
		File folder = type.watchFolder;
		if (!folder.exists()) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("DeviceDetailService.folder_not_found", folder.toString()));
			}
			return null;
		}
		if (!folder.isDirectory()) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("DeviceDetailService.path_not_folder", folder.toString()));
			}
			return null;
		}
		File[] files = folder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// The suffix test ignores case, so X.JSON is read, while renamed files such as
				// x.json.bad plus a timestamp no longer match and stay out of later reads.
				return name.toLowerCase().endsWith(FILE_EXTENSION_JSON);
			}
		});
		if (files.length == 0) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("DeviceDetailService.no_file_found"));
			}
			return null;
		}
		return files;
	}

	// A failed delete is only logged; the file keeps its .json name and will be merged again on
	// the next call.
	private void deleteFile(File file) {
		try {
			boolean deleteSuccessful = file.delete();
			if (deleteSuccessful) {
				_logger.info(_resources.getString("DeviceDetailService.file_deleted", file.toString()));
			} else {
				_logger.warn(_resources.getString("DeviceDetailService.error_deleting_file", file.toString()));
			}
		} catch (Exception e) {
			_logger.warn(_resources.getString("DeviceDetailService.error_deleting_file", file.toString()), e);
		}
	}

	private void renameFile(File file, String extension) {
		// Quoted text in the pattern is literal, so the suffix is the extension, a dot, then
		// digits for year, month, day, hour and minute.
		String newExtension = new SimpleDateFormat("'" + extension + ".'yyyyMMddhhmm").format(new Date());
		// Appends to the full name, so .json stays inside it and the renamed file no longer ends
		// in .json.
		File newFile = new File(file.getAbsolutePath().concat(newExtension));
		try {
			// renameTo reports most failures by returning false; either way only a warning is
			// logged and the .json file remains to be read again.
			boolean renameSuccessful = file.renameTo(newFile);
			if (renameSuccessful) {
				_logger.info(
						_resources.getString("DeviceDetailService.file_renamed", file.toString(), newFile.toString()));
			} else {
				_logger.warn(_resources.getString("DeviceDetailService.error_renaming_file", file.toString(),
						newFile.toString()));
			}
		} catch (Exception e) {
			_logger.warn(_resources.getString("DeviceDetailService.error_renaming_file", file.toString(),
					newFile.toString()), e);
		}
	}
}
