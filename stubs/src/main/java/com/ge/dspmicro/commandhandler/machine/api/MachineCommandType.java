// Stand-in for Predix Machine's SDK, written from what src/ calls; not GE's code.
package com.ge.dspmicro.commandhandler.machine.api;

public enum MachineCommandType {
	GET_DEVICE_INFO
}
