/*
 * Tests DeviceDetailService against real folders on disk. Each test writes JSON files into the
 * watchFolder of a DeviceDetailType, calls the matching getter, then checks both the merged result
 * and which files were deleted, kept or renamed. The folders are shared by all tests, so
 * emptyFolders clears every one of them before each test. The machine info test instead feeds
 * mocked OSGi bundles through activate, reads them back, and checks that deactivate drops them.
 */
package com.ge.dspmicro.devicedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.devicedetail.DeviceDetailService.DeviceDetailType;
import com.ge.predixmachine.datamodel.gateway.CpuStatus;
import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.MachineBundleState;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.NetworkInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

public class DeviceDetailServiceTest {
	/**
	 * JUnit 4 builds a new instance for each test method, so only the folders, not the service,
	 * carry over between tests.
	 */
	private final DeviceDetailService service = new DeviceDetailService();

	@Before
	public void emptyFolders() {
		for (DeviceDetailType type : DeviceDetailType.values()) {
			// mkdirs comes first because listFiles gives null for a folder that does not exist,
			// which would make the inner loop throw.
			type.watchFolder.mkdirs();
			for (File file : type.watchFolder.listFiles()) {
				file.delete();
			}
		}
	}

	private static File write(DeviceDetailType type, String name, String json) throws IOException {
		return Files.write(type.watchFolder.toPath().resolve(name), json.getBytes()).toFile();
	}

