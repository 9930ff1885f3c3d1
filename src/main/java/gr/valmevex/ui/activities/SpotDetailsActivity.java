/*
 * Shows one place with its logo, name, type, point total and map marker, plus a paged list of
 * products that can be redeemed there. Redeeming is a small state machine kept in RedeemState.
 * Confirming a product moves it to REDEEM_PRODUCT_SELECTED, and refreshRedeemState then sends the
 * redeem request. RedeemCallback moves it to REDEEM_REQUEST_SENT and takes the cost off points.
 * RedeemState and points are saved with the instance state, and onResume replays
 * refreshRedeemState, so dialogs dismissed in onPause come back at the right step. The place and
 * its remaining points go back to the caller as the result on back, on up and after the final
 * dialog.
 */
package gr.valmevex.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.mikhaellopez.circularimageview.CircularImageView;

import gr.valmevex.AccountManager;
import gr.valmevex.ApiCallback;
import gr.valmevex.Callback;
import gr.valmevex.R;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.PlaceRecord;
import gr.valmevex.model.RedeemProduct;
import gr.valmevex.network.task.GetRedeemProductsTask;
import gr.valmevex.network.task.RedeemStoreTask;
import gr.valmevex.ui.adapters.RewardAdapter;
import gr.valmevex.ui.dialogs.ConfirmRedeemDialog;
import gr.valmevex.ui.dialogs.LoadingDialog;
import gr.valmevex.ui.dialogs.RedeemResultDialog;
import gr.valmevex.utils.MapUtils;

import java.io.Serializable;
import java.util.List;

public class SpotDetailsActivity extends BaseActivity implements OnMapReadyCallback {
    private static final String TAG = SpotDetailsActivity.class.getSimpleName();
    private PlaceRecord spot;
    private RedeemState redeemState;
    /**
     * Points left at this place; they start at the place's total and drop by the cost of each
     * redeemed product.
     */
    private int points;
    private RewardAdapter adapter;
    private SuperRecyclerView recyclerView;
    private CircularImageView logoImage;
    private TextView nameLabel;
    private TextView typeLabel;
    private TextView pointsLabel;
    private GoogleMap googleMap;
    private GetRedeemProductsTask productsRequest;
    /**
     * The redeem request in flight, so a resume while it is out does not send it again.
     */
    private RedeemStoreTask redeemRequest;
    /**
     * Set once a page comes back empty; from then on load-more requests stop until refreshProducts
     * clears it.
     */
    private boolean endReached;
    /**
     * 1-based number of the last product page requested.
     */
    private int page;
    private AdapterListener adapterListener;
    private ProductSelectionListener productSelectionListener;
    private ResultCallback resultListener;
    private ConfirmRedeemDialog productDialog;
    private RedeemResultDialog resultDialog;
    private LoadingDialog redeemProgressDialog;

    /**
     * Only sets the result. Callers that leave the screen call finish() themselves, and the up
     * button leaves that to the default handling.
     */
    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("EXTRA_SPOT", spot);
        data.putExtra("EXTRA_SPOT_POINTS", points);

