/*
 * Opens a resource in the way its type calls for and reports each access to the games service.
 * Content is shown inside a wrapper page downloaded once from the app's base URL. File resources
 * open from the local cache, and wait for a cache broadcast when the file is not there yet. Other
 * types go to a URL, a video, a category screen or a page viewer. The view is told onBusy and
 * onReady around downloads, and stop drops the view so later callbacks skip it. start must run
 * before a file open waits, so the cache broadcast is received.
 */
package com.soltevex.teamleader.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.action.CacheResourceAction;
import app.core.SessionController;
import app.files.FileStore;
import app.model.AppConfig;
import app.model.Resource;
import app.model.ResourceCache;
import app.network.AppConfigQuery;
import app.network.ResourceQuery;
import app.data.LocalQuery;
import data.QueryParams;

import com.soltevex.teamleader.service.ResourceAccessReport;

import net.jalvovia.HttpClient;
import net.jalvovia.HttpRequest;
import net.jalvovia.RequestException;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;

public class ResourceOpener implements BroadcastHub.BroadcastListener {
    private final SessionController session;
    /**
     * Set after a wrapper download leaves the wrapper file in the store; once it is true, later
     * content opens skip the download.
     */
    private boolean wrapperLoaded;
    private ResourceView view;
    /**
     * The File resource waiting for its cache broadcast. Only one is held, so a second open before
     * the first broadcast arrives replaces it.
     */
    private Resource pendingResource;

    ResourceOpener(ResourceView view, SessionController session) {
        this.view = view;
        this.session = session;
    }

    /**
     * The first stored config row for the key gives the base URL. With no row the result is an
     * empty string, so the wrapper URL becomes just the file name.
     */
    private String getBaseUrl() {
        List<AppConfig> configs = new AppConfigQuery("app.baseurl").query(session.getDatabase());
        if (!configs.isEmpty()) {
            return configs.get(0).value;
        }
        return "";
    }

    private void downloadIfNeeded(Resource resource) {
        // The cache request runs in the long-running service, and nothing here waits for it or
        // marks the view busy.
        if (!resource.isCached(session.getFileStore()) && !resource.cache.isStale()) {
            CacheResourceAction cacheAction = new CacheResourceAction(resource.resourceId);
            session.sendToLongRunningService(cacheAction.toAction());
        }
    }

    public interface ResourceView {
        void onReady();
        void onBusy();
        boolean tryOpen(File file, String mimeType);
        boolean hasConnection();
    }

    public static class WrapperDownloadTask extends AsyncTask<Void, Void, Void> {
        private final String fileName;
        private final String folder;
        private final FileStore store;
        private final String url;
        private final WrapperCallback callback;

        public WrapperDownloadTask(FileStore store, String url, String folder, String fileName, WrapperCallback callback) {
            this.fileName = fileName;
            this.url = url;
            this.folder = folder;
            this.store = store;
            this.callback = callback;
        }

        /**
         * Streams the response straight into the file store under folder and fileName. A request
         * failure is only logged, so the callback still runs and onWrapperReady checks for the
         * file itself.
         */
        protected Void downloadInBackground(Void... params) {
            try {
                HttpClient client = new HttpClient();
                HttpRequest request = new HttpRequest(url) {
                    @Override
                    public void readResponse(InputStream in) {
                        store.extractFile(in, folder, fileName);
                    }
                };
                client.execute(request);
            } catch (RequestException e) {
                Log.e("TL", "error downloading file", e);
            }
            return null;
        }

        /**
         * Reached through onPostExecute, which AsyncTask runs on the main thread, so the callback
         * can touch the view.
         */
        protected void onDownloaded(Void aVoid) {
            super.onPostExecute(aVoid);
            if (callback != null) {
                callback.onDone();
            }
        }

        @Override
        protected Void doInBackground(Void[] params) {
            return downloadInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDownloaded(result);
        }
    }

    private interface WrapperCallback {
        void onDone();
    }

    private void ensureWrapper(WrapperCallback callback) {
        // Without a connection the download is skipped and the callback runs at once, so content
        // shows with whatever wrapper file is already stored.
        if (wrapperLoaded || !view.hasConnection()) {
            callback.onDone();
        } else {
            // onBusy before the work and onReady after it is the same pairing used while a file
            // is being cached.
            view.onBusy();
            // With a base URL value of base/, the request goes to base/wrapper.html and the file
            // lands at wrapper/wrapper.html, the path read back later.
            WrapperDownloadTask downloadTask = new WrapperDownloadTask(session.getFileStore(), getBaseUrl() + "wrapper.html", "wrapper", "wrapper.html", () -> {
                onWrapperReady(callback);
            });
            downloadTask.execute();
        }
    }

    /**
     * Looks up the stored resource row by id and returns its cache record, or null when no row
     * matches.
     */
    private ResourceCache findCache(long resourceId) {
        LocalQuery<Resource> resourceQuery = new ResourceQuery();
        resourceQuery.setParams(QueryParams.equalTo("resource_id", Long.toString(resourceId)));
        List<Resource> resources = resourceQuery.query(session.getDatabase());
        if (!resources.isEmpty()) {
            return resources.get(0).cache;
        }
        return null;
    }

