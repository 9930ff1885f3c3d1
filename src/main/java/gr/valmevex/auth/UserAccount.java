/*
 * Builds an account from an Auth0 UserProfile by keeping its id and creation time and turning each
 * identity's provider name into a Provider value, which hasProvider then searches. The only
 * constructor is private, so code outside the class obtains instances through fromProfile.
 */
package gr.valmevex.auth;

import com.auth0.android.result.UserIdentity;
import com.auth0.android.result.UserProfile;
import com.google.gson.annotations.SerializedName;
import gr.valmevex.utils.DebugLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserAccount {

    private static final String TAG = UserAccount.class.getSimpleName();

    public static UserAccount fromProfile(UserProfile userProfile) {
        if (userProfile == null) {
            throw new NullPointerException("Argument [userProfile] cannot be NULL.");
        }

        if (userProfile.getIdentities() == null) {
            throw new IllegalStateException("UserProfile.UserIdentities cannot be NULL.");
        }

        // Unknown provider names are logged and skipped, and repeats are kept, so the identities
        // auth0, auth0 and x yield AUTH0 twice.
        List<Provider> providers = new ArrayList<>();
        for (UserIdentity userIdentity : userProfile.getIdentities()) {
            String provider = userIdentity.getProvider();
            // A switch on a String throws NullPointerException if an identity's provider is null.
            switch (provider) {
                case "auth0":
                    providers.add(Provider.AUTH0);
                    break;

                case "facebook":
                    providers.add(Provider.FACEBOOK);
                    break;

                case "sms":
                    providers.add(Provider.SMS);
                    break;

                default:
                    DebugLog.logWarning(TAG, "UserProfile.UserIdentity is of unknown provider[" + provider + "].");
            }
        }
        return new UserAccount(userProfile.getId(), providers, userProfile.getCreatedAt());
    }

    @SerializedName("id")
    private String id;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("provider")
    private List<Provider> providers;

    private UserAccount(String id, List<Provider> providers, Date createdAt) {
        this.id = id;
        this.providers = providers;
        this.createdAt = createdAt;
    }

    /**
     * Scans the list in order; the == comparison is exact for enum constants. An empty list, such
     * as one built from zero recognised identities, always gives false.
     */
    public boolean hasProvider(Provider provider) {
        for (Provider p : providers) {
            if (p == provider) {
                return true;
            }
        }
        return false;
    }

    public enum Provider {
        AUTH0, FACEBOOK, SMS
    }
}
