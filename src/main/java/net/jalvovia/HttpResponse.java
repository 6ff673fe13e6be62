package net.jalvovia;

/**
 * Status line of an HTTP response.
 */
public class HttpResponse
{
	/**
	 * Filled by HttpClient.execute. The body goes to the request's readResponse instead.
	 */
	public int statusCode;
	public String statusMessage;
}
