// Stand-in for Predix Machine's cloud HTTP client factory: sends each request as it is with Apache HttpClient 4.
// Predix cloud sign-in is not rebuilt: requests go out without credentials.
package stub.predixmachine;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.osgi.service.component.annotations.Component;

@Component(service = IPredixCloudHttpClientFactory.class)
public class PredixCloudHttpClientFactory implements IPredixCloudHttpClientFactory {

	private static class HttpClient implements IHttpClient {
		private final CloseableHttpClient client = HttpClients.createDefault();

		@Override
		public HttpResponseWrapper sendRequest(HttpUriRequest request) throws IOException {
			try (CloseableHttpResponse response = client.execute(request)) {
				return new HttpResponseWrapper(response.getStatusLine().getStatusCode());
			}
		}
	}

	@Override
	public IHttpClient createPredixCloudHttpClient() {
		return new HttpClient();
	}

	@Override
	public void deleteHttpClient(IHttpClient httpClient) {
		try {
			((HttpClient) httpClient).client.close();
		} catch (IOException e) {
			// the client is dropped either way
		}
	}
}
