/*
 * Shows the signed-in user's greeting and photo above a list of places that is loaded from the
 * server ten items at a time. A pull-to-refresh, or becoming visible with an empty list, calls
 * refreshSpots: it resets to page 1, and its result replaces the list. Scrolling to the end calls
 * loadNextPage, whose result is appended. Both paths share page, reachedEnd and spotsTask under
 * the fragment's monitor. Each request reports to a SpotsLoadCallback, whose refresh flag decides
 * between replacing and appending. If a request fails because the token expired, the account is
 * flagged for re-authentication and MainActivity is asked to restart the session.
 */
package gr.valmevex.ui.checkin;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.binaryfork.spanny.Spanny;
import com.squareup.picasso.Picasso;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.mikhaellopez.circularimageview.CircularImageView;

import gr.valmevex.AccountManager;
import gr.valmevex.Callback;
import gr.valmevex.R;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.PlaceRecord;
import gr.valmevex.model.UserProfile;
import gr.valmevex.network.task.NearbyStoresTask;
import gr.valmevex.ui.activities.MainActivity;
import gr.valmevex.ui.adapters.HomeAdapter;
import gr.valmevex.utils.Navigator;

import java.util.List;

public class HomeFragment extends BaseFragment {

  private static final String TAG = HomeFragment.class.getSimpleName();

  /**
   * The 1-based number of the last requested page. It is advanced before a next-page request and
   * stepped back if that request fails.
   */
  private int page;
  /**
   * Set by any empty page and cleared only by refreshSpots. While it is set, loadNextPage makes no
   * request.
   */
  private boolean reachedEnd;

  private SuperRecyclerView recyclerView;
  private HomeAdapter adapter;
  private SpotClickListener spotClickListener;
  /**
   * The request in flight, or the last finished one until stopLoadingMore clears it. Each new
   * request interrupts the old one first.
   */
  private NearbyStoresTask spotsTask;

  private TextView greetingLabel;
  private CircularImageView profileImage;