        if (getParent() == null) {
            setResult(Activity.RESULT_OK, data);
        } else {
            getParent().setResult(Activity.RESULT_OK, data);
        }
    }

    private void selectProduct(RedeemProduct product) {
        showProductDialog(product);
    }

    private void replaceProducts(final List<RedeemProduct> products) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setRewards(products);
            }
        });
    }

    private void refreshRedeemState() {
        // redeemState must be non-null; onCreate either creates it fresh or reads it from the
        // saved bundle.
        switch (redeemState.getState()) {
            case INITIAL:
                dismissRedeemProgress();
                break;
            case REDEEM_PRODUCT_SELECTED:
                showRedeemProgress();
                // Sends the access token, this place's id and the id of the chosen product, unless
                // that request is already out. The progress dialog stays up until RedeemCallback
                // moves the state on.
                if (redeemRequest == null) {
                    redeemRequest = new RedeemStoreTask(AccountManager.getInstance().getAccessToken(), spot.getId(), redeemState.getProduct().getId());
                    redeemRequest.executeAsync(new RedeemCallback());
                }
                break;
            case REDEEM_REQUEST_SENT:
                dismissRedeemProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because RedeemCallback can reach this; the adapter
                        // gets the reduced points before the result dialog opens.
                        adapter.setUserPoints(points);
                        pointsLabel.setText(points + "p");
                        showResultDialog(redeemState.getProduct());
                    }
                });
                break;
            default:
                break;
        }
    }

    private void showProductDialog(RedeemProduct product) {
        // The dialog and its listener are built on first use only; dismissProductDialog clears
        // both, so the next selection builds them again.
        if (productDialog == null) {
            productSelectionListener = new ProductSelectionListener(product);
            productDialog = new ConfirmRedeemDialog(this, product);
            productDialog.setListener(productSelectionListener);
        }

        productDialog.show();
    }

    private void appendProducts(final List<RedeemProduct> products) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addRewards(products);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Locks on the activity, the same monitor refreshProducts and loadNextPage use.
        synchronized (this) {
            googleMap = map;

            // Places without coordinates get a map with no marker and no camera update.
            if (spot.hasCoordinates()) {
                LatLng position = new LatLng(spot.getLatitude(), spot.getLongitude());
                BitmapDescriptor markerIcon = MapUtils.createMarkerIcon(this, R.drawable.ic_poi);
                googleMap.addMarker(new MarkerOptions().icon(markerIcon).position(position));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14));
            }
        }
    }

    private void addMapFragment() {
        // Looks the fragment up by the "map" tag, so the onResume that calls this every time adds
        // it only once; the map callback is requested until a map arrives, also from a fragment
        // restored after recreation.
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag("map");

        if (fragment == null) {
            fragment = SupportMapFragment.newInstance(new GoogleMapOptions().mapType(GoogleMap.MAP_TYPE_NORMAL).liteMode(true));
            getSupportFragmentManager().beginTransaction().replace(R.id.container_map, fragment, "map").commit();
        }
        if (googleMap == null) {
            fragment.getMapAsync(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports the place and the current points, so the caller sees a deduction
        // even if the final dialog was never closed.
        returnResult();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_details);
        setToolbar(R.id.toolbar);

        // The saved points replace the place's total, so a deduction made before recreation is
        // kept.
        if (savedInstanceState != null) {
            spot = getBundleExtra(savedInstanceState, "EXTRA_SPOT", PlaceRecord.class);
            redeemState = getBundleExtra(savedInstanceState, "EXTRA_REDEEM_STATE", RedeemState.class);
            points = savedInstanceState.getInt("EXTRA_SPOT_POINTS", 0);
        } else {
            spot = getExtra("EXTRA_SPOT", PlaceRecord.class);
            redeemState = new RedeemState();
            points = spot != null ? spot.getTotal() : 0;
        }

        // The place must come from the intent or the saved bundle, because everything below reads
        // from it.
        if (spot == null) {
            throw new IllegalStateException("Spot object was not provided to " + TAG + ".");
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(spot.getName());
        getSupportActionBar().setSubtitle(spot.getType());
        adapter = new RewardAdapter(this);
        adapter.setUserPoints(spot.getTotal());
        adapterListener = new AdapterListener();

        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshProducts();
            }
        });
        // Scrolling near the end of the list asks for the next page through loadNextPage.
        recyclerView.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int pos, int total, int scrollY) {
                loadNextPage();
            }
        }, 1);
        recyclerView.setAdapter(adapter);

        logoImage = findViewById(R.id.img_logo);
        nameLabel = findViewById(R.id.lbl_name);
        typeLabel = findViewById(R.id.lbl_type);
        pointsLabel = findViewById(R.id.lbl_distance_points);

        Drawable placeholder = android.support.v7.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_spot_placeholder);

        // With no image URL the placeholder is set directly and no image load is made.
        if (!TextUtils.isEmpty(spot.getLogoUrl())) {
            Picasso.with(this)
                .load(spot.getLogoUrl())
                .placeholder(placeholder)
                .error(placeholder)
                .into(logoImage);
        } else {
            logoImage.setImageDrawable(placeholder);
        }

        nameLabel.setText(spot.getName());
        typeLabel.setText(spot.getType());
        // A null total shows as 0; a total of 120, for example, reads "120p".
        pointsLabel.setText((spot.getTotal() != null ? spot.getTotal() : 0) + "p");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                returnResult();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The adapter listener and all dialogs are dropped while paused, so callbacks cannot open
        // dialogs on a hidden window. redeemState keeps the step, so onResume can rebuild them.
        adapter.setOnRedeemListener(null);
        dismissProductDialog();
        dismissResultDialog();
        dismissRedeemProgress();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.setOnRedeemListener(adapterListener);

        // Only an empty list triggers a load, so pages already fetched survive a pause and resume.
        if (adapter.getItemCount() == 0) {
            refreshProducts();
        }

        addMapFragment();
        // A restored REDEEM_PRODUCT_SELECTED sends the redeem request again, unless this screen
        // has it out already, and REDEEM_REQUEST_SENT reopens the result dialog.
        refreshRedeemState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("EXTRA_SPOT", spot);
        outState.putSerializable("EXTRA_REDEEM_STATE", redeemState);
        outState.putInt("EXTRA_SPOT_POINTS", points);
        super.onSaveInstanceState(outState);
    }

    private void showResultDialog(RedeemProduct product) {
        if (resultDialog == null) {
            resultListener = new ResultCallback();
            resultDialog = new RedeemResultDialog(this, spot, product);
            resultDialog.setListener(resultListener);
        }

        resultDialog.show();
    }

    /**
     * Restarts paging from page 1 with 5 products per page. It cancels any request in flight,
     * whether for the first page or a later one, and clears endReached.
     */
    private void refreshProducts() {
        synchronized (this) {
            recyclerView.getSwipeToRefresh().setRefreshing(true);

            if (productsRequest != null) {
                recyclerView.setLoadingMore(false);
                productsRequest.interruptIfPending();
            }

            productsRequest = new GetRedeemProductsTask(AccountManager.getInstance().getAccessToken(), spot.getId(), 1, 5);
            page = 1;
            endReached = false;
            productsRequest.executeAsyncWithListener(new ProductsCallback(true));
        }
    }

    /**
     * For example, once page 1 has loaded, the next call cancels any pending request and asks for
     * page 2 with size 5. After endReached is set, or while a refresh is still loading page 1, no
     * further request is made.
     */
    private void loadNextPage() {
        synchronized (this) {
            if (endReached || recyclerView.getSwipeToRefresh().isRefreshing()) {
                recyclerView.hideMoreProgress();
            } else {
                if (productsRequest != null) {
                    productsRequest.interruptIfPending();
                }

                page++;
                productsRequest = new GetRedeemProductsTask(AccountManager.getInstance().getAccessToken(), spot.getId(), page, 5);
                productsRequest.executeAsyncWithListener(new ProductsCallback(false));
            }
        }
    }

    /**
     * Clearing productsRequest marks that no request is in flight, so the next refresh or page
     * load has nothing to cancel.
     */
    private void stopRefreshing() {
        final GetRedeemProductsTask finished = productsRequest;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (SpotDetailsActivity.this) {
                    recyclerView.getSwipeToRefresh().setRefreshing(false);
                    // A request started since then keeps its task, so that it can still be
                    // cancelled.
                    if (productsRequest == finished) {
                        productsRequest = null;
                    }
                }
            }
        });
    }

    private void stopLoadingMore() {
        final GetRedeemProductsTask finished = productsRequest;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (SpotDetailsActivity.this) {
                    recyclerView.hideMoreProgress();
                    if (productsRequest == finished) {
                        productsRequest = null;
                    }
                }
            }
        });
    }

    private void dismissProductDialog() {
        // The listener is unhooked before dismiss, so the dismissed dialog can no longer call into
        // this activity. Both references are nulled so the next show builds a fresh dialog.
        if (productDialog != null) {
            productSelectionListener = null;
            productDialog.setListener(null);
            productDialog.dismiss();
            productDialog = null;
        }
    }

    private void dismissResultDialog() {
        if (resultDialog != null) {
            resultListener = null;
            resultDialog.setListener(null);
            resultDialog.dismiss();
            resultDialog = null;
        }
    }

    private void showRedeemProgress() {
        if (redeemProgressDialog == null) {
            redeemProgressDialog = new LoadingDialog(this);
        }

        redeemProgressDialog.show();
    }

    private void dismissRedeemProgress() {
        if (redeemProgressDialog != null) {
            redeemProgressDialog.dismiss();
            redeemProgressDialog = null;
        }
    }

    private void clearSession() {
        // Called when a products request fails with an expired token, so the account is marked as
        // needing to sign in again.
        AccountManager.getInstance().setReauthRequired();
    }

    /**
     * The steps of a redeem: nothing chosen yet; product confirmed and request being sent; request
     * succeeded and result dialog due.
     */
    private static enum RedeemStep {
        INITIAL, REDEEM_PRODUCT_SELECTED, REDEEM_REQUEST_SENT
    }

    /**
     * Serializable so the whole step, with the chosen product, is stored under EXTRA_REDEEM_STATE
     * and restored on recreation.
     */
    private static class RedeemState implements Serializable {
        private RedeemStep state;
        private RedeemProduct product;

        public RedeemState() {
            reset();
        }

        public RedeemStep getState() {
            return this.state;
        }

        public void setProduct(RedeemProduct product) {
            this.product = product;
        }

        public void setState(RedeemStep state) {
            this.state = state;
        }

        public RedeemProduct getProduct() {
            return this.product;
        }

        /**
         * Goes back to INITIAL with no product, the state in which refreshRedeemState only
         * dismisses the progress dialog.
         */
        public void reset() {
            this.state = RedeemStep.INITIAL;
            this.product = null;
        }
    }

    /**
     * firstPage chooses between two paths: replace the list and stop the refresh spinner, or
     * append to it and stop the load-more indicator.
     */
    private class ProductsCallback implements Callback<List<RedeemProduct>> {
        private boolean firstPage;

        public ProductsCallback(boolean firstPage) {
            this.firstPage = firstPage;
        }

        @Override
        public void onFailure(Exception error) {
            // The toast shows for any failure; when the cause is an expired token, the session is
            // cleared as well.
            showToast(R.string.spot_details_products_error_request);

            if (error.getCause() instanceof TokenExpiredException) {
                clearSession();
            }

            if (firstPage) {
                stopRefreshing();
            } else {
                page--;
                stopLoadingMore();
            }
        }

        @Override
        public void onSuccess(List<RedeemProduct> records) {
            // An empty page marks the end, so the next load-more only stops its indicator; a
            // non-empty page never clears the flag.
            if (records.isEmpty()) {
                endReached = true;
            }

            if (firstPage) {
                replaceProducts(records);
                stopRefreshing();
            } else {
                appendProducts(records);
                stopLoadingMore();
            }
        }
    }

    private class RedeemCallback implements ApiCallback {
        @Override
        public void onSuccess() {
            redeemRequest = null;
            redeemState.setState(RedeemStep.REDEEM_REQUEST_SENT);
            // Takes the cost off before refreshing so the adapter and the returned result see the
            // new total; for example, 100 points minus a cost of 30 leaves 70.
            points -= redeemState.getProduct().getPoints();
            refreshRedeemState();
        }

        @Override
        public void onFailure(Exception error) {
            showToast(R.string.spot_details_redeem_error_request);
            redeemRequest = null;
            // Resetting to INITIAL makes refreshRedeemState dismiss the progress dialog, so the
            // user can choose a product again.
            redeemState.reset();
            refreshRedeemState();
        }
    }

    private class ProductSelectionListener implements ConfirmRedeemDialog.ConfirmListener {
        private RedeemProduct product;

        public ProductSelectionListener(RedeemProduct product) {
            this.product = product;
        }

        @Override
        public void onConfirm() {
            dismissProductDialog();
            // Both the step and the product are set before refreshRedeemState, which reads the
            // product's id to build the request.
            redeemState.setState(RedeemStep.REDEEM_PRODUCT_SELECTED);
            redeemState.setProduct(product);
            refreshRedeemState();
        }

        @Override
        public void onCancel() {
            dismissProductDialog();
            // Cancelling returns to INITIAL, which only makes sure no redeem progress dialog is
            // showing.
            redeemState.reset();
            refreshRedeemState();
        }
    }

    private class AdapterListener implements RewardAdapter.OnRewardRedeemListener {
        @Override
        public void onRewardRedeem(RedeemProduct product) {
            selectProduct(product);
        }
    }

    /**
     * Final step: closes the result dialog, resets the step so nothing is replayed, and leaves
     * with the updated points as the result.
     */
    private class ResultCallback implements RedeemResultDialog.DoneListener {
        @Override
        public void onDone() {
            dismissResultDialog();
            redeemState.reset();
            returnResult();
            finish();
        }
    }
}
