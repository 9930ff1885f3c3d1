/*
 * Shows a web page from the EXTRA_URL extra, with the EXTRA_TITLE text in the toolbar, JavaScript
 * enabled and pull-to-refresh reloading the page. PageClient ties the refresh spinner to page
 * loads and sets pageLoaded once the first load finishes. From then on, link navigation is handed
 * to an external viewer. Title and URL are saved so a recreated screen loads the same page.
 */
package gr.valmevex.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.valmevex.R;
import gr.valmevex.utils.Navigator;

public class UrlActivity extends BaseActivity {
    private static final String TAG = UrlActivity.class.getSimpleName();
    private String title;
    private String url;
    private WebView webView;
    private boolean pageLoaded;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url);
        setToolbar(R.id.toolbar);

        if (savedInstanceState != null) {
            title = savedInstanceState.getString("EXTRA_TITLE", null);
            url = savedInstanceState.getString("EXTRA_URL", null);
        } else {
            // The starting intent must carry extras, because getExtras() is dereferenced directly;
            // a missing title is allowed.
            title = getIntent().getExtras().getString("EXTRA_TITLE");
            url = getIntent().getExtras().getString("EXTRA_URL");
        }

        // A missing URL is the one fatal case.
        if (url == null) {
            throw new IllegalStateException("URL was not provided to " + TAG + ".");
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        refreshLayout = findViewById(R.id.container_web_view);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the flag lets navigation during the reload stay in the WebView, as it
                // does on the first load.
                pageLoaded = false;
                webView.reload();
            }
        });

        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        pageLoaded = false;
        webView.loadUrl(url);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("EXTRA_TITLE", title);
        outState.putSerializable("EXTRA_URL", url);

        super.onSaveInstanceState(outState);
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Once the first page has loaded, further links open outside the app.
            if (pageLoaded) {
                Navigator.openUrlExternally(view.getContext(), url);
            }

            // Returning true stops the WebView from loading the link after it was opened
            // externally; false lets the WebView load it itself, as on the first page.
            return pageLoaded;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            refreshLayout.setRefreshing(false);
            // Set on every finished load, reloads included, so navigation after any completed page
            // goes outside the app.
            pageLoaded = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            refreshLayout.setRefreshing(true);
        }
    }
}
