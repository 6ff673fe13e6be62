/*
 * Builds a LocalQuery over the app config table, selecting rows whose key equals the given key and
 * mapping each row to an AppConfig.
 */
package app.network;

import android.database.Cursor;

import app.model.AppConfig;
import app.data.LocalQuery;
import data.QueryParams;

/**
 * Reads the app config rows with one key.
 */
public class AppConfigQuery extends LocalQuery<AppConfig> {

    public AppConfigQuery(String key) {
        super(AppConfig.contentUri);

        // readItem reads these columns by position, so this order and its indexes must move
        // together.
        setProjection(new String[]{
                "app_config_id",
                "app_config_key",
                "app_config_value",
        });
        setSelection(QueryParams.equalTo("app_config_key", key));
    }

    @Override
    public AppConfig readItem(Cursor cursor) {
        AppConfig config = new AppConfig();
        // Index 0 is app_config_id, 1 the key, 2 the value, as projected.
        config.id = cursor.getLong(0);
        config.key = cursor.getString(1);
        config.value = cursor.getString(2);
        return config;
    }
}
