/*
 * Hosts the five main tabs: a bottom bar drives a non-swipeable pager whose pages are created from
 * the Tab enum, so the enum order, the pager positions and the bottom bar positions must stay
 * aligned. currentTab records the selected tab, is saved with the instance state and is re-applied
 * to the bottom bar each time fragments resume. Whenever AccountManager reports that
 * re-authentication is required, tab changes are blocked and an UnauthorizedDialog offers logout.
 * Results from check-ins and from the spot details screen are pushed into the home and map
 * fragments at pager positions 0 and 1.
 */
package gr.valmevex.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.sbrukhanda.fragmentviewpager.FragmentViewPager;

import gr.valmevex.AccountManager;
import gr.valmevex.R;
import gr.valmevex.model.PlaceRecord;
import gr.valmevex.ui.checkin.CheckInFragment;
import gr.valmevex.ui.checkin.HomeFragment;
import gr.valmevex.ui.checkin.InboxFragment;
import gr.valmevex.ui.checkin.SettingsFragment;
import gr.valmevex.ui.checkin.SpotsFragment;
import gr.valmevex.ui.dialogs.UnauthorizedDialog;
import gr.valmevex.utils.FragmentHelper;
import gr.valmevex.utils.Navigator;

public class MainActivity extends BaseActivity implements OnTabSelectListener {
  private static final String logTag = MainActivity.class.getSimpleName();
  private static final Tab defaultTab = Tab.HOME;

  private enum Tab {
    HOME,
    MAP,
    CHECK_IN,
    INBOX,
    SETTINGS;

    /**
     * Returns null for an index outside 0..4, e.g. 5, instead of throwing, so a stray pager
     * position yields no fragment.
     */
    static Tab getByOrdinal(int ordinal) {
      if ((ordinal >= 0) && (ordinal < Tab.values().length)) {
        return Tab.values()[ordinal];
      } else {
        return null;
      }
    }
  }

  private FragmentViewPager viewPager;
  private TabPagerAdapter pagerAdapter;
  private BottomBar bottomBar;
  private Tab currentTab;
  private UnauthorizedDialog unauthorizedDialog;
  private LogoutListener unauthorizedListener;

