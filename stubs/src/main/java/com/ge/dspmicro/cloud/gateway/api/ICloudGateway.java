// Stand-in for Predix Machine's SDK, written from what src/ calls; not GE's code.
package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

public interface ICloudGateway {
	void submitStatus(CommandStatus status);
}
