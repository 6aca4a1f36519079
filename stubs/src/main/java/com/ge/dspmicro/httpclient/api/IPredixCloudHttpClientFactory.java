// Stand-in for Predix Machine's SDK, written from what src/ calls; not GE's code.
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

public interface IPredixCloudHttpClientFactory {
	IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

	void deleteHttpClient(IHttpClient httpClient);
}
