// Stand-in for Predix Machine's SDK, written from what src/ calls; not GE's code.
package com.ge.dspmicro.commandhandler.machine.api.internal;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

public interface IMachineComm {
	MachineCommandType getMachineCommandType();

	void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage);
}