  private void showTabOnUi(final Tab tab) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Only the bottom bar is changed here; its listener, onTabSelected, then moves the pager
        // and updates currentTab. The work is posted to the UI thread so callers on other threads
        // can use this method.
        bottomBar.selectTabAtPosition(tab.ordinal());
      }
    });
  }

  private void showUnauthorizedDialog() {
    // Any dialog already shown is dismissed first, so repeated checks do not stack dialogs.
    hideUnauthorizedDialog();
    unauthorizedListener = new LogoutListener();
    unauthorizedDialog = new UnauthorizedDialog(this);
    unauthorizedDialog.setListener(unauthorizedListener);
    unauthorizedDialog.show();
  }

  private void hideUnauthorizedDialog() {
    if (unauthorizedDialog != null) {
      // The listener is detached before dismissing, so a closed dialog can no longer trigger a
      // logout.
      unauthorizedListener = null;
      unauthorizedDialog.setListener(null);
      unauthorizedDialog.dismiss();
      unauthorizedDialog = null;
    }
  }

  /**
   * Shows the unauthorized dialog only when re-authentication is required; otherwise it does
   * nothing.
   */
  public void restartIfSessionChanged() {
    if (AccountManager.getInstance().isReauthRequired()) {
      showUnauthorizedDialog();
    }
  }

  @Override
  public void onTabSelected(int tabId) {
    // Tabs stay locked while the session needs re-authentication
    if (AccountManager.getInstance().isReauthRequired()) {
      showUnauthorizedDialog();
    } else {
      // Each case moves the pager to the index equal to the Tab ordinal, e.g. tab_inbox sets
      // Tab.INBOX (ordinal 3) and page 3.
      switch (tabId) {
        case R.id.tab_home: {
          currentTab = Tab.HOME;
          viewPager.setCurrentItem(0);
          break;
        }
        case R.id.tab_map: {
          currentTab = Tab.MAP;
          viewPager.setCurrentItem(1);
          break;
        }
        case R.id.tab_check_in: {
          currentTab = Tab.CHECK_IN;
          viewPager.setCurrentItem(2);
          break;
        }
        case R.id.tab_inbox: {
          currentTab = Tab.INBOX;
          viewPager.setCurrentItem(3);
          break;
        }
        case R.id.tab_settings: {
          currentTab = Tab.SETTINGS;
          viewPager.setCurrentItem(4);
          break;
        }
      }
    }
  }

  /**
   * Both fragments receive the same spot and points; the casts rely on HOME being page 0 and MAP
   * page 1.
   */
  public void onCheckInCompleted(PlaceRecord spot, int points) {
    ((HomeFragment)pagerAdapter.getFragment(0)).addSpotPoints(spot, points);
    ((SpotsFragment)pagerAdapter.getFragment(1)).addSpotPoints(spot, points);
  }

  public void returnToHome() {
    // Skips reselection when home is already the current tab.
    if (currentTab != Tab.HOME) {
      showTabOnUi(Tab.HOME);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code 1 is the spot details result. A missing spot is ignored, and a negative points
    // value is clamped to 0.
    if (requestCode == 1) {
      if (data != null) {
        PlaceRecord spot = getIntentExtra(data, "EXTRA_SPOT", PlaceRecord.class);

        if (spot != null) {
          int points = data.getIntExtra("EXTRA_SPOT_POINTS", 0);
          // For example, -5 becomes 0, and a missing extra already reads as 0.
          points = points >= 0 ? points : 0;

          ((HomeFragment)pagerAdapter.getFragment(0)).updateSpot(spot, points);
          ((SpotsFragment)pagerAdapter.getFragment(1)).updateSpot(spot, points);
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setToolbar(R.id.toolbar);
    getSupportActionBar().setTitle(null);

    if (savedInstanceState != null) {
      // Restores the tab chosen before recreation; onResumeFragments selects it again.
      currentTab = (Tab)savedInstanceState.getSerializable("EXTRA_CURRENT_FRAGMENT_TYPE");
    } else {
      currentTab = defaultTab;
      // The profile is refreshed only on a fresh start, not on recreation such as a rotation.
      AccountManager.getInstance().refreshProfile(null);
    }

    viewPager = findViewById(R.id.pager_fragments);
    // Four offscreen pages plus the visible one cover all five tabs, so each created fragment
    // stays alive and reachable by position.
    viewPager.setOffscreenPageLimit(4);
    // Swiping is off, so pages change only through the bottom bar.
    viewPager.setPagingEnabled(false);
    pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);

    bottomBar = findViewById(R.id.bottom_navigation);
    bottomBar.setOnTabSelectListener(this);
  }

  @Override
  public void onPause() {
    // Paired with notifyPagerVisible in onResumeFragments; invisibility is reported before the
    // activity pauses.
    viewPager.notifyPagerInvisible();
    super.onPause();
  }

  @Override
  public void onResumeFragments() {
    super.onResumeFragments();
    viewPager.notifyPagerVisible();
    // Selects the stored tab again so that the bar and the pager match currentTab after a resume
    // or a restore.
    showTabOnUi(currentTab);

    if (AccountManager.getInstance().isReauthRequired()) {
      showUnauthorizedDialog();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("EXTRA_CURRENT_FRAGMENT_TYPE", currentTab);
    super.onSaveInstanceState(outState);
  }

  private class TabPagerAdapter extends com.sbrukhanda.fragmentviewpager.adapters.FragmentPagerAdapter {
    public TabPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment instantiateFragment(int position) {
      Fragment fragment = null;
      Tab tab = Tab.getByOrdinal(position);

      if (tab != null) {
        switch (tab) {
          case HOME: {
            fragment = FragmentHelper.FragmentFactory.createFragment(HomeFragment.class);
            break;
          }
          case MAP: {
            fragment = FragmentHelper.FragmentFactory.createFragment(SpotsFragment.class);
            break;
          }
          case CHECK_IN: {
            fragment = FragmentHelper.FragmentFactory.createFragment(CheckInFragment.class);
            break;
          }
          case INBOX: {
            fragment = FragmentHelper.FragmentFactory.createFragment(InboxFragment.class);
            break;
          }
          case SETTINGS: {
            fragment = FragmentHelper.FragmentFactory.createFragment(SettingsFragment.class);
            break;
          }
          default: {
            Log.e(logTag, "Invalid fragment position [" + position + "].");
          }
        }
      }

      return fragment;
    }

    @Override
    public int getCount() {
      // One page for each Tab value, five in all.
      return Tab.values().length;
    }
  }

  private class LogoutListener implements UnauthorizedDialog.UnauthorizedListener {
    @Override public void onConfirm() {
      // The session is cleared before the login screen is opened.
      AccountManager.getInstance().logout();
      Navigator.openLogin(MainActivity.this);
    }
  }
}
