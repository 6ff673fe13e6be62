/*
 * Sends one HttpRequest over an HttpURLConnection and returns the status line as an HttpResponse.
 * execute opens the connection, copies the request's headers, sets the verb, and writes the body
 * if there is one. It then reads the status and, for a 200 reply only, hands the response stream
 * to the request's own readResponse. Every failure, including running out of memory, reaches the
 * caller as a RequestException, and an opened connection is disconnected on every path.
 */
package net.jalvovia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * POJO that wraps a HttpURLConnection, responsible for executing a
 * request.
 */
public class HttpClient
{
	/**
	 * Maps the enum to the verb string given to setRequestMethod; a value matching no case gives
	 * an empty string.
	 */
	private String toVerb(HttpRequest.HttpMethod method)
	{
		switch (method) {
			case GET:    return "GET";
			case POST:   return "POST";
			case PUT:    return "PUT";
			case DELETE: return "DELETE";
		}

		return "";
	}

	/**
	 * Configure, open and execute the request.
	 */
	public HttpResponse execute(HttpRequest request)
	throws RequestException
	{
		HttpResponse response = new HttpResponse();
		HttpURLConnection conn = null;

		try {

			// Open.
			conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();

			// Options.
			conn.setConnectTimeout(30000);
			// Both timeouts are thirty seconds, in milliseconds, and are set before anything
			// connects.
			conn.setReadTimeout(30000);

			// Headers.
			TreeMap headers = request.getHeaders();
			// TreeMap keys come out in sorted order, so headers are set alphabetically by name.
			for (Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
				String headerName = (String) i.next();
				conn.setRequestProperty(headerName, (String) headers.get(headerName));
			}

			// Send request.
			conn.setRequestMethod(toVerb(request.getMethod()));

			String body = request.getBody();

			if ((body != null) && (body.length() > 0)) {

				byte[] outbytes = body.getBytes("UTF-8");

				conn.setDoOutput(true);
				// The declared length is the UTF-8 byte count, not the character count, so a body
				// of "é" declares 2 bytes.
				conn.setFixedLengthStreamingMode(outbytes.length);

				OutputStream os = new BufferedOutputStream(conn.getOutputStream(), 8192);
				os.write(outbytes);
				os.close();
			}

			// Read response.
			response.statusCode = conn.getResponseCode();
			response.statusMessage = conn.getResponseMessage();

			// Only a 200 body is read; any other status, such as 201 or 204, returns just the
			// status line and leaves readResponse uncalled.
			if (HttpURLConnection.HTTP_OK == response.statusCode) {

				InputStream is = new BufferedInputStream(conn.getInputStream(), 8192);
	    	request.readResponse(is);
	    	is.close();
			}

		}
  	catch (OutOfMemoryError oome) {
			System.gc();
			throw new RequestException(oome);
		}
  	catch (Exception ex) {
			throw new RequestException(ex);
	  }
		finally {
			// Runs on success and on both failure paths; conn is still null if building the URL or
			// opening the connection failed.
			if (conn != null) conn.disconnect();
		}

		return response;
	}
}
