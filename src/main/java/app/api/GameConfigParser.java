/*
 * Maps one JSON game-config object onto a GameConfig. The start listener creates a fresh instance
 * for each object, and each field handler copies one key into it.
 */
package app.api;

import app.model.GameConfig;
import net.jalvovia.JsonObjectReader;

class GameConfigParser extends JsonObjectReader {

	private GameConfig config;

	
	GameConfigParser() {
		// Field handlers write into config, so they depend on this listener having run for the
		// current object; before that, config is null.
		setStartListener(new ObjectStartListener() {
			public void onStart(JsonObjectReader objectReader) {
				config = new GameConfig();
			}
		});

		putHandler("gameConfigId", new LongFieldHandler() {
			public void onLong(String key, long value) {
				config.id = value;
			}
		});
		putHandler("gameId", new LongFieldHandler() {
			public void onLong(String key, long value) {
				config.gamesId = value;
			}
		});
		putHandler("configKey", new StringFieldHandler() {
			public void onString(String key, String value) {
				config.key = value;
			}
		});
		putHandler("configValue", new StringFieldHandler() {
			public void onString(String key, String value) {
				config.value = value;
			}
		});
		
	}

	/**
	 * Returns the most recently started object; call it once the reader has finished that object.
	 */
	GameConfig getConfig() {
		return config;
	}

}
