/*
 * Drives two command classes that share a simple name: one in the commands package returns a
 * CommandStatus or throws CommandException, the other in comms reports through an ICloudGateway.
 * Both send the SIM info file by PUT to a local HttpServer. Before each test the server starts and
 * siminfo.json is written; afterwards the server stops and the file is removed. The server records
 * each PUT body and answers with the status field, so setting that field to 404 forces a failure.
 */
package com.ge.dspmicro.devicedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.predixmachine.PredixCloudHttpClientFactory;

// Both GET_DEVICE_INFO components, with the stand-in cloud HTTP client factory, against a callback on 127.0.0.1
public class GetDeviceInfoCommandTest {
	private static final Path SIM_INFO = Paths.get(DeviceDetailConstants.PREDIX_MACHINE_ROOT, "appdata", "deviceinfo",
			"siminfo.json");
	private static final String SIM_INFO_JSON = "{\"simInfo\": [{\"iccid\": \"8901\"}]}";

	private HttpServer server;
	/**
	 * volatile because the server's handler thread reads this field while the test thread sets it.
	 */
	private volatile int status = 200;
	private final List<String> uploads = new ArrayList<String>();
	/**
	 * Fully qualified because this CommandStatus, the message a comm submits, differs from the
	 * framework enum imported above.
	 */
	private final List<com.ge.predixmachine.datamodel.commandcomm.CommandStatus> submitted = new ArrayList<>();

	@Before
	public void startCallback() throws IOException {
		// Port 0 lets the system pick a free port; callback() reads the real port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/callback", exchange -> {
			if (exchange.getRequestMethod().equals("PUT")) {
				// The \\A delimiter makes the whole body one token, so next() returns all of it.
				uploads.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			}
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		Files.createDirectories(SIM_INFO.getParent());
		Files.write(SIM_INFO, SIM_INFO_JSON.getBytes());
	}

	@After
	public void stopCallback() throws IOException {
		server.stop(0);
		Files.deleteIfExists(SIM_INFO);
	}

	private String callback() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
	}

	/**
	 * Without a factory the command is treated as not enrolled, as the failure tests check through
	 * the not.enrolled reason.
	 */
	private com.ge.dspmicro.devicedetail.commands.GetDeviceInfoCommand command(boolean enrolled) throws Exception {
		com.ge.dspmicro.devicedetail.commands.GetDeviceInfoCommand command = new com.ge.dspmicro.devicedetail.commands.GetDeviceInfoCommand();
		if (enrolled) {
			command.setHttpClientFactory(new PredixCloudHttpClientFactory());
		}
		command.activate();
		return command;
	}

	private com.ge.dspmicro.devicedetail.comms.GetDeviceInfoCommand comm(boolean enrolled) throws Exception {
		com.ge.dspmicro.devicedetail.comms.GetDeviceInfoCommand comm = new com.ge.dspmicro.devicedetail.comms.GetDeviceInfoCommand();
		if (enrolled) {
			comm.setHttpClientFactory(new PredixCloudHttpClientFactory());
		}
		comm.activate();
		return comm;
	}

	private void doComm(com.ge.dspmicro.devicedetail.comms.GetDeviceInfoCommand comm) {
		EdgeCommand edgeCommand = EdgeCommand.newBuilder().setId("task-1").setUrl(callback()).build();
		// submitted::add serves as the ICloudGateway, whose single method receives each submitted
		// status.
		comm.doCommand(edgeCommand, submitted::add, new StringBuffer());
	}

	@Test
	public void commandUploadsSimInfo() throws Exception {
		com.ge.dspmicro.devicedetail.commands.GetDeviceInfoCommand command = command(true);

		assertEquals(CommandStatus.SUCCESS, command.doCommand(new HashMap<String, String>(), new URL(callback())));
		// With the file gone, the second run still succeeds and uploads an empty SIM list, as the
		// last assertion shows.
		Files.delete(SIM_INFO);
		assertEquals(CommandStatus.SUCCESS, command.doCommand(new HashMap<String, String>(), new URL(callback())));

		assertEquals(2, uploads.size());
		assertEquals(SIM_INFO_JSON, uploads.get(0));
		assertEquals("{\"simInfo\": []}", uploads.get(1));
	}

	@Test
	public void commandFailsOnErrorStatusAndWhenNotEnrolled() throws Exception {
		status = 404;
		try {
			command(true).doCommand(new HashMap<String, String>(), new URL(callback()));
			fail();
		} catch (CommandException e) {
			assertTrue(e.getReason(), e.getReason().contains("404"));
		}
		try {
			command(false).doCommand(new HashMap<String, String>(), new URL(callback()));
			fail();
		} catch (CommandException e) {
			assertEquals(DeviceDetailResources.getInstance().getString("not.enrolled"), e.getReason());
		}
		// There is one upload in all: the 404 run reached the server and its PUT was recorded,
		// while the unenrolled run sent nothing.
		assertEquals(1, uploads.size());
	}

	@Test
	public void commUploadsSimInfo() throws Exception {
		com.ge.dspmicro.devicedetail.comms.GetDeviceInfoCommand comm = comm(true);

		doComm(comm);
		Files.delete(SIM_INFO);
		doComm(comm);

		assertEquals(2, submitted.size());
		// The submitted status carries the EdgeCommand id as its task id.
		assertEquals("task-1", submitted.get(0).getTaskId());
		assertEquals(TaskStatus.SUCCESS, submitted.get(0).getStatus());
		assertEquals(TaskStatus.SUCCESS, submitted.get(1).getStatus());
		assertEquals(SIM_INFO_JSON, uploads.get(0));
		assertEquals("{\"simInfo\": []}", uploads.get(1));
	}

	@Test
	public void commReportsFailureOnErrorStatusAndWhenNotEnrolled() throws Exception {
		status = 404;
		doComm(comm(true));
		doComm(comm(false));

		assertEquals(2, submitted.size());
		assertEquals(TaskStatus.FAILURE, submitted.get(0).getStatus());
		assertTrue(submitted.get(0).getStatusMessage(), submitted.get(0).getStatusMessage().contains("404"));
		assertEquals(TaskStatus.FAILURE, submitted.get(1).getStatus());
		assertEquals(DeviceDetailResources.getInstance().getString("not.enrolled"),
				submitted.get(1).getStatusMessage());
		// As in the command test, only the enrolled run reached the server.
		assertEquals(1, uploads.size());
	}
}