  /**
   * The cast holds because onAttach rejects any other host.
   */
  private MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  /**
   * Only refresh results come here, so the first page always starts a fresh list.
   */
  private void setSpots(final List<PlaceRecord> spots) {
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        adapter.setItems(spots);
      }
    });
  }

  private void appendSpots(final List<PlaceRecord> spots) {
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        adapter.addItems(spots);
      }
    });
  }

  private void showProfile() {
    // Assumes a profile with statistics is present. The photo is loaded only when its address is
    // non-empty, with a placeholder shown while it downloads.
    UserProfile profile = AccountManager.getInstance().getProfile();
    if (!TextUtils.isEmpty(profile.getProfilePhoto())) {
      Picasso.with(getActivity())
          .load(profile.getProfilePhoto())
          .placeholder(R.drawable.ic_profile_placeholder)
          .into(profileImage);
    }

    int spotCount = profile.getStatistics().getTotalSpots();
    // The greeting puts the name on the first line, then the bold count. For example, a total of 5
    // puts a bold "5" at the start of the second line.
    Spanny greeting = new Spanny("Γεια σου ");
    greeting.append(profile.getFullName()).append("!\n");
    greeting.append(String.valueOf(spotCount), new StyleSpan(Typeface.BOLD));
    greeting.append(" Pixie spots ", new StyleSpan(Typeface.BOLD));
    greeting.append("σε περιμένουν. Κάνε check-in τώρα!");

    greetingLabel.setText(greeting);
  }

  private void refreshSpots() {
    synchronized (this) {
      // Turning the spinner on first also makes loadNextPage back off until this first page
      // arrives.
      recyclerView.getSwipeToRefresh().setRefreshing(true);
      if(spotsTask != null) {
        // An older request is interrupted and the loading footer is closed, so a paged load cannot
        // append after the list is replaced.
        recyclerView.setLoadingMore(false);
        spotsTask.interruptIfPending();
      }
      spotsTask = new NearbyStoresTask(
          AccountManager.getInstance().getAccessToken(), 1, 10);
      page = 1;
      reachedEnd = false;
      spotsTask.executeAsyncWithListener(new SpotsLoadCallback(true));
    }
  }

  /**
   * Asks for page+1, or just closes the loading footer once the end is known or while a refresh
   * is still loading the first page.
   */
  private void loadNextPage() {
    synchronized (this) {
      if(reachedEnd || recyclerView.getSwipeToRefresh().isRefreshing()) {
        recyclerView.hideMoreProgress();
      } else {
        if(spotsTask != null) {
          spotsTask.interruptIfPending();
        }
        // The page is advanced before the request; if it fails, the number steps back and the
        // next scroll asks for the same page again.
        ++page;
        // For example, after page 2 has loaded, page becomes 3, and ten items are asked for from
        // that page.
        spotsTask = new NearbyStoresTask(
            AccountManager.getInstance().getAccessToken(), page, 10);

        spotsTask.executeAsyncWithListener(new SpotsLoadCallback(false));
      }
    }
  }

  private void stopRefreshing() {
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        recyclerView.getSwipeToRefresh().setRefreshing(false);
      }
    });
  }

  private void stopLoadingMore() {
    // Captures the task that has just finished, before the UI work is posted, so the check below
    // can tell whether a newer request has replaced it.
    final NearbyStoresTask finished = spotsTask;
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        synchronized (HomeFragment.this) {
          recyclerView.hideMoreProgress();
          // A load started since then keeps its task, so that it can still be cancelled.
          if (spotsTask == finished) {
            spotsTask = null;
          }
        }
      }
    });
  }

  private void logout() {
    // The flag is set even when the fragment is not added, so a later session check still sees it.
    AccountManager.getInstance().setReauthRequired();
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        getMainActivity().restartIfSessionChanged();
      }
    });
  }

  public void updateSpot(PlaceRecord spot, int value) {
    adapter.setSpotPoints(spot, value);
  }

  public void addSpotPoints(PlaceRecord spot, int points) {
    adapter.addSpotPoints(spot, points);
  }

  @Override
  public void onFragmentVisible() {
    super.onFragmentVisible();
    showProfile();
    // An empty adapter triggers the first load. After an empty result, each later visibility tries
    // again.
    if (adapter.getItemCount() == 0) {
      refreshSpots();
    }
    // Clicks are wired only while visible and detached in onFragmentInvisible.
    adapter.setOnItemClickListener(spotClickListener);
  }

  @Override
  public void onFragmentInvisible() {
    super.onFragmentInvisible();
    adapter.setOnItemClickListener(null);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (!(context instanceof MainActivity)) {
      throw new IllegalStateException("HomeFragment accepts only MainActivity as its parent.");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_home, container, false);
    greetingLabel = view.findViewById(R.id.lbl_greeting);
    profileImage = view.findViewById(R.id.img_profile);
    adapter = new HomeAdapter(getActivity());
    spotClickListener = new SpotClickListener();
    recyclerView = view.findViewById(R.id.list);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshSpots();
      }
    });
    // Reaching the end of the list calls loadNextPage, which makes a request only when the guards
    // there allow it.
    recyclerView.setupMoreListener(new OnMoreListener() {
      @Override
      public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
        loadNextPage();
      }
    }, 1);
    recyclerView.setAdapter(adapter);
    return view;
  }

  private class SpotClickListener implements HomeAdapter.OnHomeItemClickListener {

    @Override
    public void onItemClick(PlaceRecord spot) {
      Navigator.openSpotDetails(getActivity(), spot, 1);
    }
  }

  private class SpotsLoadCallback implements Callback<List<PlaceRecord>> {

    private boolean refresh;

    public SpotsLoadCallback(boolean refresh) {
      this.refresh = refresh;
    }

    @Override
    public void onFailure(Exception e) {
      showShortToast(R.string.home_error_spots_request);
      // The cause is checked, not the exception itself, so a token expiry must arrive wrapped.
      if(e.getCause() instanceof TokenExpiredException) {
        logout();
      }
      if(refresh) {
        stopRefreshing();
      } else {
        // Undoes the advance made in loadNextPage, so the same page is asked for again.
        page--;
        stopLoadingMore();
      }
    }

    @Override
    public void onSuccess(List<PlaceRecord> result) {
      // An empty refresh both clears the list and marks the end, so paging stays off until the
      // next refresh.
      if(result.isEmpty()) {
        reachedEnd = true;
      }
      if(refresh) {
        setSpots(result);
        stopRefreshing();
      } else {
        appendSpots(result);
        stopLoadingMore();
      }
    }
  }
}
