/*
 * Parses a URL string once into a java.net.URL and forwards path lookup, connection opening and
 * the string form to it.
 */
package dorsafen.nmp.sdk.caption.external;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UrlWrapper {
	URL url;

	/**
	 * Parsing happens here, so a malformed string fails at construction rather than at
	 * openConnection().
	 */
	public UrlWrapper(String uri) throws MalformedURLException {
		url = new URL(uri);
	}

	public String getPath() {
		return url.getPath();
	}

	public URLConnection openConnection() throws IOException {
		return url.openConnection();
	}
	
	public String toString() {
		return url.toString();
	}
}
