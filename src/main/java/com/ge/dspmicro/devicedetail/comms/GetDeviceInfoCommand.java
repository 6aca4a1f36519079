/*
 * Handles the GET_DEVICE_INFO machine command by PUTting a SIM-info JSON document, read from a
 * file in the device-info folder under the machine root, to the URL carried by the EdgeCommand.
 * Results are never returned or thrown: each outcome is reported by submitting a CommandStatus,
 * tagged with the command id, through the ICloudGateway passed in. The HTTP client comes from the
 * client factory when that reference is bound and is released on unbind or deactivation; a null
 * client means not enrolled. The upload runs in AccessController.doPrivileged, and each step
 * appends a timestamped line to the caller's buffer, whose full text goes into the submitted
 * status.
 */
package com.ge.dspmicro.devicedetail.comms;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.devicedetail.DeviceDetailConstants;
import com.ge.dspmicro.devicedetail.DeviceDetailResources;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate=true)
public class GetDeviceInfoCommand implements IMachineComm {
	private static Logger _logger = LoggerFactory.getLogger(GetDeviceInfoCommand.class);
    private static final DeviceDetailResources _resources = DeviceDetailResources.getInstance();
    
    private static final File DEVICE_INFO_FOLDER = new File(DeviceDetailConstants.PREDIX_MACHINE_ROOT
            + File.separatorChar + "appdata" + File.separatorChar + "deviceinfo");
    
    private static final String SIM_INFO_FILENAME = "siminfo.json";
    
    /**
     * Resolved once at class load; existence and contents are checked anew on every command.
     */
    private static final Path SIM_INFO_PATH = DEVICE_INFO_FOLDER.toPath().resolve(SIM_INFO_FILENAME);
    
    /**
     * Sent when the SIM-info file is missing, so the upload still happens with an empty simInfo
     * array.
     */
    private static final String NO_SIM_INFO_JSON = "{\"simInfo\": []}";
    /**
     * Null before the factory binds, after a failed creation and after closeHttpClient; doCommand
     * uses null to mean not enrolled.
     */
    private IHttpClient httpClient;
    private IPredixCloudHttpClientFactory httpClientFactory;

    public GetDeviceInfoCommand() {
        super();
    }

    @Activate
    public void activate() throws ConfigurationException {

        if (_logger.isDebugEnabled()) {
        	_logger.debug("Service starting");
        }

    }

    @Deactivate
    public void deactivate() {
        if (_logger.isDebugEnabled()) {
        	_logger.debug("Service stopping");
        }
        closeHttpClient();
    }


    @Override
    public MachineCommandType getMachineCommandType() {
        return MachineCommandType.GET_DEVICE_INFO;
    }

