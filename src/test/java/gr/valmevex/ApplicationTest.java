/*
 * Checks that once Robolectric has created the application, with no setup of its own, the network,
 * account, beacon and location singletons exist and push user notifications are enabled.
 */
package gr.valmevex;

import com.urbanairship.UAirship;

import gr.valmevex.network.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void startLeavesEveryManagerReadyAndPushEnabled() {
        assertNotNull(NetworkManager.getInstance().getStoreApi());
        assertNotNull(AccountManager.getInstance());
        assertNotNull(BeaconScanner.getInstance());
        assertNotNull(LocationTracker.getInstance());
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
    }
}
