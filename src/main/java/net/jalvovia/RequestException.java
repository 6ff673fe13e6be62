package net.jalvovia;

public class RequestException extends Exception
{
	/**
	 * Wraps any failure from HttpClient.execute as its cause.
	 */
	public RequestException(Throwable t)
  {
    super(t);
  }
	
}
