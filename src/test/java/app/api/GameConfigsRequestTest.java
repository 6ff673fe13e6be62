package app.api;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.util.JsonReader;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.GameConfig;
import data.ContentStore;

@RunWith(RobolectricTestRunner.class)
public class GameConfigsRequestTest {

  private String configKeys() {
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
        .query(GameConfig.contentUri, new String[] {"games_config_key"}, null, null, "games_config_key")) {
      StringBuilder out = new StringBuilder();
      while (c.moveToNext()) out.append(out.length() > 0 ? "," : "").append(c.getString(0));
      return out.toString();
    }
  }

  @Test
  public void aLaterReadWithoutAGameWritesNothing() throws Exception {
    GameConfigsRequest request = new GameConfigsRequest(new ContentStore(RuntimeEnvironment.getApplication().getContentResolver()));
    request.parseJson(new JsonReader(new StringReader("{\"gameConfigs\":[{\"gameConfigId\":1,\"gameId\":1,"
        + "\"configKey\":\"mod.teammovements.enabled\",\"configValue\":\"true\"}],\"game\":{\"gameId\":1,\"name\":\"Summer Games\"}}")));
    assertEquals("mod.teammovements.enabled", configKeys());

    request.parseJson(new JsonReader(new StringReader("{\"gameConfigs\":[{\"gameConfigId\":2,\"gameId\":1,"
        + "\"configKey\":\"mod.dispatch.enabled\",\"configValue\":\"true\"}]}")));
    assertEquals("mod.teammovements.enabled", configKeys());
  }
}
