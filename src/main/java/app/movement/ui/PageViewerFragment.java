/*
 * Shows one or more web pages in a ViewPager, built from fragment arguments: a title, a URL list,
 * an optional share URL and optional inline HTML. onCreate reads the arguments, onCreateView wires
 * the prev and next buttons, the page spinner and the pager, and onActivityCreated builds the page
 * adapter and the spinner entries, so setupPager runs only after the views exist. The buttons, the
 * spinner and the pager all move the same current page, and each of these paths ends in
 * updateNavButtons. When inline HTML is given, the pager shows a single page.
 */
package app.movement.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soltevex.teamleader.GamesApplication;
import com.soltevex.teamleader.R;
import com.soltevex.teamleader.ui.MainActivity;

import app.core.SessionController;
import app.core.UriHandler;

import java.util.Locale;

public class PageViewerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_URLS = "urls";
    private static final String PARAM_SHARE_URL = "share_url";
    private static final String PARAM_HTML = "html_content";

    private String title;
    /**
     * Not null after onCreate, because missing arguments yield an empty array.
     */
    private String[] urls;
    private String shareUrl;
    private String htmlContent;
    private ViewPager pager;
    private View pagerControls;

    private View prevButton;
    private View nextButton;

    private Spinner pageSpinner;

    /**
     * The share text is the title and the share URL on separate lines.
     */
    private Intent createShareIntent() {
        Intent i = new Intent(Intent.ACTION_SEND);
        String shareMessage = String.format(Locale.getDefault(), "%s \n%s", title, shareUrl);
        i.putExtra(Intent.EXTRA_TEXT, shareMessage);
        i.setType("text/plain");
        return i;
    }

    /**
     * The values go into the arguments Bundle so that they survive fragment recreation, which is
     * why onCreate reads them from there.
     */
    public static PageViewerFragment newInstance(String title, String[] urls, String shareUrl, String htmlContent) {
        PageViewerFragment fragment = new PageViewerFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putStringArray(PARAM_URLS, urls);
        args.putString(PARAM_SHARE_URL, shareUrl);
        args.putString(PARAM_HTML, htmlContent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The link handler comes from the application's session controller, so in-page links can be
     * routed by the app.
     */
    private void setupPager() {
        SessionController controller =
                ((GamesApplication) getActivity().getApplication()).getSessionController();

        WebPageAdapter adapter = new WebPageAdapter(this, this.urls, this.htmlContent, controller.getDeepLinkHandler());
        pager.setAdapter(adapter);
        // The navigation controls appear only when there is more than one URL.
        pagerControls.setVisibility(urls.length > 1 ? View.VISIBLE : View.GONE);
        String[] spinnerValues = new String[urls.length];

        for (int i = 0; i < urls.length; i++) {
            // Labels are 1-based and padded with spaces; for example, three URLs give "   1 ", "
            // 2 " and "   3 ".
            spinnerValues[i] = "   " + (i + 1) + " ";
        }

        ArrayAdapter<String> adapterForSpinner = new PageNumberAdapter(getActivity());
        adapterForSpinner.addAll(spinnerValues);
        pageSpinner.setAdapter(adapterForSpinner);
        updateNavButtons();
    }

    /**
     * Hides prev on the first page and next on the last one. With a single URL both are hidden,
     * and the whole control group is gone in that case anyway.
     */
    public void updateNavButtons() {
        int position = pager.getCurrentItem();
        prevButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(position == urls.length - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setScreenTitle(title);
        }
        setupPager();
    }

    /**
     * Moves one page and refreshes the arrows; clicks from any other view return early without a
     * refresh.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next: {
                int currentPosition = pager.getCurrentItem();
                if (currentPosition < urls.length) {
                    pager.setCurrentItem(currentPosition + 1);
                }
                break;
            }

            case R.id.btn_prev: {
                int currentPosition = pager.getCurrentItem();
                if (currentPosition > 0) {
                    pager.setCurrentItem(currentPosition - 1);
                }
                break;
            }
            default:
                return;
        }
        updateNavButtons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            title = b.getString(PARAM_TITLE);
            urls = b.getStringArray(PARAM_URLS);
            shareUrl = b.getString(PARAM_SHARE_URL);
            htmlContent = b.getString(PARAM_HTML);
        }
        // A missing URL array becomes empty, so later length checks need no null test.
        if (urls == null) {
            urls = new String[0];
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_share, menu);
        MenuItem item = menu.findItem(R.id.action_share);
        // The share action is hidden when no share URL was given; otherwise its provider is primed
        // with the share intent.
        if (TextUtils.isEmpty(shareUrl)) {
            item.setVisible(false);
        } else {

            ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
            provider.setShareIntent(createShareIntent());
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webpageviewer, container, false);
        pagerControls = rootView.findViewById(R.id.grp_pager_controls);
        prevButton = rootView.findViewById(R.id.btn_prev);
        nextButton = rootView.findViewById(R.id.btn_next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        pageSpinner = rootView.findViewById(R.id.spn_page);
        pageSpinner.setOnItemSelectedListener(this);
        pager = rootView.findViewById(R.id.vp_webview);
        pager.addOnPageChangeListener(this);
        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Detach the page listener so the spinner and the pager don't update each other in a loop
        pager.removeOnPageChangeListener(this);
        pager.setCurrentItem(position);
        pager.addOnPageChangeListener(this);
        updateNavButtons();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The same guard as in onItemSelected, from the pager side: the spinner's listener is removed
     * around setSelection, so the change isn't handled as a user pick.
     */
    @Override
    public void onPageSelected(int position) {
        pageSpinner.setOnItemSelectedListener(null);
        pageSpinner.setSelection(position);
        pageSpinner.setOnItemSelectedListener(this);
        updateNavButtons();
    }

    /**
     * Page-number adapter using a wrapped item layout for the closed spinner and the platform
     * dropdown row.
     */
    public static class PageNumberAdapter extends ArrayAdapter {
        PageNumberAdapter(Context context) {
            super(context, R.layout.item_number_wrapped_spinner);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    /**
     * Each page is inflated fresh in instantiateItem and removed in destroyItem; the page view
     * itself is the key object, which isViewFromObject compares by identity.
     */
    public static class WebPageAdapter extends PagerAdapter {

        private Fragment fragment;
        private LayoutInflater inflater;
        private String[] urls;
        private String htmlContent;
        private UriHandler linkResolver;

        WebPageAdapter(Fragment fragment, String[] urls, String htmlContent, UriHandler linkResolver) {
            this.fragment = fragment;
            this.inflater = LayoutInflater.from(fragment.getContext());
            this.urls = urls;
            this.htmlContent = htmlContent;
            this.linkResolver = linkResolver;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Inline HTML gives exactly one page whatever the URL count; otherwise there is one
            // page per URL.
            return !TextUtils.isEmpty(htmlContent) ? 1 : urls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = inflater.inflate(R.layout.content_fullscreen_webview,
                    container, false);
            WebView webView = pageView.findViewById(R.id.fullscreen_content);
            final ProgressBar progress = pageView.findViewById(R.id.loading_web);

            // The stock user agent gets an app suffix appended. JavaScript, DOM storage, the wide
            // viewport and pinch zoom are turned on, while the on-screen zoom buttons stay hidden.
            WebSettings webViewSettings = webView.getSettings();
            String userAgentString = webViewSettings.getUserAgentString();
            userAgentString += " team.pocket.android";
            webViewSettings.setUserAgentString(userAgentString);
            webViewSettings.setUseWideViewPort(true);
            webViewSettings.setSupportZoom(true);
            webViewSettings.setLoadWithOverviewMode(true);
            webViewSettings.setJavaScriptEnabled(true);
            webViewSettings.setDomStorageEnabled(true);
            webViewSettings.setBuiltInZoomControls(true);
            webViewSettings.setDisplayZoomControls(false);

            // The progress bar tracks each page load: it is shown when loading starts and hidden
            // when it finishes.
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progress.setVisibility(View.GONE);
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progress.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // A link is kept out of the WebView when the app's handler claims it;
                    // otherwise the default WebViewClient decision applies.
                    return ((linkResolver != null
                            && linkResolver.handleUri(fragment.getActivity(), request.getUrl()))
                            || super.shouldOverrideUrlLoading(view, request));
                }
            });
            webView.setWebChromeClient(new WebChromeClient());

            if (!TextUtils.isEmpty(htmlContent)) {
                // HTML is loaded with a fixed base URL so that relative references resolve against
                // it; the last argument is the history URL.
                webView.loadDataWithBaseURL("internal://html/", htmlContent, "text/html", "utf-8", "/");
            } else {
                // Each pager position maps to the URL with the same index.
                webView.loadUrl(urls[position]);
            }
            // The page is added to the container here, and destroyItem removes it again.
            container.addView(pageView);

            return pageView;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }
    }
}
