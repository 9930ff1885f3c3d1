/*
 * Shows the splash layout, then opens the main screen for a logged-in account or the login screen
 * otherwise, after 5000 ms or on the first touch, whichever comes first.
 */
package gr.valmevex.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import gr.valmevex.AccountManager;
import gr.valmevex.R;
import gr.valmevex.utils.Navigator;

public class SplashActivity extends BaseActivity {
    private static Handler handler = new Handler();
    private boolean finished = false;
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            navigateNext();
        }
    };

    /**
     * synchronized plus the isFinishing() check make the navigation happen once: after the timer
     * or a tap calls finish(), the other trigger finds the activity finishing and does nothing.
     */
    private synchronized void navigateNext() {
        if (!isFinishing() && !this.finished) {
            if (AccountManager.getInstance().isLoggedIn()) {
                Navigator.openMain(this);
            } else {
                Navigator.openLogin(this);
            }

            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The runnable stays posted after a tap until onDestroy removes it; if it fires before,
        // the guard in navigateNext absorbs that call.
        handler.postDelayed(timer, 5000);
    }

    @Override
    protected void onDestroy() {
        // A recreated splash posts its own timer, so this one must not navigate too.
        handler.removeCallbacks(timer);
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean intercepted;

        // Only ACTION_DOWN skips the wait; moves and lifts go to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            navigateNext();
            intercepted = true;
        } else {
            intercepted = super.onTouchEvent(event);
        }

        return intercepted;
    }
}
