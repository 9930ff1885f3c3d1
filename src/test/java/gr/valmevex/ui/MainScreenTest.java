/*
 * Drives the main screen and the store details screen with Robolectric: each test logs in, builds
 * MainActivity or SpotDetailsActivity, and then acts as a user on the pager's tab fragments, the
 * SuperRecyclerView lists, MaterialDialogs and the Google map fragment. The controller and main
 * fields are set by openMain, so every helper that reads main or the pager must run after it.
 * Views fed by the server are checked through waitFor conditions rather than read once. Several
 * tests change server or account state directly (RedeemStoreTask, a saved token, the reauth flag)
 * and then check that the screen follows.
 */
package gr.valmevex.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.sbrukhanda.fragmentviewpager.FragmentViewPager;
import com.sbrukhanda.fragmentviewpager.adapters.FragmentPagerAdapter;

import gr.valmevex.AccountManager;
import gr.valmevex.LocationTracker;
import gr.valmevex.PreferenceHelper;
import gr.valmevex.R;
import gr.valmevex.ServerTest;
import gr.valmevex.model.PlaceRecord;
import gr.valmevex.model.RedeemProduct;
import gr.valmevex.network.task.NearbyStoresTask;
import gr.valmevex.network.task.RedeemStoreTask;
import gr.valmevex.ui.activities.LoginActivity;
import gr.valmevex.ui.activities.MainActivity;
import gr.valmevex.ui.activities.SpotDetailsActivity;
import gr.valmevex.ui.adapters.RewardAdapter;
import gr.valmevex.ui.checkin.CheckInFragment;
import gr.valmevex.ui.checkin.HomeFragment;
import gr.valmevex.ui.checkin.InboxFragment;
import gr.valmevex.ui.checkin.SettingsFragment;
import gr.valmevex.ui.checkin.SpotsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs, Home, Map and store details with redeem, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTest {

    /**
     * Store names in the order the first page of the Home list lays them out; reused after a
     * refresh or a scroll back to confirm the top rows are on screen again.
     */
    private static final List<String> HOME_ROWS = Arrays.asList("Syntagma Coffee House", "Plaka Bakery", "Kifisia Books");

    /**
     * Kept beside main so the expired-token test can pause, stop and later restart the main
     * activity around a store details screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void openMain() throws InterruptedException {
        // Login comes first, so MainActivity is created with a session; setup() then takes the
        // activity through create, start and resume.
        loginByEmail();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private FragmentViewPager pager() {
        return main.findViewById(R.id.pager_fragments);
    }

    private Fragment tab(int position) {
        // The cast relies on the pager holding the fragmentviewpager FragmentPagerAdapter; the
        // tests treat position 0 as Home and position 1 as the fragment that hosts the Map tab's
        // list and map.
        return ((FragmentPagerAdapter) pager().getAdapter()).getFragment(position);
    }

    private static SuperRecyclerView list(Activity activity) {
        // Used for SpotDetailsActivity, whose product list sits directly in the activity's layout.
        return activity.findViewById(R.id.list);
    }

    private SuperRecyclerView list(int tab) {
        // getView() is null until the tab's fragment has created its view, so this only works for
        // tabs the pager has already built.
        return tab(tab).getView().findViewById(R.id.list);
    }

    /** The given label of each row shown. */
    private static List<String> rows(SuperRecyclerView list, int labelId) {
        // Only the RecyclerView's laid-out children are read, not the adapter's items, so the
        // result holds just the rows on screen; rows scrolled away drop out, which is why tests
        // scroll back to position 0 before checking names again. Every child must contain a
        // TextView with labelId, or this throws.
        RecyclerView recycler = list.getRecyclerView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(((TextView) recycler.getChildAt(i).findViewById(labelId)).getText().toString());
        }
        return texts;
    }

    private static void waitForRows(final SuperRecyclerView list, final int labelId, final List<String> expected)
            throws InterruptedException {
        // equals on the whole list means order and count must both match: if one more or one fewer
        // row is laid out, the wait does not end.
        waitFor("rows " + expected, () -> rows(list, labelId).equals(expected));
    }

    private static View row(SuperRecyclerView list, int position) {
        // position is a child index among the laid-out views, not an adapter position; the two
        // agree only while the list is scrolled to its top.
        return list.getRecyclerView().getChildAt(position);
    }

    private static void pullToRefresh(SuperRecyclerView list) {
        // The refresh callback is read from the SwipeRefreshLayout's private field "mListener" by
        // reflection and called directly, which runs the same refresh a swipe gesture would
        // without simulating touch; a support library without that field name breaks this helper.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(list.getSwipeToRefresh(), "mListener");
        listener.onRefresh();
    }

    private static void assertOpensDetailsOf(Activity activity, String name) throws InterruptedException {
        // Consumes the next started intent of the given activity, so each click that opens a store
        // must be checked before the next one.
        Intent intent = nextStarted(activity);
        assertEquals(SpotDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(name, ((PlaceRecord) intent.getSerializableExtra("EXTRA_SPOT")).getName());
    }

    /** The showing dialog whose text holds the given text. */
    private static MaterialDialog dialogWith(final String text) throws InterruptedException {
        // The condition looks only at the latest dialog: it must be showing and some TextView in
        // its window must contain text. The same latest dialog is returned afterwards, and the
        // cast fails if it is not a MaterialDialog.
        waitFor("a dialog with " + text, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && holdsText(dialog.getWindow().getDecorView(), text);
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search over the view tree with a substring match, so a dialog message that
     * merely mentions "Espresso" counts; it stops at the first match.
     */
    private static boolean holdsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (holdsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the dialog, then closes it and clears the flag for the next case. */
    private void expectUnauthorizedDialog() throws InterruptedException {
        // The title is read from the app's resources, so the check follows any translation; the
        // dialog is dismissed before the flag is cleared, so the next step of the same test can
        // raise and detect a fresh dialog.
        MaterialDialog dialog = dialogWith(main.getString(R.string.main_user_unauthorized_title));
        assertTrue(AccountManager.getInstance().isReauthRequired());
        dialog.dismiss();
        AccountManager.getInstance().clearReauthRequired();
    }

    /** The user answers the location permission request of the Map tab. */
    private void answerLocationPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The Map tab must have asked for fine location alone; any other or extra permission fails
        // here.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        // On grant the shadow application is given the permission before the callback runs, so a
        // permission check made inside onRequestPermissionsResult already sees it.
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // One result is passed, matching the single permission requested.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static GoogleMap mapIn(FragmentManager fragments) throws InterruptedException {
        // A one-element array lets the anonymous callback store the map, since a captured local
        // must be effectively final; the map is returned only once the callback has run.
        final GoogleMap[] map = new GoogleMap[1];
        // The map fragment must be registered under the tag "map", otherwise findFragmentByTag
        // returns null and this throws.
        SupportMapFragment fragment = (SupportMapFragment) fragments.findFragmentByTag("map");
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    private static List<String> titles(List<Marker> markers) {
        // Titles keep the order getMarkers returns, which the map test compares against.
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * The tabs and fragments arrays pair up by index; Home comes last so the loop ends on Home,
     * which the second half then expects to remain current.
     */
    @Test
    public void tabsShowTheirFragmentsAndAnExpiredSessionBlocksThemUntilLogin() throws Exception {
        openMain();
        int[] tabs = {R.id.tab_map, R.id.tab_check_in, R.id.tab_inbox, R.id.tab_settings, R.id.tab_home};
        Class<?>[] fragments = {SpotsFragment.class, CheckInFragment.class, InboxFragment.class, SettingsFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(fragments[i], tab(pager().getCurrentItem()).getClass());
        }

        // With the reauth flag set, clicking Inbox must show the dialog and leave the pager on
        // Home; its positive button then starts LoginActivity and ends the session.
        AccountManager.getInstance().setReauthRequired();
        main.findViewById(R.id.tab_inbox).performClick();
        MaterialDialog dialog = dialogWith(main.getString(R.string.main_user_unauthorized_title));
        assertEquals(HomeFragment.class, tab(pager().getCurrentItem()).getClass());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    /**
     * The greeting must hold both the user's name and the "3 Pixie spots" text; the Home list
     * shows points per store, for example 120p, 35p and 0p for its three rows.
     */
    @Test
    public void homeGreetsListsPointsRefreshesPagesAndOpensDetails() throws Exception {
        openMain();
        String greeting = ((TextView) main.findViewById(R.id.lbl_greeting)).getText().toString();
        assertTrue(greeting, greeting.contains("Maria Papadopoulou") && greeting.contains("3 Pixie spots"));
        SuperRecyclerView list = list(0);
        waitForRows(list, R.id.lbl_name, HOME_ROWS);
        assertEquals(Arrays.asList("120p", "35p", "0p"), rows(list, R.id.lbl_points));
        assertEquals("Cafe", ((TextView) row(list, 0).findViewById(R.id.lbl_type)).getText().toString());

        // Points spent elsewhere show after a pull to refresh.
        new RedeemStoreTask(AccountManager.getInstance().getAccessToken(), 1, 101).executeSync();
        // After the redeem the first store's points drop from 120p to 90p, a difference of 30, and
        // only the refreshed list shows it.
        pullToRefresh(list);
        waitForRows(list, R.id.lbl_points, Arrays.asList("90p", "35p", "0p"));

        // Scrolling to the end asks for the next page, which comes back empty.
        list.getRecyclerView().scrollBy(0, 10000);
        // isLoadingMore is checked right after the scroll, so the load-more request must start
        // synchronously from the scroll.
        assertTrue(list.isLoadingMore());
        waitFor("the next page", () -> !list.isLoadingMore());
        // The count comes from the adapter and so includes items that are not laid out.
        assertEquals(4, list.getAdapter().getItemCount());

        // Scrolling back makes child index 1 the second store again, so the click below lands on
        // Plaka Bakery.
        list.getRecyclerView().scrollToPosition(0);
        waitForRows(list, R.id.lbl_name, HOME_ROWS);
        row(list, 1).performClick();
        assertOpensDetailsOf(main, "Plaka Bakery");
    }

    /**
     * The Map tab sorts stores by distance from the simulated position and also shows them as
     * markers whose info windows open store details.
     */
    @Test
    public void mapListsNearbyStoresNearestFirstAndOpensDetails() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the activity starts, so the Map tab finds an enabled provider once
        // the permission is granted.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openMain();
        main.findViewById(R.id.tab_map).performClick();
        answerLocationPermission(true);
        waitFor("location tracking", () -> LocationTracker.getInstance().isActive());

        // A fix at 37.9740, 23.7300 puts Plaka Bakery at 0.1km and Syntagma Coffee House at 0.5km,
        // so Plaka comes first.
        Location plaka = new Location(LocationManager.GPS_PROVIDER);
        plaka.setLatitude(37.9740);
        plaka.setLongitude(23.7300);
        shadowOf(locations).simulateLocation(plaka);
        SuperRecyclerView list = list(1);
        waitForRows(list, R.id.lbl_name, Arrays.asList("Plaka Bakery", "Syntagma Coffee House"));
        // Three stores are in the adapter while only the two nearest are laid out and compared as
        // rows.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("0.1km", "0.5km"), rows(list, R.id.lbl_distance));

        // The map fragment is looked up in tab 1's child fragment manager, so it must be nested
        // inside the Map tab's fragment.
        final GoogleMap map = mapIn(tab(1).getChildFragmentManager());
        waitFor("markers", () -> map.getMarkers().size() == 3);
        assertEquals(Arrays.asList("Plaka Bakery", "Syntagma Coffee House", "Kifisia Books"), titles(map.getMarkers()));
        assertTrue(map.isMyLocationEnabled());

        // Child index 1 is Syntagma Coffee House in the distance order; marker index 2 is Kifisia
        // Books in marker order.
        row(list, 1).performClick();
        assertOpensDetailsOf(main, "Syntagma Coffee House");
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(2));
        assertOpensDetailsOf(main, "Kifisia Books");
    }

    /**
     * Denying fine location must leave tracking off and show a snackbar whose action opens the
     * app's own system settings page.
     */
    @Test
    public void mapWithoutLocationPermissionOffersTheSettings() throws Exception {
        openMain();
        main.findViewById(R.id.tab_map).performClick();
        answerLocationPermission(false);
        View container = tab(1).getView().findViewById(R.id.container_camera);
        // The snackbar is searched for inside container_camera, so it must be attached there
        // rather than elsewhere in the activity.
        waitFor("the snackbar", () -> holdsText(container, main.getString(R.string.spots_no_location_permission)));

        container.findViewById(R.id.snackbar_action).performClick();
        Intent settings = nextStarted(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data must be the "package:" URI of this app, so the settings page opens on this
        // app's details.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(LocationTracker.getInstance().isActive());
    }

    /**
     * Starts details from a Home row, pages its products, redeems one and checks that points reach
     * the details screen, the server, and both tabs of the main screen.
     */
    @Test
    public void storeDetailsRedeemsAProductAndHomeAndMapShowTheNewPoints() throws Exception {
        openMain();
        SuperRecyclerView home = list(0);
        waitForRows(home, R.id.lbl_name, HOME_ROWS);
        row(home, 0).performClick();
        Intent open = nextStarted(main);
        // Robolectric records the started intent without launching it, so the details screen is
        // built by hand from that same intent.
        ActivityController<SpotDetailsActivity> detailsController = Robolectric.buildActivity(SpotDetailsActivity.class, open).setup();
        SpotDetailsActivity details = detailsController.get();
        assertEquals("Syntagma Coffee House", ((TextView) details.findViewById(R.id.lbl_name)).getText().toString());
        assertEquals("Cafe", ((TextView) details.findViewById(R.id.lbl_type)).getText().toString());
        assertEquals("120p", ((TextView) details.findViewById(R.id.lbl_distance_points)).getText().toString());

        // The products list pages like Home: two rows first, then one more item after the next
        // page, three in the adapter.
        SuperRecyclerView products = list(details);
        waitForRows(products, R.id.lbl_name, Arrays.asList("Espresso", "Cappuccino"));
        products.getRecyclerView().scrollBy(0, 10000);
        assertTrue(products.isLoadingMore());
        waitFor("the next page", () -> !products.isLoadingMore());
        assertEquals(3, products.getAdapter().getItemCount());
        products.getRecyclerView().scrollToPosition(0);
        waitForRows(products, R.id.lbl_name, Arrays.asList("Espresso", "Cappuccino"));

        row(products, 0).findViewById(R.id.btn_redeem).performClick();
        // The confirm dialog names the product; its positive button sends the redeem request.
        dialogWith("Espresso").getActionButton(DialogAction.POSITIVE).performClick();
        // The screen pauses and resumes while the request is out: it is sent once.
        detailsController.pause().resume();
        // The dialog that follows the redeem names the store, and the points shown drop from 120p
        // to 90p, the same 30 the server total shows.
        dialogWith("Syntagma Coffee House");
        assertEquals("90p", ((TextView) details.findViewById(R.id.lbl_distance_points)).getText().toString());
        assertEquals(Integer.valueOf(90), new NearbyStoresTask(AccountManager.getInstance().getAccessToken(), 1, 10)
                .executeSync().get(0).getTotal());

        details.onBackPressed();
        assertTrue(details.isFinishing());
        // Robolectric does not route results between activities, so the details result intent is
        // handed to main by hand against the original intent.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        waitForRows(home, R.id.lbl_points, Arrays.asList("90p", "35p", "0p"));
        SuperRecyclerView map = list(1);
        // The Map tab's lbl_distance label must read "90p" on its first row, so that label carries
        // the store's points when no distance is shown.
        waitFor("the map's row of the store", () -> "90p".equals(rows(map, R.id.lbl_distance).get(0)));
    }

    /**
     * The third store starts at 0p, so its priced products cannot be redeemed; a second details
     * screen then sends a redeem the server refuses.
     */
    @Test
    public void onlyWhatThePointsCoverCanBeRedeemedAndARefusalKeepsThePoints() throws Exception {
        loginByEmail();
        String token = AccountManager.getInstance().getAccessToken();
        List<PlaceRecord> stores = new NearbyStoresTask(token, 1, 10).executeSync();

        SpotDetailsActivity books = Robolectric.buildActivity(SpotDetailsActivity.class,
                new Intent().putExtra("EXTRA_SPOT", stores.get(2))).setup().get();
        SuperRecyclerView products = list(books);
        waitForRows(products, R.id.lbl_name, Arrays.asList("Bookmark", "Paperback"));
        // Bookmark costs more than the 0p this store holds, so its redeem button must be off.
        assertFalse(row(products, 0).findViewById(R.id.btn_redeem).isEnabled());
        // A reward that comes without a points value costs nothing.
        ((RewardAdapter) products.getAdapter()).addRewards(Arrays.asList(new RedeemProduct(399, "Gift", null, null, null)));
        // findViewHolderForAdapterPosition works on adapter positions, unlike row(), so the added
        // Gift at position 2 is found after the scroll and a frame.
        products.getRecyclerView().scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the list out
        View gift = products.getRecyclerView().findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Gift", ((TextView) gift.findViewById(R.id.lbl_name)).getText().toString());
        assertTrue(gift.findViewById(R.id.btn_redeem).isEnabled());

        // Points spent elsewhere since the screen opened: the server refuses, the screen stays.
        SpotDetailsActivity coffee = Robolectric.buildActivity(SpotDetailsActivity.class,
                new Intent().putExtra("EXTRA_SPOT", stores.get(0))).setup().get();
        products = list(coffee);
        waitForRows(products, R.id.lbl_name, Arrays.asList("Espresso", "Cappuccino"));
        // Two redeems at this store made directly against the server leave too few points for
        // Cappuccino, while the screen still shows the 120p it loaded.
        new RedeemStoreTask(token, 1, 103).executeSync();
        new RedeemStoreTask(token, 1, 102).executeSync();
        row(products, 1).findViewById(R.id.btn_redeem).performClick();
        dialogWith("Cappuccino").getActionButton(DialogAction.POSITIVE).performClick();
        waitForToast(R.string.spot_details_redeem_error_request);
        assertEquals("120p", ((TextView) coffee.findViewById(R.id.lbl_distance_points)).getText().toString());
        coffee.onBackPressed();
        // -1 is only the default when EXTRA_SPOT_POINTS is missing; the result must carry 120, the
        // points the screen still shows.
        assertEquals(120, shadowOf(coffee).getResultIntent().getIntExtra("EXTRA_SPOT_POINTS", -1));
    }

    /**
     * After recreation the map fragment of the new activity must carry exactly one marker at the
     * store's coordinates, 37.9755, 23.7348, to within 1e-4.
     */
    @Test
    public void recreatedStoreDetailsMarkTheStoreOnTheirMap() throws Exception {
        loginByEmail();
        PlaceRecord coffee = new NearbyStoresTask(AccountManager.getInstance().getAccessToken(), 1, 10).executeSync().get(0);
        ActivityController<SpotDetailsActivity> controller = Robolectric.buildActivity(SpotDetailsActivity.class,
                new Intent().putExtra("EXTRA_SPOT", coffee)).setup();
        // The map is taken from the recreated activity's fragment manager, so the marker must be
        // placed again after recreation.
        final GoogleMap map = mapIn(controller.recreate().get().getSupportFragmentManager());
        waitFor("the store's marker", () -> map.getMarkers().size() == 1);
        assertEquals(37.9755, map.getMarkers().get(0).getPosition().latitude, 1e-4);
        assertEquals(23.7348, map.getMarkers().get(0).getPosition().longitude, 1e-4);
    }

    @Test
    public void anExpiredTokenOnAnyListBringsUpTheDialog() throws Exception {
        openMain();
        SuperRecyclerView home = list(0);
        waitForRows(home, R.id.lbl_name, HOME_ROWS);
        // Waiting for four items on the Map tab's list makes sure both lists have finished their
        // first load before the token is replaced.
        waitFor("the map's list", () -> list(1).getAdapter().getItemCount() == 4);
        // From here each request carries this token; the first two cases cover a pull to refresh
        // on the Map tab and a load-more scroll on Home.
        PreferenceHelper.AccountStorage.saveToken(app, "expired-token");

        pullToRefresh(list(1));
        expectUnauthorizedDialog();

        home.getRecyclerView().scrollBy(0, 10000);
        expectUnauthorizedDialog();

        row(home, 0).performClick();
        Intent open = nextStarted(main);
        // Main is paused and stopped while the details screen's requests fail and set the reauth
        // flag.
        controller.pause().stop();
        SpotDetailsActivity details = Robolectric.buildActivity(SpotDetailsActivity.class, open).setup().get();
        waitFor("re-authentication", () -> AccountManager.getInstance().isReauthRequired());
        details.onBackPressed();
        // The dialog shows only once main is back in front, after the details screen has closed.
        controller.restart().start().resume();
        expectUnauthorizedDialog();
    }
}
