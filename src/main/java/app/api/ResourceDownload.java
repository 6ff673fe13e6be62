/*
 * Downloads a resource's content into local files and keeps its cache record in step. The
 * constructor looks the resource up in the store and chooses between two URLs. A "File" resource's
 * stored source URL is fetched directly; anything else uses the zip endpoint. isZip records that
 * choice for readResponse and onResponse. onStart stamps the request time. onResponse relies on
 * saved, which only readResponse sets, so the body must be read before the response is handled.
 */
package app.api;

import static data.QueryParams.of;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import data.ContentStore;
import app.files.FileStore;
import app.model.Resource;
import app.model.ResourceCache;
import app.network.DisciplineResourceQuery;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpResponse;

/**
 * Download a Resource.
 */
public class ResourceDownload extends HttpRequest implements SyncCallback {

  final private ContentStore database;
  final private Resource resource;
  final private long resourceId;
  /**
   * Set only by readResponse; if no body is read it stays false, and onResponse treats the
   * download as failed.
   */
  private boolean saved;
  final private FileStore fileStore;
  private boolean isZip;

  public ResourceDownload(long resourceId, ContentStore database, FileStore fileStore) {
    super("https://api.app.example/api/resources/" + resourceId + "/zip");
    this.resourceId = resourceId;
    this.database = database;
    this.fileStore = fileStore;
    // Looked up once here. An unknown id leaves resource null, so onStart does nothing and
    // onResponse only deletes cache rows.
    resource = findResource(resourceId);

    // Any other case, including an unknown id, keeps the zip URL and sets isZip.
    if (resource != null && "File".equals(resource.type) && !TextUtils.isEmpty(resource.sourceUrl)) {
      setUrl(resource.sourceUrl);
    } else {
      isZip = true;
    }
  }

  private Resource findResource(long resourceId) {
    DisciplineResourceQuery query = new DisciplineResourceQuery();
    query.addParam(of(
        "resource_id",
        Long.toString(resourceId)
    ));

    List<Resource> items = query.execute(database);
    if (items != null && items.size() > 0) {
      return items.get(0);
    }

    return null;
  }

  /**
   * Returns the last path segment: ".../docs/a.pdf" gives "a.pdf". This requires resource and
   * sourceUrl, which the constructor guarantees whenever isZip is false.
   */
  private String getFileName() {
    String urlName = resource.sourceUrl;
    return urlName.substring(urlName.lastIndexOf('/') + 1);
  }

  @Override
  public String getError() {
    return null;
  }

  @Override
  public void onResponse(HttpResponse response) {
    // On 200 with saved content of a stored resource, records the cache date and local path. Any
    // other outcome removes the cache rows for this id.
    if (response.statusCode == HttpURLConnection.HTTP_OK && saved && resource != null) {
      resource.cache.dateCached = new Date();

      if (isZip) {
        // For a zip, the stored path is the last segment of contentUrl, not of the URL that was
        // fetched.
        Uri uri = Uri.parse(resource.contentUrl);
        resource.cache.localFilePath = uri.getLastPathSegment();
      } else {
        resource.cache.localFilePath = getFileName();
      }

      database.save(resource.cache);
    } else {
      database.beginTransaction()
          .delete(ResourceCache.contentUri, of(
              "resource_cache_resource_id",
              Long.toString(resourceId)
          ))
          .commit();
    }
  }

  @Override
  public void onStart() {
    if (resource != null) {
      resource.cache.dateRequested = new Date();
      resource.cache.resourceId = resource.resourceId;
      database.save(resource.cache);
    }
  }

  @Override
  public HttpRequest getRequest() {
    return this;
  }

  @Override
  public boolean isSuccess() {
    return saved;
  }

  @Override
  public void readResponse(InputStream src) {
    BufferedInputStream input = new BufferedInputStream(src);

    if (isZip) {
      // Both kinds land under "Resources": a zip is unpacked there, and a single file takes the
      // name from its source URL.
      saved = fileStore.extractZip(input, "Resources");
    } else {
      saved = fileStore.extractFile(input, "Resources", getFileName());
    }
  }
}
