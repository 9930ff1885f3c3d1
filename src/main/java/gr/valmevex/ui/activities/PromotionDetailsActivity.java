/*
 * Shows a promotion's web page in an in-app WebView with pull-to-refresh. The Promotion comes from
 * the launching intent, or from saved state after recreation, and onCreate throws if neither has
 * one. A pageLoaded flag, shared by the refresh listener and the web view client, decides how
 * links are handled: navigation before a load finishes stays in the view, while later link taps
 * open outside the app.
 */
package gr.valmevex.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.valmevex.R;
import gr.valmevex.model.Promotion;
import gr.valmevex.utils.Navigator;

public class PromotionDetailsActivity extends BaseActivity {

    private static final String TAG = PromotionDetailsActivity.class.getSimpleName();

    private static final String EXTRA_PROMOTION = "EXTRA_PROMOTION";

    private Promotion promotion;
    private WebView webView;

    private boolean pageLoaded;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_details);
        setToolbar(R.id.toolbar);

        if (savedInstanceState != null) {
            promotion = getBundleExtra(savedInstanceState, EXTRA_PROMOTION, Promotion.class);
        } else {
            promotion = getExtra(EXTRA_PROMOTION, Promotion.class);
        }
        // Fails fast when neither source has a promotion, since both the title and the URL come
        // from it.
        if (promotion == null) {
            throw new IllegalStateException("Promotion object was not provided to " + TAG + ".");
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(promotion.getTitle());

        refreshLayout = findViewById(R.id.container_web_view);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset before reloading so redirects during the reload stay in the view instead
                // of opening outside.
                pageLoaded = false;
                webView.reload();
            }
        });

        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new PromotionWebViewClient());
        webView.setPadding(0, 0, 0, 0);
        // Combined with the wide viewport and overview mode set below, the page starts zoomed out
        // to its full width.
        webView.setInitialScale(1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);

        pageLoaded = false;
        webView.loadUrl(promotion.getUrl());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EXTRA_PROMOTION, promotion);
        super.onSaveInstanceState(outState);
    }

    private class PromotionWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the spinner started in onPageStarted and lets later link taps leave the app.
            refreshLayout.setRefreshing(false);
            pageLoaded = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            refreshLayout.setRefreshing(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Once the page has loaded, followed links open outside the web view
            if (pageLoaded) {
                Navigator.openUrlExternally(view.getContext(), url);
            }
            // Returning true cancels the load in this view after the URL has been handed out;
            // returning false lets it load here.
            return pageLoaded;
        }
    }
}