	/**
	 * Returns nothing; the caller learns the outcome only through the status submitted to
	 * cloudGateway.
	 */
	@Override
	public void doCommand(final EdgeCommand edgeCommand, ICloudGateway cloudGateway, final StringBuffer statusDetailedMessage) {
		
		// Reports FAILURE with the not-enrolled message and stops before any file or network work.
		if(httpClient == null) {
			String errMsg = _resources.getString("not.enrolled");
			_logger.error(errMsg);
			statusDetailedMessage.append(
	                statusDetailsMsg(this.getClass().toString(), errMsg));
			cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE,
	                errMsg, statusDetailedMessage));
			return;
		}
		// Final copies captured by the anonymous action below.
		final String commandId = edgeCommand.getId();
        final String urlString = edgeCommand.getUrl();
        final ICloudGateway cGateway = cloudGateway;
        
		// A PrivilegedAction cannot throw checked exceptions, so every failure is caught inside
		// and turned into a FAILURE status instead of reaching the caller.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				HttpResponseWrapper response = null;

				try {
					
					// Get the request payload
					final String payload;
					if (SIM_INFO_PATH.toFile().exists()) {
						payload = new String(Files.readAllBytes(SIM_INFO_PATH));
					} else {
						payload = NO_SIM_INFO_JSON;
					}
					
					StringEntity entity = new StringEntity(payload);
	        		entity.setContentType(ContentType.APPLICATION_JSON.toString());

					// Create the HttpPut command
					HttpPut request = new HttpPut(new URI(urlString));
					request.addHeader("Content-Type", "application/octet-stream");
					request.setEntity(entity);

					statusDetailedMessage.append(
			                statusDetailsMsg(this.getClass().toString(),_resources.getString("GetDeviceInfoCommand.uploading-device-info")));
					
					response = getHttpClient().sendRequest(request);

				} catch (IOException e) {
					String errMsg = _resources.getString("GetDeviceInfoCommand.error_reading_device_info");
					_logger.error(errMsg, e);
					statusDetailedMessage.append(
			                statusDetailsMsg(this.getClass().toString(), errMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE,
	                        errMsg, statusDetailedMessage));
					return null;
				} catch (InterruptedException | URISyntaxException e) {
					String errMsg = _resources.getString("GetDeviceInfoCommand.error_sending_payload");
					_logger.error(errMsg, e);
					statusDetailedMessage.append(
			                statusDetailsMsg(this.getClass().toString(), errMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE,
	                        errMsg, statusDetailedMessage));
					return null;
				} catch (Exception e) {
					String errMsg = _resources.getString("GetDeviceInfoCommand.error_processing_command");
					_logger.error(errMsg, e);
					statusDetailedMessage.append(
			                statusDetailsMsg(this.getClass().toString(), errMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE,
	                        errMsg, statusDetailedMessage));
					return null;
				}
				// Guards against a client that returns no response; this failure is reported but
				// not logged.
				if (response == null) {
					String errMsg = _resources.getString("null.response");
					statusDetailedMessage.append(
			                statusDetailsMsg(this.getClass().toString(), errMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE,
	                        errMsg, statusDetailedMessage));
					return null;
				}
				// Only 200, 201, 202 and 204 are accepted; for example a 500 reply submits FAILURE
				// with error_status carrying 500.
				if (response.getStatusCode() != HttpStatus.SC_OK && response.getStatusCode() != HttpStatus.SC_CREATED
						&& response.getStatusCode() != HttpStatus.SC_ACCEPTED
						&& response.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
					String errMsg =  _resources.getString("GetDeviceInfoCommand.error_status",response.getStatusCode());
					_logger.error(errMsg);
					statusDetailedMessage.append(
			                statusDetailsMsg(this.getClass().toString(), errMsg));
					cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE,
	                        errMsg, statusDetailedMessage));
					return null;
				}
				
                String dbgMsg = _resources.getString("GetDeviceInfoCommand.device-info.success");
                if (_logger.isDebugEnabled()) {
                	_logger.debug(dbgMsg);
                }
                statusDetailedMessage.append(
		                statusDetailsMsg(this.getClass().toString(),dbgMsg));
                // The success status carries the success message plus the whole trace gathered so
                // far.
                cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.SUCCESS,
                        dbgMsg, statusDetailedMessage));
                return null;

			}
		});

	}

    /**
     * Optional reference, so the component can run without a factory and report not enrolled until
     * one arrives.
     */
    @Reference(type = '?')
    public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
    	httpClientFactory = service;
    	try {
			// On failure the error is only logged and httpClient keeps its previous value, null on
			// first bind.
			this.httpClient = httpClientFactory.createPredixCloudHttpClient();
		} catch (ConfigurationException e) {
			_logger.error("Error occurred in creating authenticated HTTP client", e);
		}
    }
    
    public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
    	closeHttpClient();
    }
    
    /**
     * Returns the client to the factory that made it and clears both fields; does nothing when no
     * client exists.
     */
    private void closeHttpClient() {
    	if(httpClient != null) {
    		httpClientFactory.deleteHttpClient(httpClient);
    		this.httpClient = null;
    		this.httpClientFactory = null;
    	}
    }

    /**
     * Get the httpClient.
     */
    protected IHttpClient getHttpClient() {
        return this.httpClient;
    }

    /**
     * Snapshots the buffer's text at call time, so lines appended after submission are not part of
     * the status.
     */
    private CommandStatus createCommandStatus(String commandId, TaskStatus taskStatus, String statusMessage,
            StringBuffer detailedStatusMessageTrack) {
        CommandStatus.Builder commandStatusBuilder = CommandStatus.newBuilder();
        commandStatusBuilder.setTaskId(commandId);
        commandStatusBuilder.setStatus(taskStatus);
        commandStatusBuilder.setStatusMessage(statusMessage);
        commandStatusBuilder.setStatusDetailedMessage(detailedStatusMessageTrack.toString());
        return commandStatusBuilder.build();
    }
    
    /**
     * Formats one trace line as date, class name and message separated by " | ", ending in a
     * newline so appended lines stay separate.
     */
    private String statusDetailsMsg(final String className, final String detailedMsg) {
    	return (new Date()).toString() + " | " + className + " | " + detailedMsg + "\n";
    }

}
