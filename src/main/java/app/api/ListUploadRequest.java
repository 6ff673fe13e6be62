/*
 * Generic upload request: the caller supplies the path, the content uri, the games-id column and a
 * ListResultParser. On success, the local table is cleared and refilled with the parsed items in
 * one batch.
 */
package app.api;

import android.net.Uri;
import android.util.JsonReader;

import java.io.IOException;
import java.util.List;

import data.ContentStore;
import data.QueryParams;
import net.jalvovia.HttpRequest;

public class ListUploadRequest extends ApiRequest {
  private ListResultParser parser;
  private ContentStore client;
  private SessionStore session;
  private Uri uri;
  private String idParam;

  public ListUploadRequest(String path, Uri uri, String idParam, ListResultParser parser, ContentStore client, SessionStore session) {
    super("https://api.rosterhub.example/" + path);
    this.uri = uri;
    this.idParam = idParam;
    this.parser = parser;
    this.client = client;
    this.session = session;
  }

  @Override
  public HttpRequest getRequest() {
    return this;
  }

  @Override
  public boolean isSuccess() {
    // False when no parser was given, or when the parser never saw its list close.
    return parser != null && parser.isSuccess();
  }

  @Override
  public String getError() {
    return null;
  }

  @Override
  public void parseJson(JsonReader reader) throws IOException {
    parser.read(reader);

    if (isSuccess())
      postList(parser.getItems());
  }

  private void postList(List items) {
    ContentStore.Batch builder = client.createRequest();
    // With a column name, only rows whose column equals the session's games id are deleted. With
    // null, every row under the uri is deleted.
    if (idParam != null) {
      builder.delete(uri, QueryParams.of(idParam, Long.toString(session.getGamesId())));
    } else {
      builder.delete(uri);
    }
    builder.addAll(items).send();
  }

}
