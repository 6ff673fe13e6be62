/*
 * Holds what HttpClient needs to send a request: URL, verb, headers and body, plus the hook
 * readResponse that consumes a successful reply's stream. A new request is a GET with no headers
 * and an empty body, and subclasses override getBody to send one.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

/**
 * Describes an HTTP request: URL, method, headers and body.
 */
public abstract class HttpRequest
{
	// -------------------------------------------------------------------------
	// Fields.
	// -------------------------------------------------------------------------

	private String url;
	private HttpMethod method;
	/**
	 * Keyed by the exact header name, so names differing only in case are kept as separate
	 * entries.
	 */
	private TreeMap headers;

	// -------------------------------------------------------------------------
	// Constructors.
	// -------------------------------------------------------------------------

	public HttpRequest(String url)
	{
		this.url = url;
		this.headers = new TreeMap();
		this.method = HttpMethod.GET;
	}

	// -------------------------------------------------------------------------
	// Methods.
	// -------------------------------------------------------------------------

	/**
	 * Override this method to return a body string.
	 */
	public String getBody()
	{
		return "";
	}

	public TreeMap getHeaders()
	{
		// Returns the field itself, so changes made through it show up in the next execute.
		return headers;
	}

	public HttpMethod getMethod()
	{
		return method;
	}

	public String getUrl()
	{
		return url;
	}

	public void putHeader(String name, String value)
	{
		// A null value is ignored, leaving any earlier value for that name in place; a repeated
		// name with a non-null value replaces the old one.
		if (value != null) headers.put(name, value);
	}

	/**
	 * Read the contents of the response stream.
	 */
	public abstract void readResponse(InputStream stream)
	throws IOException;

	public void setMethod(HttpMethod method)
	{
		this.method = method;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	// -------------------------------------------------------------------------
	// Helper classes.
	// -------------------------------------------------------------------------

	public static enum HttpMethod
	{
		GET,
		POST,
		PUT,
		DELETE
	}
}
