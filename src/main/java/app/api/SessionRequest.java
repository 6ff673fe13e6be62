package app.api;

import org.json.JSONException;
import org.json.JSONObject;

import net.jalvovia.HttpRequest;
import net.jalvovia.HttpResponse;
import net.jalvovia.JsonObjectReader;

/**
 * Updates the current game, and optionally an alternate app user Id for the current user.
 */
public class SessionRequest extends SimpleApiRequest
{
	private long gameId;
	private long viewAppUserId;
	private final SessionStore session;

	public SessionRequest(SessionStore sessionStore, long gameId, long appUserId)
	{
		super("api/session");
		setMethod(HttpRequest.HttpMethod.PUT);

		session = sessionStore;
		this.gameId = gameId;
		this.viewAppUserId = appUserId;

		try
		{
			JSONObject body = new JSONObject();
			// Only positive ids are sent. A zero or negative id leaves that key out of the body.
			if (gameId > 0)
				body.put("gameId", gameId);
			if (viewAppUserId > 0)
				body.put("viewAppUserId", viewAppUserId);
			setBody(body);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean isSuccess()
	{
		// Any response from the server counts as a success.
		return true;
	}

	@Override
	public void onResponse(HttpResponse response)
	{
		super.onResponse(response);
		// Stores only what the server confirmed: the constructor values, unless the response's
		// "session" object replaced them. A game id of zero, which is not sent, keeps the stored game.
		if (!super.isSuccess())
			return;
		if (gameId > 0)
			session.setGamesId(gameId);
		session.setViewAppUserId(viewAppUserId);
	}

	@Override
	protected JsonObjectReader createParser()
	{
		JsonObjectReader parser = super.createParser();

		JsonObjectReader sessionParser = new JsonObjectReader();
		sessionParser.putHandler("gameId", new JsonObjectReader.LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				gameId = value;
			}
		});

		sessionParser.putHandler("viewAppUserId", new JsonObjectReader.LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				viewAppUserId = value;
			}
		});

		// Values under "session" in the response overwrite gameId and viewAppUserId.
		parser.putObject("session", sessionParser);
		return parser;
	}
}
