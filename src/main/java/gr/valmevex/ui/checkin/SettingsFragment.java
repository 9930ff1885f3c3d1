/*
 * Builds the settings screen from XML with dividers, shows the app version, and enables the
 * change-password entry only for accounts linked to one particular provider. While the tab is
 * visible, this fragment listens for clicks on five preferences and sends each click, chosen by
 * its key, to the matching screen, to the terms page in a browser view, or to logout followed by
 * the login screen. The listeners are removed again when the tab is hidden.
 */
package gr.valmevex.ui.checkin;

import android.os.Bundle;
import android.support.v7.preference.Preference;

import gr.valmevex.AccountManager;
import gr.valmevex.R;
import gr.valmevex.auth.UserAccount;
import gr.valmevex.utils.Navigator;
import gr.valmevex.utils.VersionInfo;

public class SettingsFragment extends com.takisoft.fix.support.v7.preference.PreferenceFragmentCompatDividers
    implements Preference.OnPreferenceClickListener, com.sbrukhanda.fragmentviewpager.FragmentVisibilityListener {

  private final static String TAG = SettingsFragment.class.getSimpleName();

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // The keys are tested one after another, and each preference has a single key, so each click
    // matches at most one branch. True is returned for every key, marking the click as handled.
    if (preference.getKey().equals("pref_update_profile")) {
      Navigator.openProfile(getActivity());
    }
    if (preference.getKey().equals("pref_change_password")) {
      Navigator.openChangePassword(getActivity());
    }
    if (preference.getKey().equals("pref_intro")) {
      Navigator.openIntro(getActivity(), false);
    }
    if (preference.getKey().equals("pref_tc")) {
      Navigator.openUrl(getActivity(), getString(R.string.settings_tc),
          "https://terms.example/tos.html");
    }
    if (preference.getKey().equals("pref_logout")) {
      // The session is cleared before the login screen opens.
      AccountManager.getInstance().logout();
      Navigator.openLogin(getActivity());
    }
    return true;
  }

  @Override
  public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
    setPreferencesFromResource(R.xml.settings, rootKey);
    setDividerPreferences(DIVIDER_CATEGORY_BETWEEN | DIVIDER_PREFERENCE_BETWEEN | DIVIDER_PREFERENCE_AFTER_LAST);
    // The entry stays disabled unless the account has this provider, so its click listener never
    // fires for other accounts.
    if (AccountManager.getInstance().getAccount().hasProvider(UserAccount.Provider.AUTH0)) {
      findPreference("pref_change_password").setEnabled(true);
    } else {
      findPreference("pref_change_password").setEnabled(false);
    }
    // The version summary is set once, when the preferences are created.
    findPreference("pref_version").setSummary(VersionInfo.getVersionName(getContext()));
  }

  /**
   * Click listeners are attached only while visible and removed in onFragmentInvisible.
   */
  @Override
  public void onFragmentVisible() {
    findPreference("pref_update_profile").setOnPreferenceClickListener(this);
    findPreference("pref_change_password").setOnPreferenceClickListener(this);
    findPreference("pref_intro").setOnPreferenceClickListener(this);
    findPreference("pref_tc").setOnPreferenceClickListener(this);
    findPreference("pref_logout").setOnPreferenceClickListener(this);
  }

  @Override
  public void onFragmentInvisible() {
    // Mirrors onFragmentVisible, so a hidden tab ignores clicks on these five preferences.
    findPreference("pref_update_profile").setOnPreferenceClickListener(null);
    findPreference("pref_change_password").setOnPreferenceClickListener(null);
    findPreference("pref_intro").setOnPreferenceClickListener(null);
    findPreference("pref_tc").setOnPreferenceClickListener(null);
    findPreference("pref_logout").setOnPreferenceClickListener(null);
  }
}
