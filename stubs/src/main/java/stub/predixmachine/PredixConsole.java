// Stand-in for Predix Machine's command handler, cloud gateway and IDeviceDetail consumers:
// Gogo commands (scope predix) that call the services this bundle's users reach, and print what they return.
package stub.predixmachine;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineCommand;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(service = PredixConsole.class, property = { "osgi.command.scope=predix",
		"osgi.command.function=deviceinfo", "osgi.command.function=devicestatus",
		"osgi.command.function=softwareinfo", "osgi.command.function=machineinfo",
		"osgi.command.function=command" })
public class PredixConsole implements ICloudGateway {

	@Reference
	private IDeviceDetail deviceDetail;

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	private volatile List<IMachineCommand> machineCommands;

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	private volatile List<IMachineComm> machineComms;

	public void deviceinfo() throws Exception {
		print(deviceDetail.getDeviceInfo());
	}

	public void devicestatus() throws Exception {
		print(deviceDetail.getDeviceStatus());
	}

	public void softwareinfo() throws Exception {
		print(deviceDetail.getSoftwareInfo());
	}

	public void machineinfo() throws Exception {
		print(deviceDetail.getMachineInfo());
	}

	// Hands the command to each IMachineCommand and IMachineComm of its type, as the command handler does
	public void command(String type, String callback) throws Exception {
		MachineCommandType commandType = MachineCommandType.valueOf(type);
		for (IMachineCommand machineCommand : machineCommands) {
			if (machineCommand.getMachineCommandType() == commandType) {
				StringBuffer statusDetailedMessage = new StringBuffer();
				try {
					System.out.println(machineCommand.doCommand(new HashMap<String, String>(), new URL(callback),
							statusDetailedMessage));
				} catch (CommandException e) {
					System.out.println(e.getReason());
				}
				System.out.print(statusDetailedMessage);
			}
		}
		for (IMachineComm machineComm : machineComms) {
			if (machineComm.getMachineCommandType() == commandType) {
				EdgeCommand edgeCommand = EdgeCommand.newBuilder().setId(UUID.randomUUID().toString())
						.setUrl(callback).build();
				machineComm.doCommand(edgeCommand, this, new StringBuffer());
			}
		}
	}

	// The cloud gateway: prints each status that a command submits
	@Override
	public void submitStatus(CommandStatus status) {
		try {
			print(status);
		} catch (Exception e) {
			System.out.println(status);
		}
	}

	private static void print(MessageOrBuilder message) throws Exception {
		System.out.println(message == null ? "none" : JsonFormat.printer().includingDefaultValueFields().print(message));
	}
}
