// Stand-in for Predix Machine's SDK, written from what src/ calls; not GE's code.
package com.ge.dspmicro.commandhandler.machine.api.internal;

import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;

import java.net.URL;
import java.util.Map;

public interface IMachineCommand {
	MachineCommandType getMachineCommandType();

	CommandStatus doCommand(Map<String, String> commandMap, URL callback) throws CommandException;

	CommandStatus doCommand(Map<String, String> commandMap, URL callback, StringBuffer statusDetailedMessage)
			throws CommandException;
}
