/*
 * Exercises how the generic request parses a response and how it builds the request body.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import java.io.StringReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleApiRequestTest {

  @Test
  public void parsesSuccessAndErrorAndSkipsOtherFields() throws Exception {
    SimpleApiRequest request = new SimpleApiRequest("api/session");
    // The unknown "extra" object comes before the known fields, so the parser must skip a nested
    // value to reach them.
    request.parseJson(new JsonReader(new StringReader(
        "{\"extra\":{\"a\":[1,2]},\"success\":false,\"error\":\"Bad token\"}")));
    assertFalse(request.isSuccess());
    assertEquals("Bad token", request.getError());

    // Parsing again on the same request overwrites the earlier success flag.
    request.parseJson(new JsonReader(new StringReader("{\"success\":true}")));
    assertTrue(request.isSuccess());
  }

  @Test
  public void bodyReplacesParams() throws Exception {
    SimpleApiRequest request = new SimpleApiRequest("api/session");
    JSONObject params = new JSONObject().put("a", 1);
    // With no body set, the params object is what gets sent.
    assertEquals(params.toString(), request.buildJson(params));
    request.setBody(new JSONObject().put("b", 2));
    // Once setBody is called, the params passed to buildJson are ignored.
    assertEquals("{\"b\":2}", request.buildJson(params));
  }
}
