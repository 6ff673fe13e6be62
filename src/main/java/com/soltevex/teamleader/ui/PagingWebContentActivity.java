/*
 * Shows web content in a PageViewerFragment, either a set of URLs with a share URL or an HTML
 * body, passed in the intent extras that the two factory methods write. onCreate reads all four
 * extras, with unset ones coming back null, and hands them to the fragment. The toolbar gets the
 * title when one is present, plus an up arrow.
 */
package com.soltevex.teamleader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;

import com.soltevex.teamleader.R;

import common.BaseActivity;
import app.movement.ui.PageViewerFragment;

public class PagingWebContentActivity extends BaseActivity {

    /**
     * Sets the title, urls and share URL extras.
     */
    public static Intent createUrlsIntent(Context context, String title, String[] urls,
        String shareUrl) {
        Intent intent = new Intent(context, PagingWebContentActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("urls", urls);
        intent.putExtra("share_url", shareUrl);
        return intent;
    }

    /**
     * Sets only the title and HTML body, so urls and share_url read back as null in onCreate.
     */
    public static Intent createHtmlIntent(Context context, String title, String htmlBody) {
        Intent intent = new Intent(context, PagingWebContentActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("html_content", htmlBody);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get intent data
        final String title = getIntent().getStringExtra("title");
        final String[] urls = getIntent().getStringArrayExtra("urls");
        final String shareUrl = getIntent().getStringExtra("share_url");
        final String htmlBody = getIntent().getStringExtra("html_content");

        // The fragment is added only on first creation. After recreation, the fragment manager
        // restores the existing fragment, and skipping this keeps it and its state instead of
        // replacing it with a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_view, PageViewerFragment.newInstance(title, urls, shareUrl,
                    htmlBody)).commit();
        }

        // An empty or missing title leaves the toolbar title unchanged.
        if (!TextUtils.isEmpty(title)) {
            setToolbarTitle(title);
        }

        // enable up navigation on the toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
