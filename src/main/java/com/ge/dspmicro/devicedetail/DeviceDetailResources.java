/*
 * Looks up message text in the DeviceDetailResources bundle through one shared instance created on
 * first use. When the bundle or a key is missing it falls back to the key itself, and it fills
 * MessageFormat placeholders for callers that pass arguments. A missing bundle is logged once when
 * the instance is built and again on every lookup.
 */
package com.ge.dspmicro.devicedetail;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDetailResources {
	private static final String BUNDLE = "DeviceDetailResources";
	private static Logger _logger = LoggerFactory.getLogger(DeviceDetailResources.class);
	private static DeviceDetailResources _resource;
	private ResourceBundle resources;

	protected DeviceDetailResources() {
		try {
			this.resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}

	public static DeviceDetailResources getInstance() {
		if (_resource == null) {
			_resource = new DeviceDetailResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle() {
		return resources;
	}

	public String getString(String key) {
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return key;
		}
		try {
			return resources.getString(key);
		} catch (final MissingResourceException ee) {
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	public String getString(String key, Object... args) {
		// Because an unresolved key falls back to itself, the pattern may be the raw key; with no
		// placeholders MessageFormat returns it unchanged and the arguments are ignored.
		final MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}
}
