package gr.valmevex.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The base Activity of the application.
 *
 */
public class BaseActivity extends AppCompatActivity {

	static {
		// Lets vector drawables be referenced from resources on older platforms; set once when the
		// class loads, before any subclass inflates a layout.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Retrieve from an intent a value (extra) of passed the generic
	 * {@link java.lang.Class} and associated with the provided {@code key}.
	 *
	 * @param intent the intent from which we retrieve the extra
	 * @param key the intent extra key
	 * @param type the extras {@link java.lang.Class} type
	 * @param <T> the extras type
	 * @return the extra value, or null if not applicable
	 */
	protected final <T> T getIntentExtra(Intent intent, String key, Class<T> type) {
		if (intent == null)
			throw new NullPointerException("Argument [intent] cannot be NULL.");
		if (key == null)
			throw new NullPointerException("Argument [key] cannot be NULL.");
		if (type == null)
			throw new NullPointerException("Argument [type] cannot be NULL.");

		// A missing key and a value of another type both end in null, so a caller cannot tell the
		// two apart.
		Object raw = intent.getSerializableExtra(key);
		if (!type.isInstance(raw))
			return null;

		return type.cast(raw);
	}

	/**
	 * Retrieve from a bundle a value passed of the generic
	 * {@link java.lang.Class} and associated with the provided {@code key}.
	 *
	 * @param bundle the bundle from which we retrieve the value
	 * @param key the bundle key
	 * @param type the value type
	 * @param <T> the extras type
	 * @return the value, or null if not applicable
	 */
	protected final <T> T getBundleExtra(Bundle bundle, String key, Class<T> type) {
		if (bundle == null)
			throw new NullPointerException("Argument [bundle] cannot be NULL.");
		if (key == null)
			throw new NullPointerException("Argument [key] cannot be NULL.");
		if (type == null)
			throw new NullPointerException("Argument [type] cannot be NULL.");

		Object raw = bundle.getSerializable(key);
		if (!type.isInstance(raw))
			return null;

		return type.cast(raw);
	}

	/**
	 * Retrieve a value (extra) of passed the generic
	 * {@link java.lang.Class} and associated with the provided {@code key}.
	 *
	 * @param key the intent extra key
	 * @param type the extras {@link java.lang.Class} type
	 * @param <T> the extras type
	 * @return the extra value, or null if not applicable
	 */
	protected final <T> T getExtra(String key, Class<T> type) {
		// Stays null when the activity has no intent or the intent carries no extras, so neither
		// case throws.
		T extra = null;

		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();

			if (bundle != null) {
				extra = getBundleExtra(bundle, key, type);
			}
		}

		return extra;
	}

	/**
	 * A convenience method for displaying a {@link Toast} on the UI Thread.
	 *
	 * @param message the message to be displayed
	 */
	public final void showToast(final String message) {
		// A finishing activity gets no toast; runOnUiThread lets background threads call this.
		if (!isFinishing())
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context is what lets layouts inflated by this activity pick up the
		// Calligraphy fonts.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * Register the application Toolbar.
	 *
	 * @param resource the resource id
	 */
	protected final void setToolbar(int resource) {
		// The id must resolve to a Toolbar in the current layout, so call this after
		// setContentView.
		setSupportActionBar(findViewById(resource));
	}

	/**
	 * A convenience method for displaying a {@link Toast} on the UI Thread.
	 *
	 * @param message the message to be displayed (resource id)
	 */
	public final void showToast(final int message) {
		if (!isFinishing())
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every subclass is locked to portrait and opens with the soft keyboard hidden.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation: rebuild the back stack when needed
				Intent intent = NavUtils.getParentActivityIntent(this);

				// When Up would leave the app's task, or this is the only activity in it, the
				// parent stack is rebuilt instead of navigating within the task.
				if (NavUtils.shouldUpRecreateTask(this, intent) || isTaskRoot()) {
					TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
				} else {
					NavUtils.navigateUpTo(this, intent);
				}

				// Up is fully handled here, so subclasses see only other menu items unless they
				// override first.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
