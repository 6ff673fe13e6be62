/*
 * Describes a games resource such as a link, video, PDF or file, and works out how to show and
 * open it. toContentValues flattens it for the resources Uri, and getIconResId picks a drawable
 * from type and, for files, from the source extension. isCached and getPageUrls use the attached
 * ResourceCache and a FileStore to prefer a local copy that is newer than updated.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.soltevex.teamleader.R;
import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.content.ContentItem;
import app.files.FileStore;

public class Resource implements ContentItem {

    public static final Uri contentUri = GamesContentProvider.buildContentUri("resources");
    public long gamesId;
    public long eventId;
    public long parentId;
    public long resourceId;
    public String type;
    public String title;
    public String detail;
    public String imageUrl;
    public String contentUrl;
    public String sourceUrl;
    public String key;
    public Date updated = new Date(0);
    public Date lastAccess = new Date(0);
    public int displayOrder;
    public String contents;
    public int pageCount;
    public boolean featured = false;

    /**
     * Not written by toContentValues; when null, isCached is false and getPageUrls uses
     * contentUrl.
     */
    public ResourceCache cache;

    /**
     * Not written by toContentValues; getDisciplines returns this same list, so changes made by
     * the caller change the resource.
     */
    private List<Discipline> disciplines = new ArrayList<>();

    public Resource() {
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("resource_id", resourceId);
        values.put("resource_games_id", gamesId);
        values.put("resource_event_id", eventId);
        values.put("resource_parent_id", parentId);
        values.put("resource_title", title);
        values.put("resource_detail", detail);
        values.put("resource_content_url", contentUrl);
        values.put("resource_image_url", imageUrl);
        values.put("resource_source_url", sourceUrl);
        values.put("resource_page_count", pageCount);
        values.put("resource_display_order", displayOrder);
        values.put("resource_type", type);
        values.put("resource_updated", updated.getTime());
        values.put("resource_key", key);
        values.put("resource_last_access", lastAccess.getTime());
        values.put("resource_contents", contents);
        values.put("resource_is_featured", featured ? 1 : 0);

        return values;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    public List<Discipline> getDisciplines() {
        return disciplines;
    }

    public int getIconResId() {
        // Type matching is exact and case-sensitive; an unknown or null type falls through to the
        // generic file icon.
        if ("External".equals(type) || "Internal".equals(type)) return R.drawable.ic_resource_url;
        if ("Video".equals(type)) return R.drawable.ic_resource_video;
        if ("Category".equals(type)) return R.drawable.ic_resource_category;
        if ("PDF".equals(type)) return R.drawable.ic_resource_pdf;
        if ("File".equals(type)) {
            // A File with no source URL gets the generic icon, which also keeps the extension
            // lookup below from running on null.
            if (TextUtils.isEmpty(sourceUrl)) return R.drawable.ic_resource_file;
            // icon chosen by the source file's extension
            String ext = sourceUrl.substring(sourceUrl.lastIndexOf(".") + 1).toLowerCase();
            // For "docs/Report.PDF" the text after the last dot gives "pdf". With no dot,
            // lastIndexOf gives -1, so the whole URL is used and lands in default.
            switch (ext) {
                case "avi":
                case "mov":
                case "mp4":
                    return R.drawable.ic_resource_video;
                case "aiff":
                case "mp3":
                case "wav":
                case "m4a":
                    return R.drawable.ic_resource_audio;
                case "gif":
                case "jpg":
                case "jpeg":
                case "png":
                case "svg":
                case "tif":
                case "tiff":
                    return R.drawable.ic_resource_image;
                case "pdf":
                    return R.drawable.ic_resource_pdf;
                case "doc":
                case "docx":
                    return R.drawable.ic_resource_word;
                case "ppt":
                case "pptx":
                    return R.drawable.ic_resource_powerpoint;
                case "xls":
                case "xlsx":
                    return R.drawable.ic_resource_excel;
                default:
                    return R.drawable.ic_resource_file;
            }
        }

        return R.drawable.ic_resource_file;
    }

    public boolean isCached(FileStore fileStore) {
        // All three must hold: a cache row, a cache time strictly after updated, and the file
        // present. Equal times count as not cached, as does a cache whose dateCached is still the
        // epoch.
        return (cache != null) && cache.dateCached.after(updated) && fileStore.exists(cache.getRelativePath());
    }

    public boolean isAccessStale() {
        // True when the resource has never been opened (null or epoch lastAccess) or was updated
        // after the last access.
        return (lastAccess == null) || lastAccess.getTime() == 0 || updated.after(lastAccess);
    }

    public String[] getPageUrls(FileStore fileStore) {
        // With no page count the single URL is contentUrl, even when a cached copy exists.
        if (pageCount == 0) return new String[] { contentUrl };
        String[] urls = new String[pageCount];
        String baseUrl = contentUrl;
        if (isCached(fileStore)) baseUrl = "file://" + fileStore.getAbsolutePath(cache.getRelativePath());
        for (int i = 0; i < pageCount; i++) {
            // Pages are numbered from 1 and padded to five digits, so pageCount 3 gives base +
            // "/pg00001.html" through "/pg00003.html"; Locale.US keeps the digits ASCII.
            urls[i] = baseUrl + String.format(Locale.US, "/pg%05d.html", i + 1);
        }
        return urls;
    }

    public String getContentUrl() {
        return contentUrl;
    }
}
