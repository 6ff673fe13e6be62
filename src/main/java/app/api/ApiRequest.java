/*
 * Abstract JSON request that also serves as its own SyncCallback. Its response and start hooks do
 * nothing unless a subclass overrides them.
 */
package app.api;

import net.jalvovia.HttpResponse;
import net.jalvovia.JsonRequest;

public abstract class ApiRequest extends JsonRequest implements SyncCallback
{
	public ApiRequest(String url)
	{
		super(url);
	}

	@Override
	public void onResponse(HttpResponse response)
	{
	}

	@Override
	public void onStart()
	{
	}
}
