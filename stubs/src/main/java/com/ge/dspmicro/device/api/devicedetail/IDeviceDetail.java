// Stand-in for Predix Machine's SDK, written from what src/ calls; not GE's code.
package com.ge.dspmicro.device.api.devicedetail;

import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;

public interface IDeviceDetail {
	DeviceInfo getDeviceInfo();

	DeviceStatus getDeviceStatus();

	SoftwareInfoList getSoftwareInfo();

	MachineInfo getMachineInfo();
}
