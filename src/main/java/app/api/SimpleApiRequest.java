/*
 * Base for endpoints that take a JSON body and reply with a "success" flag and an optional "error"
 * message. The constructor builds the URL from a relative path. buildJson serialises either the
 * body a subclass set or the params passed in. parseJson reads the reply with the parser from
 * createParser, whose handlers store the flag and message in fields.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;

import net.jalvovia.HttpRequest;
import net.jalvovia.JsonObjectReader;

import org.json.JSONObject;

/**
 * Request implementation for simple API endpoints.
 */
public class SimpleApiRequest extends ApiRequest {

  private boolean success;
  /**
   * Null unless the reply contains an "error" string.
   */
  private String error;
  /**
   * Usually set by a subclass constructor; while null, buildJson sends the params instead.
   */
  private JSONObject body;

  public SimpleApiRequest(String path) {
    // path is appended without a leading slash, for example "api/session".
    super("https://api.app.example/" + path);
    setMethod(HttpRequest.HttpMethod.POST);
  }

  @Override
  public HttpRequest getRequest() {
    return this;
  }

  @Override
  public boolean isSuccess() {
    // Stays false until the response carries "success": true.
    return success;
  }

  @Override
  public String getError() {
    return error;
  }

  @Override
  public String buildJson(JSONObject params) {
    // A body given through setBody replaces the params passed in.
    if (body != null) {
      return body.toString();
    }
    return params.toString();
  }

  @Override
  public void parseJson(JsonReader reader) throws IOException {
    // A new parser per call, so handlers an override adds are bound each time. Fields are not
    // reset, so values from an earlier parse stay until overwritten.
    createParser().read(reader);
  }

  /**
   * Subclasses override this to add handlers. They call super so that success and error are still
   * recorded.
   */
  protected JsonObjectReader createParser() {
    JsonObjectReader parser = new JsonObjectReader();
    parser.putHandler("success", new JsonObjectReader.BooleanFieldHandler() {
      @Override
      public void onBoolean(String name, boolean value) {
        success = value;
      }
    });
    parser.putHandler("error", new JsonObjectReader.StringFieldHandler() {
      @Override
      public void onString(String name, String value) {
        error = value;
      }
    });
    return parser;
  }

  public void setBody(JSONObject body) {
    this.body = body;
  }
}