    private void onWrapperReady(WrapperCallback callback) {
        // Loaded only when the wrapper file is there, so after a failed download the next open
        // tries again.
        this.wrapperLoaded = session.getFileStore().exists("wrapper/wrapper.html");
        if (view != null) {
            view.onReady();
        }
        if (callback != null) {
            callback.onDone();
        }
    }

    private void showWrapped(Resource resource) {
        // Shown only while the session has a view, since the wrapper can arrive after it is gone.
        if (session.getView() != null) {
            session.getView().showInfo(resource.title, buildWrapperHtml(resource));
        }
    }

    private void openContent(Resource resource) {
        ensureWrapper(() -> {
            showWrapped(resource);
        });
    }

    /**
     * onReady first ends any busy state that open started before the cache request.
     */
    private void openFile(Resource resource) {
        if (view != null) {
            view.onReady();
            ResourceCache cache = findCache(resource.resourceId);
            if (cache != null) {
                File file = cache.getFile(session.getFileStore());
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String fileName = file.getName();
                // The extension is the text after the last dot, so report.pdf gives pdf. A name
                // with no dot gives the whole name, because lastIndexOf returns -1 and adding 1
                // starts at 0. An unknown extension gives a null MIME type, which is passed on as
                // is.
                String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

                if (view.tryOpen(file, mimeType)) {
                    return;
                }
            }
            // When no cache row exists or the view cannot open the file, the resource's source URL
            // is shown through an online document viewer page instead.
            String[] urls = { "https://docs.google.com/viewer?embedded=true&url=" + resource.sourceUrl };
            session.getView().showPages(resource.title, urls, null);
        }
    }

    /**
     * Fills the wrapper file's baseUrl, title and body placeholders; any read error is logged and
     * null is returned.
     */
    private String buildWrapperHtml(Resource resource) {
        try {
            String body = session.getFileStore().readText("wrapper/wrapper.html");
            String baseUrl = getBaseUrl();
            body = body.replace("{{baseUrl}}", baseUrl);
            body = body.replace("{{title}}", resource.title);
            body = body.replace("{{body}}", resource.contents);
            return body;

        } catch (Exception e) {
            Log.e("TL", "Unable to read wrapper file", e);
        }
        return null;
    }

    final private ActionListener eventListener = new ActionListener() {
        @Override
        public void onAction(Action action) {
            // Only the cache broadcast is handled. The pending resource opens on the broadcast for
            // its own id and is cleared then, so one broadcast opens it once.
            if (action.getName().equals("com.soltevex.teamleader.ACTION_CACHE_RESOURCE")) {
                if (view != null) {
                    view.onReady();
                }
                if (pendingResource != null
                        && new CacheResourceAction(action).getResourceId() == pendingResource.resourceId) {
                    openFile(pendingResource);
                    pendingResource = null;
                }
            }
        }
    };

    @Override
    public ActionListener getReceiver() {
        return eventListener;
    }

    public void stop() {
        session.unregisterReceiver(this);
        view = null;
    }

    /**
     * Dispatches on the type string, and any unlisted type, PDF included, shows the resource's
     * page URLs. Every branch, including a File still waiting for its cache, ends with the access
     * report below.
     */
    public void open(Resource resource) {
        if ("Content".equals(resource.type)) {
            openContent(resource);

        } else if ("External".equals(resource.type)) {
            session.getView().openUrl(resource.contentUrl);

        } else if ("Video".equals(resource.type)) {
            session.getView().openVideo(resource.getContentUrl());

        } else if ("Category".equals(resource.type)) {
            ScreenDestination destination = new ScreenDestination.ResourcesDestination(resource.resourceId, resource.title);
            session.showScreen(destination, true);

        } else if ("File".equals(resource.type)) {
            // A stale cache record also opens directly, using whatever the cache or the fallback
            // viewer gives.
            if (resource.isCached(session.getFileStore()) || resource.cache.isStale()) {
                openFile(resource);
            } else {
                pendingResource = resource;
                view.onBusy();
                CacheResourceAction cacheAction = new CacheResourceAction(resource.resourceId);
                session.sendToLongRunningService(cacheAction.toAction());
            }

        } else {
            // PDF resources also start a background cache request while their pages are shown.
            if ("PDF".equals(resource.type)) {
                downloadIfNeeded(resource);
            }
            String[] urls = resource.getPageUrls(session.getFileStore());
            session.getView().showPages(resource.title, urls, null);
        }

        ResourceAccessReport event = new ResourceAccessReport(resource.resourceId);
        session.sendToGamesService(event.toReportResourceAccessEvent());
    }

    public void start() {
        session.addReceiver("com.soltevex.teamleader.ACTION_CACHE_RESOURCE", this);
    }
}
