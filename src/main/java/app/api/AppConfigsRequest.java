/*
 * Fetches the app configs for one id and parses the "appConfig" array of the response object into
 * AppConfig models. It then replaces every stored config with them in one batch. parseJson wires
 * two readers: an array reader whose start listener clears the list, and an AppConfigParser whose
 * end listener appends each finished config. The list therefore holds only the configs of this
 * response.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.model.AppConfig;
import net.jalvovia.HttpRequest;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;
import data.ContentStore;

public class AppConfigsRequest extends ApiRequest
{
	private ContentStore client;
	private List<AppConfig> appConfigs;

	public AppConfigsRequest(ContentStore client, String id)
	{
		super("https://backend.example/api/appConfigs/" + id);
		this.client = client;
		appConfigs = new ArrayList<>();
	}

	@Override
	public HttpRequest getRequest() {
		return this;
	}

	private void saveAppConfigs()
	{
		// Deletes all stored configs, not only those for this id, before inserting. A missing or
		// empty array therefore leaves the table empty.
		client.beginBatch().deleteAll(AppConfig.contentUri).insertAll(appConfigs).commit();
	}

	@Override
	public void parseJson(JsonReader reader) throws IOException
	{
		JsonObjectReader objectReader = new JsonObjectReader();
		// A new list per read, so configs loaded by an earlier read are not saved again.
		appConfigs = new ArrayList<>();

		JsonArrayReader arrayReader = new JsonArrayReader();
		objectReader.putArray("appConfig", arrayReader);
		arrayReader.setStartListener(array -> clearAppConfigs(array));

		AppConfigParser appConfigParser = new AppConfigParser();
		// Each finished object adds the parser's current config. The parser creates a new
		// AppConfig at every object start, so the list entries are distinct instances.
		appConfigParser.setEndListener((configReader) -> addAppConfig(appConfigParser, configReader));
		arrayReader.setObjectHandler(appConfigParser);

		objectReader.read(reader);

		saveAppConfigs();
	}

	private void clearAppConfigs(JsonArrayReader array)
	{
		appConfigs.clear();
	}

	private void addAppConfig(AppConfigParser appConfigParser, JsonObjectReader reader)
	{
		appConfigs.add(appConfigParser.getAppConfig());
	}

	@Override
	public String getError()
	{
		return null;
	}

	/**
	 * Reports success with no error, whatever the response held.
	 */
	@Override
	public boolean isSuccess()
	{
		return true;
	}
}
