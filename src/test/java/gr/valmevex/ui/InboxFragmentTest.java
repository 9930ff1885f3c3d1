/*
 * Checks the inbox tab's promotion list against a larger seed: paging, pull-to-refresh, opening a
 * promotion, a retry after a failed page request, and deleting selected rows. seedTwoPages writes
 * a copy of the seed file with nine more promotions for customer 1 and points the rewards.seed
 * property at it before any test in the class runs; plainSeed clears the property afterwards.
 * Every test logs in and opens the tab with openInbox, then reads rows only through row(), which
 * scrolls to the position and drains the main looper first, so reading a far row also scrolls the
 * list.
 */
package gr.valmevex.ui;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import gr.valmevex.AccountManager;
import gr.valmevex.R;
import gr.valmevex.ServerTest;
import gr.valmevex.model.Promotion;
import gr.valmevex.network.NetworkManager;
import gr.valmevex.network.task.DeletePromotionTask;
import gr.valmevex.network.task.GetPromotionsTask;
import gr.valmevex.ui.activities.MainActivity;
import gr.valmevex.ui.activities.PromotionDetailsActivity;
import gr.valmevex.ui.checkin.InboxFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InboxFragmentTest extends ServerTest {

    /**
     * Set by openInbox; the helpers read rows through list.
     */
    private MainActivity main;
    private InboxFragment inbox;
    private SuperRecyclerView list;

    /** The seed with nine older promotions more for the first customer: twelve make two pages. */
    @BeforeClass
    public static void seedTwoPages() throws Exception {
        // Reads the shared seed, adds promotions 101 to 109, titled Offer 1 to Offer 9, for
        // customer 1, and writes the result to a temporary file that is deleted when the JVM
        // exits.
        JsonObject seed = new JsonParser().parse(new FileReader("stubs/server/seed.json")).getAsJsonObject();
        JsonArray promotions = seed.getAsJsonArray("promotions");
        for (int day = 1; day <= 9; day++) {
            JsonObject promotion = new JsonObject();
            promotion.addProperty("id", 100 + day);
            promotion.addProperty("customer_id", 1);
            promotion.addProperty("title", "Offer " + day);
            promotion.addProperty("subtitle", "At every store");
            promotion.addProperty("url", "/pages/offer-" + day);
            promotion.addProperty("created_at", "2024-04-0" + day + "T12:00:00.000");
            promotions.add(promotion);
        }
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(seed.toString());
        }
        // Set once before the class's tests and cleared by plainSeed after them.
        System.setProperty("rewards.seed", file.getPath());
    }

    @AfterClass
    public static void plainSeed() {
        System.clearProperty("rewards.seed");
    }

    private void openInbox() throws InterruptedException {
        loginByEmail();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_inbox).performClick();
        // If several fragments are InboxFragment instances, the last one found is kept.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InboxFragment) {
                inbox = (InboxFragment) fragment;
            }
        }
        list = inbox.getView().findViewById(R.id.list);
        // The first page holds ten of the twelve promotions, newest on top.
        waitForRows(10, "A cookie with every coffee");
    }

    /**
     * The wait ends only when both the item count and the first row's title match, so a list of
     * the right size from before a reload does not end it; reading row 0 also scrolls back to the
     * top.
     */
    private void waitForRows(final int count, final String firstTitle) throws InterruptedException {
        waitFor(count + " rows", new Condition() {
            @Override public boolean holds() {
                return list.getAdapter().getItemCount() == count && text(0, R.id.lbl_title).equals(firstTitle);
            }
        });
    }

    /**
     * Scrolling and draining the looper lays the row out so its view holder exists; for a position
     * outside the adapter the lookup returns null.
     */
    private View row(int position) {
        RecyclerView rows = list.getRecyclerView();
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private String selectionTitle() {
        // Drained first so the action mode bar shows the latest selection count.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ActionBarContextView) main.findViewById(R.id.action_mode_bar)).getTitle().toString();
    }

    @Test
    public void listsPagesRefreshesAndOpensAPromotion() throws Exception {
        openInbox();
        assertEquals("All week at Plaka Bakery", text(0, R.id.lbl_subtitle));
        assertEquals("08/05", text(0, R.id.lbl_date));
        // The three seed promotions come first, then Offer 9 down to Offer 1, so row r holds Offer
        // 12 - r: row 9 is Offer 3 and row 11 is Offer 1.
        assertEquals("Offer 3", text(9, R.id.lbl_title));

        // Scrolled to the end of the first page, the second one is appended.
        waitForRows(12, "A cookie with every coffee");
        assertEquals("Offer 1", text(11, R.id.lbl_title));

        // A refresh starts over from the server's first page.
        new DeletePromotionTask(AccountManager.getInstance().getAccessToken(), 2).executeSync();
        row(0);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getSwipeToRefresh())).onRefresh();
        waitForRows(10, "Double points on Mondays");

        row(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        PromotionDetailsActivity details = Robolectric.buildActivity(PromotionDetailsActivity.class, opened).setup().get();
        assertEquals("Double points on Mondays", details.getSupportActionBar().getTitle());
        WebView page = details.findViewById(R.id.web_view);
        // The details page loads the promotion's relative url resolved against the server's base
        // URL.
        assertEquals(server.getBaseUrl() + "/pages/promo-1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aFailedPageIsAskedForAgain() throws Exception {
        openInbox();
        // The server answers nothing but errors for a while.
        System.setProperty("rewards.server", server.getBaseUrl() + "/unavailable");
        NetworkManager.initialize(app);
        row(9);
        waitForToast(R.string.inbox_error_spots_request);

        // Restoring the address alone brings no retry.
        System.setProperty("rewards.server", server.getBaseUrl());
        NetworkManager.initialize(app);
        // Selecting a promotion and letting it go changes the list, which then asks for more again.
        row(0).performLongClick();
        row(0).performClick();
        row(9);
        waitForRows(12, "A cookie with every coffee");
        assertEquals("Offer 1", text(11, R.id.lbl_title));
    }

    @Test
    public void deletesTheSelectedPromotions() throws Exception {
        openInbox();
        row(0).performLongClick();
        // A long click selects row 0 and shows check boxes on the other rows; the title comes from
        // the plural resource with the count.
        assertEquals(main.getResources().getQuantityString(R.plurals.inbox_menu_selected, 1, 1), selectionTitle());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.check_box).getVisibility());

        // With the only selection undone, delete just warns.
        row(0).performClick();
        // With no row selected, delete only warns and the list stays as it was.
        main.findViewById(R.id.action_delete).performClick();
        waitForToast(R.string.inbox_error_none_selected);

        row(0).performClick();
        row(2).performClick();
        assertEquals(main.getResources().getQuantityString(R.plurals.inbox_menu_selected, 2, 2), selectionTitle());
        // Deleting rows 0 and 2 leaves 8 of the 10 loaded rows, now headed by the former row 1,
        // with Offer 9 moved up to row 1.
        main.findViewById(R.id.action_delete).performClick();
        waitForToast(R.string.inbox_success_full_deletion);
        waitForRows(8, "Double points on Mondays");
        assertEquals("Offer 9", text(1, R.id.lbl_title));

        List<String> left = new ArrayList<>();
        // Asking the server for page 1 with up to 20 items shows that 10 of the 12 promotions
        // remain and that neither deleted title is among them.
        for (Promotion promotion : new GetPromotionsTask(AccountManager.getInstance().getAccessToken(), 1, 20).executeSync()) {
            left.add(promotion.getTitle());
        }
        assertEquals(10, left.size());
        assertTrue(!left.contains("A cookie with every coffee") && !left.contains("New spot in Kifisia"));
    }
}
