// Stand-in for Predix Machine's SDK, written from what src/ calls; not GE's code.
package com.ge.dspmicro.device.api.commandframework;

public enum CommandStatus {
	SUCCESS
}
