/*
 * Runs request parsers against the Robolectric content provider and reads the stored rows back
 * through the content resolver. Each new parse of custom fieldsets or app configs must replace
 * what the previous parse wrote. A game-config read that lacks a game object must leave the stored
 * configs untouched.
 */
package app.api;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;
import android.util.JsonReader;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.CustomFieldsRequest;
import app.model.AppConfig;
import app.model.CustomFieldset;
import app.model.GameConfig;
import data.ContentStore;
import prefs.ContextPrefs;

@RunWith(RobolectricTestRunner.class)
public class GameConfigsRequestTest {

  /**
   * Returns the stored game-config keys, sorted and comma-joined, or "" when there are none.
   */
  private String configKeys() {
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
        .query(GameConfig.contentUri, new String[] {"games_config_key"}, null, null, "games_config_key")) {
      StringBuilder out = new StringBuilder();
      while (c.moveToNext()) out.append(out.length() > 0 ? "," : "").append(c.getString(0));
      return out.toString();
    }
  }

  /**
   * The same read for any table and column; the column is also the sort order, so the joined
   * string is deterministic.
   */
  private String values(Uri uri, String column) {
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, null, null, column)) {
      StringBuilder out = new StringBuilder();
      while (c.moveToNext()) out.append(out.length() > 0 ? "," : "").append(c.getString(0));
      return out.toString();
    }
  }

  private static JsonReader json(String text) {
    return new JsonReader(new StringReader(text));
  }

  @Test
  public void laterReadsOfCustomFieldsAndAppConfigsKeepNothingFromAnEarlierRead() throws Exception {
    ContentStore store = new ContentStore(RuntimeEnvironment.getApplication().getContentResolver());
    // The fieldsets request needs a session store, built here on the app's shared preferences.
    CustomFieldsRequest fields = new CustomFieldsRequest(store, new SessionStore(new ContextPrefs(RuntimeEnvironment.getApplication())));
    fields.parseJson(json("{\"customFieldsets\":[{\"customFieldsetId\":1,\"name\":\"Travel\"}]}"));
    // The second parse holds only fieldset 2, so fieldset 1 from the first parse must be gone.
    fields.parseJson(json("{\"customFieldsets\":[{\"customFieldsetId\":2,\"name\":\"Diet\"}]}"));
    assertEquals("Diet", values(CustomFieldset.contentUri, "custom_fieldset_name"));

    AppConfigsRequest configs = new AppConfigsRequest(store, "1");
    configs.parseJson(json("{\"appConfig\":[{\"appConfigId\":1,\"configKey\":\"theme\",\"configValue\":\"dark\"}]}"));
    assertEquals("theme", values(AppConfig.contentUri, "app_config_key"));
    // An object with no appConfig array still clears the table, leaving no keys.
    configs.parseJson(json("{}"));
    assertEquals("", values(AppConfig.contentUri, "app_config_key"));
  }

  @Test
  public void aLaterReadWithoutAGameWritesNothing() throws Exception {
    GameConfigsRequest request = new GameConfigsRequest(new ContentStore(RuntimeEnvironment.getApplication().getContentResolver()));
    request.parseJson(new JsonReader(new StringReader("{\"gameConfigs\":[{\"gameConfigId\":1,\"gameId\":1,"
        + "\"configKey\":\"mod.teammovements.enabled\",\"configValue\":\"true\"}],\"game\":{\"gameId\":1,\"name\":\"Summer Games\"}}")));
    assertEquals("mod.teammovements.enabled", configKeys());

    // This read has no "game" object, so its config is not written and the first key stays the
    // only one.
    request.parseJson(new JsonReader(new StringReader("{\"gameConfigs\":[{\"gameConfigId\":2,\"gameId\":1,"
        + "\"configKey\":\"mod.dispatch.enabled\",\"configValue\":\"true\"}]}")));
    assertEquals("mod.teammovements.enabled", configKeys());
  }
}
