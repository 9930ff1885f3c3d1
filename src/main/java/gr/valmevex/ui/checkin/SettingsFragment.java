package gr.valmevex.ui.checkin;

import android.os.Bundle;
import android.support.v7.preference.Preference;

import gr.valmevex.AccountManager;
import gr.valmevex.R;
import gr.valmevex.auth.UserAccount;
import gr.valmevex.utils.Navigator;
import gr.valmevex.utils.VersionInfo;

/**
 * Settings screen; clicks are handled by preference key.
 */
public class SettingsFragment extends com.takisoft.fix.support.v7.preference.c_2
    implements Preference.OnPreferenceClickListener, com.sbrukhanda.fragmentviewpager.a_2 {

  private final static String TAG = SettingsFragment.class.getSimpleName();

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Keys are compared one by one; each key matches at most one branch.
    if (preference.B().equals("pref_update_profile")) {
      Navigator.openProfile(getActivity());
    }
    if (preference.B().equals("pref_change_password")) {
      Navigator.openChangePassword(getActivity());
    }
    if (preference.B().equals("pref_intro")) {
      Navigator.openIntro(getActivity(), false);
    }
    if (preference.B().equals("pref_tc")) {
      Navigator.openUrl(getActivity(), getString(R.string.settings_tc),
          "https://terms.example/tos.html");
    }
    if (preference.B().equals("pref_logout")) {
      // Clears the account before opening login.
      AccountManager.getInstance().logout();
      Navigator.openLogin(getActivity());
    }
    return true;
  }

  @Override
  public void b(Bundle savedInstanceState, String rootKey) {
    a(R.xml.settings, rootKey);
    b(81);
    // The change-password entry is enabled only for accounts that have the AUTH0 provider.
    if (AccountManager.getInstance().getAccount().hasProvider(UserAccount.Provider.AUTH0)) {
      a("pref_change_password").a(true);
    } else {
      a("pref_change_password").a(false);
    }
    a("pref_version").a(VersionInfo.getVersionName(getContext()));
  }

  /**
   * Click listeners are attached only while visible and removed in m_.
   */
  @Override
  public void l_() {
    a("pref_update_profile").a(this);
    a("pref_change_password").a(this);
    a("pref_intro").a(this);
    a("pref_tc").a(this);
    a("pref_logout").a(this);
  }

  @Override
  public void m_() {
    a("pref_update_profile").a((Preference.OnPreferenceClickListener) null);
    a("pref_change_password").a((Preference.OnPreferenceClickListener) null);
    a("pref_intro").a((Preference.OnPreferenceClickListener) null);
    a("pref_tc").a((Preference.OnPreferenceClickListener) null);
    a("pref_logout").a((Preference.OnPreferenceClickListener) null);
  }
}
