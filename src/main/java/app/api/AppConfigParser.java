/*
 * Reads one config object from JSON into an AppConfig. The start listener creates a fresh
 * AppConfig, and each mapped field handler then writes into it.
 */
package app.api;

import app.model.AppConfig;
import net.jalvovia.JsonObjectReader;

class AppConfigParser extends JsonObjectReader
{
	private AppConfig appConfig;

	AppConfigParser()
	{
		// The start listener must run before any handler, because the handlers write into
		// appConfig, which stays null until the first object starts.
		setStartListener(reader -> createAppConfig(reader));

		putHandler("appConfigId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				appConfig.id = value;
			}
		});

		putHandler("configKey", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				appConfig.key = value;
			}
		});

		putHandler("configValue", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				appConfig.value = value;
			}
		});
	}

	private void createAppConfig(JsonObjectReader reader)
	{
		appConfig = new AppConfig();
	}

	/**
	 * Returns the config of the most recently started object. A caller reads it from an end
	 * listener, before the next object replaces it.
	 */
	AppConfig getAppConfig()
	{
		return appConfig;
	}
}
