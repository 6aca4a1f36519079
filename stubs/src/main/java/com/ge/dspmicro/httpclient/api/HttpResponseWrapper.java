// Stand-in for Predix Machine's SDK, written from what src/ calls; not GE's code.
package com.ge.dspmicro.httpclient.api;

public class HttpResponseWrapper {
	private final int statusCode;

	public HttpResponseWrapper(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