	private static String[] remaining(DeviceDetailType type) {
		String[] names = type.watchFolder.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void deviceInfoMergesFilesAndSetsMalformedOnesAside() throws IOException {
		// Three files: a.json holds one SIM entry, b.json an empty object, and c.json a truncated
		// array that cannot be parsed.
		File sim = write(DeviceDetailType.DEVICE_INFO, "a.json",
				"{\"simInfo\": [{\"iccid\": \"8901\", \"imsi\": \"310\"}]}");
		File empty = write(DeviceDetailType.DEVICE_INFO, "b.json", "{}");
		write(DeviceDetailType.DEVICE_INFO, "c.json", "{\"simInfo\": [");

		DeviceInfo deviceInfo = service.getDeviceInfo();

		// Only a.json adds a SIM entry; the empty object merges in as nothing.
		assertEquals(1, deviceInfo.getSimInfoCount());
		assertEquals("8901", deviceInfo.getSimInfo(0).getIccid());
		assertEquals("310", deviceInfo.getSimInfo(0).getImsi());
		assertFalse(sim.exists());
		assertFalse(empty.exists());
		String[] left = remaining(DeviceDetailType.DEVICE_INFO);
		assertEquals(1, left.length);
		// The unparsable file is not deleted but renamed to c.json.bad. followed by twelve digits.
		assertTrue(left[0], left[0].matches("c\\.json\\.bad\\.\\d{12}"));
		// with no JSON file left there is no device info
		assertNull(service.getDeviceInfo());
	}

	@Test
	public void deviceStatusReportsTheOperatingSystemAndMergesFiles() throws IOException {
		// The status is read from the running system, so off Linux the test is skipped rather than
		// failed.
		Assume.assumeTrue(System.getProperty("os.name").startsWith("Linux"));
		File file = write(DeviceDetailType.DEVICE_STATUS, "status.json", "{}");

		DeviceStatus status = service.getDeviceStatus();

		CpuStatus cpu = status.getCpuStatus();
		// The three CPU percentages must add up to 100 within a delta of 1, which allows for
		// rounding.
		assertEquals(100, cpu.getCpuPercentUser() + cpu.getCpuPercentSystem() + cpu.getCpuPercentIdle(), 1);
		assertEquals(3, cpu.getCpuLoadAverageCount());
		assertTrue(status.getMemoryStatus().getTotalBytes() > 0);
		assertTrue(status.getMemoryStatus().getFreeBytes() <= status.getMemoryStatus().getTotalBytes());
		// Boot time is in seconds, so it is scaled to milliseconds to compare with
		// currentTimeMillis.
		long bootMillis = status.getBootTime().getSeconds() * 1000;
		assertTrue(bootMillis > 0 && bootMillis <= System.currentTimeMillis());
		boolean loopback = false;
		for (NetworkInfo network : status.getNetworkInfoList()) {
			loopback |= network.getIpv4AddressesList().contains("127.0.0.1/8");
		}
		assertTrue(loopback);
		assertFalse(file.exists());
	}

	@Test
	public void softwareInfoReadsOneFileAndKeepsTheOthers() throws IOException {
		// Two files hold the same software with different versions, and the service reads only one
		// of them.
		write(DeviceDetailType.SOFTWARE_INFO, "1.json",
				"{\"softwareInfo\": [{\"name\": \"agent\", \"version\": \"2.1\"}]}");
		write(DeviceDetailType.SOFTWARE_INFO, "2.json",
				"{\"softwareInfo\": [{\"name\": \"agent\", \"version\": \"2.2\"}]}");

		SoftwareInfoList softwareInfo = service.getSoftwareInfo();

		assertEquals(1, softwareInfo.getSoftwareInfoCount());
		assertEquals("agent", softwareInfo.getSoftwareInfo(0).getName());
		String[] left = remaining(DeviceDetailType.SOFTWARE_INFO);
		assertEquals(1, left.length);
		// Which file gets read is not fixed, so the kept name is derived from the result: version
		// 2.1 means 1.json was read and 2.json must remain as 2.json.extra. plus twelve digits,
		// and version 2.2 means the reverse.
		String kept = softwareInfo.getSoftwareInfo(0).getVersion().equals("2.1") ? "2" : "1";
		assertTrue(left[0], left[0].matches(kept + "\\.json\\.extra\\.\\d{12}"));

		// a malformed file alone gives an empty list and is set aside
		new File(DeviceDetailType.SOFTWARE_INFO.watchFolder, left[0]).delete();
		write(DeviceDetailType.SOFTWARE_INFO, "3.json", "not json");
		assertEquals(0, service.getSoftwareInfo().getSoftwareInfoCount());
		assertTrue(remaining(DeviceDetailType.SOFTWARE_INFO)[0].matches("3\\.json\\.bad\\.\\d{12}"));
	}

	@Test
	public void machineInfoListsTheRunningBundles() {
		// Two bundles with different states, to check that each OSGi state maps to its own
		// MachineBundleState.
		Bundle active = bundle("com.example.active", "1.2.3", Bundle.ACTIVE);
		Bundle resolved = bundle("com.example.resolved", "4.5.6", Bundle.RESOLVED);
		BundleContext bundleContext = mock(BundleContext.class);
		when(bundleContext.getBundles()).thenReturn(new Bundle[] { active, resolved });
		ComponentContext componentContext = mock(ComponentContext.class);
		when(componentContext.getBundleContext()).thenReturn(bundleContext);

		service.activate(componentContext);
		MachineInfo machineInfo = service.getMachineInfo();

		assertEquals(System.getProperty("predix.version"), machineInfo.getMachineVersion());
		assertEquals(2, machineInfo.getBundleCount());
		assertEquals("com.example.active", machineInfo.getBundle(0).getName());
		assertEquals("1.2.3", machineInfo.getBundle(0).getVersion());
		assertEquals(MachineBundleState.ACTIVE, machineInfo.getBundle(0).getState());
		assertEquals(MachineBundleState.RESOLVED, machineInfo.getBundle(1).getState());

		// once deactivated the component reports no bundles
		service.deactivate(componentContext);
		assertEquals(0, service.getMachineInfo().getBundleCount());
	}

	/**
	 * Stubs only the symbolic name, version and state, the three bundle fields the assertions
	 * read.
	 */
	private static Bundle bundle(String name, String version, int state) {
		Bundle bundle = mock(Bundle.class);
		when(bundle.getSymbolicName()).thenReturn(name);
		when(bundle.getVersion()).thenReturn(new Version(version));
		when(bundle.getState()).thenReturn(state);
		return bundle;
	}
}
