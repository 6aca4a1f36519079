// Stand-in for Predix Machine's SDK, written from what src/ calls; not GE's code.
package com.ge.dspmicro.httpclient.api;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

public interface IHttpClient {
	HttpResponseWrapper sendRequest(HttpUriRequest request) throws IOException, InterruptedException;
}
