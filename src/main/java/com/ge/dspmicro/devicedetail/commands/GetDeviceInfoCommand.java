/*
 * Answers the GET_DEVICE_INFO machine command by uploading a SIM-info JSON document, read from a
 * file in the device-info folder under the machine root, to the command's callback URL with an
 * HTTP PUT. The HTTP client is created when the client factory reference is bound and released on
 * unbind or deactivation; while it is null, commands fail as not enrolled. The upload runs inside
 * AccessController.doPrivileged. Each failure is logged, appended as a timestamped line to the
 * caller's status buffer and surfaced as a CommandException, while a 200, 201, 202 or 204 reply
 * yields CommandStatus.SUCCESS.
 */
package com.ge.dspmicro.devicedetail.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineCommand;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.devicedetail.DeviceDetailConstants;
import com.ge.dspmicro.devicedetail.DeviceDetailResources;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate=true)
public class GetDeviceInfoCommand implements IMachineCommand {
	private static Logger _logger = LoggerFactory.getLogger(GetDeviceInfoCommand.class);
    private static final DeviceDetailResources _resources = DeviceDetailResources.getInstance();
    
    private static final File DEVICE_INFO_FOLDER = new File(DeviceDetailConstants.PREDIX_MACHINE_ROOT
            + File.separatorChar + "appdata" + File.separatorChar + "deviceinfo");
    
    private static final String SIM_INFO_FILENAME = "siminfo.json";
    
    /**
     * Resolved once at class load, but the file itself is checked and read on every command, so
     * edits to it take effect on the next upload without a restart.
     */
    private static final Path SIM_INFO_PATH = DEVICE_INFO_FOLDER.toPath().resolve(SIM_INFO_FILENAME);
    
    /**
     * Fallback body used when the file is absent, so the PUT is still sent with an empty simInfo
     * array rather than failing.
     */
    private static final String NO_SIM_INFO_JSON = "{\"simInfo\": []}";
    /**
     * Null until a factory is bound and creates a client, and again after closeHttpClient;
     * doCommand treats null as not enrolled.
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
    
    @Override
    public CommandStatus doCommand(Map<String,String> commandMap, URL callback) throws CommandException {
    	// Delegates with a fresh buffer that is never handed back, so the detailed trace from this
    	// overload only reaches the logs and exceptions.
    	return doCommand(commandMap, callback, new StringBuffer());
    }

	@Override
	public CommandStatus doCommand(Map<String, String> commandMap, URL callback,
			StringBuffer statusDetailedMessage) throws CommandException {
		
		statusDetailedMessage.append(
                statusDetailsMsg(this.getClass().toString(),_resources.getString("GetDeviceInfoCommand.starting")));
		
		// Checked before the privileged block so an unenrolled device fails fast without touching
		// the file or network.
		if(httpClient == null) {
			String errMsg = _resources.getString("not.enrolled");
			_logger.error(errMsg);
			statusDetailedMessage.append(
	                statusDetailsMsg(this.getClass().toString(), errMsg));
			throw new CommandException(errMsg);
		}

		try {
			// Runs the file read and HTTP call with this component's own permissions rather than
			// those of the calling stack; a CommandException thrown inside comes back wrapped in
			// PrivilegedActionException.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<CommandStatus>() {
				@Override
				public CommandStatus run() throws CommandException {
					HttpResponseWrapper response = null;
	
					try {
						
						// Get the request payload
						final String payload;
						if (SIM_INFO_PATH.toFile().exists()) {
							// Reads the whole file into memory, decoding it with the platform
							// default charset.
							payload = new String(Files.readAllBytes(SIM_INFO_PATH));
						} else {
							payload = NO_SIM_INFO_JSON;
						}
						
						StringEntity entity = new StringEntity(payload);
		        		entity.setContentType(ContentType.APPLICATION_JSON.toString());
	
						// Create the HttpPut command
						HttpPut request = new HttpPut(callback.toURI());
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
						throw new CommandException(errMsg, e);
					} catch (InterruptedException | URISyntaxException e) {
						String errMsg = _resources.getString("GetDeviceInfoCommand.error_sending_payload");
						_logger.error(errMsg, e);
						statusDetailedMessage.append(
				                statusDetailsMsg(this.getClass().toString(), errMsg));
						throw new CommandException(errMsg, e);
					} catch (Exception e) {
						String errMsg = _resources.getString("GetDeviceInfoCommand.error_processing_command");
						_logger.error(errMsg, e);
						statusDetailedMessage.append(
				                statusDetailsMsg(this.getClass().toString(), errMsg));
						throw new CommandException(errMsg, e);
					}
					// Only 200, 201, 202 and 204 count as success; for example a 404 reply builds
					// error_status with 404 and fails the command.
					if (response.getStatusCode() != HttpStatus.SC_OK && response.getStatusCode() != HttpStatus.SC_CREATED
							&& response.getStatusCode() != HttpStatus.SC_ACCEPTED
							&& response.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
						String errMsg =  _resources.getString("GetDeviceInfoCommand.error_status",response.getStatusCode());
						_logger.error(errMsg);
						statusDetailedMessage.append(
				                statusDetailsMsg(this.getClass().toString(), errMsg));
						throw new CommandException(errMsg);
					}
					
	                String dbgMsg = _resources.getString("GetDeviceInfoCommand.device-info.success");
	                if (_logger.isDebugEnabled()) {
	                	_logger.debug(dbgMsg);
	                }
	                statusDetailedMessage.append(
			                statusDetailsMsg(this.getClass().toString(),dbgMsg));
	                return CommandStatus.SUCCESS;
	
				}
			});
		} catch(PrivilegedActionException pae) {
			// Unwraps the privileged failure; a CommandException was already logged and appended
			// inside, so here it is reported again with its reason and rethrown unchanged.
			Throwable th = pae.getCause();
			if(th instanceof CommandException) {
				//CommandException was already logged
				String errMsg = _resources.getString("GetDeviceInfoCommand.uploading-device-info.fail-reason",((CommandException)th).getReason());
				_logger.error(errMsg, th);
				statusDetailedMessage.append(
		                statusDetailsMsg(this.getClass().toString(), errMsg));
				throw (CommandException)th;
			} else {
				String errMsg = _resources.getString("GetDeviceInfoCommand.uploading-device-info.fail");
				_logger.error(errMsg, pae);
				statusDetailedMessage.append(
		                statusDetailsMsg(this.getClass().toString(), errMsg));
				throw (RuntimeException)th;
			}
		}
	}

    /**
     * Optional reference, so the component activates without a factory and simply reports not
     * enrolled until one is bound.
     */
    @Reference(type = '?')
    public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
    	httpClientFactory = service;
    	// A creation failure is only logged; httpClient keeps its previous value, which is null on
    	// first bind.
    	try {
			this.httpClient = httpClientFactory.createPredixCloudHttpClient();
		} catch (ConfigurationException e) {
			_logger.error(_resources.getString("create-httpclient.error"), e);
		}
    }
    
    public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
    	closeHttpClient();
    }
    
    /**
     * Deletes the client through the factory that created it, then clears both fields so later
     * commands hit the not-enrolled check; does nothing if no client exists.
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
     * Builds one trace line, for example "<date> | <class> | <message>" followed by a newline, so
     * repeated appends form a readable log.
     */
    private String statusDetailsMsg(final String className, final String detailedMsg) {
    	return (new Date()).toString() + " | " + className + " | " + detailedMsg + "\n";
    }

}
