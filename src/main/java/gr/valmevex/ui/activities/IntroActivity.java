/*
 * Shows a three-slide introduction built on AppIntro and needs an OpenType extra that says whether
 * it was opened from login or from settings. onCreate reads that extra with the generic
 * Serializable helpers, fails at once if it is absent, builds the slides and styles the pager. The
 * same value then picks the label of the done button. In onDonePressed it also decides whether the
 * main screen is opened before this one closes.
 */
package gr.valmevex.ui.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

import gr.valmevex.R;
import gr.valmevex.ui.checkin.IntroSlideFragment;
import gr.valmevex.utils.FragmentHelper;
import gr.valmevex.utils.Navigator;

import java.io.Serializable;

public class IntroActivity extends AppIntro {
  private static final String logTag = IntroActivity.class.getSimpleName();

  public enum OpenType {
    FROM_LOGIN,
    FROM_SETTINGS
  }

  private OpenType openType;

  /**
   * Returns null instead of throwing when the key is missing or holds another type, because
   * isInstance is false for null as well as for a mismatched class; only null arguments throw.
   */
  private <T> T getSerializableFromBundle(Bundle bundle, String key, Class<T> type) {
    if (bundle == null) {
      throw new NullPointerException("Argument [bundle] cannot be NULL.");
    }
    if (key == null) {
      throw new NullPointerException("Argument [key] cannot be NULL.");
    }
    if (type == null) {
      throw new NullPointerException("Argument [type] cannot be NULL.");
    }

    Serializable object = bundle.getSerializable(key);

    if (!type.isInstance(object)) {
      return null;
    }

    // Unchecked cast, guarded by the isInstance test above.
    return (T)object;
  }

  /**
   * Yields null when there is no intent, no extras or no usable value, so the caller needs to
   * check only one result.
   */
  private <T> T getSerializableExtra(String key, Class<T> type) {
    T result = null;

    if (getIntent() != null) {
      Bundle extras = getIntent().getExtras();

      if (extras != null) {
        result = getSerializableFromBundle(extras, key, type);
      }
    }

    return result;
  }

  private void addIntroSlides() {
    Bundle introSlide1Bundle = new Bundle();
    // Each slide fragment gets its image and description resource ids under these keys; slides
    // appear in the order they are added.
    introSlide1Bundle.putInt("EXTRA_IMAGE_RESOURCE_ID", R.drawable.intro_1);
    introSlide1Bundle.putInt("EXTRA_DESCRIPTION_RESOURCE_ID", R.string.intro_slide_1_description);
    addSlide(FragmentHelper.FragmentFactory.createFragmentWithArguments(IntroSlideFragment.class, introSlide1Bundle));

    Bundle introSlide2Bundle = new Bundle();
    introSlide2Bundle.putInt("EXTRA_IMAGE_RESOURCE_ID", R.drawable.intro_2);
    introSlide2Bundle.putInt("EXTRA_DESCRIPTION_RESOURCE_ID", R.string.intro_slide_2_description);
    addSlide(FragmentHelper.FragmentFactory.createFragmentWithArguments(IntroSlideFragment.class, introSlide2Bundle));

    Bundle introSlide3Bundle = new Bundle();
    introSlide3Bundle.putInt("EXTRA_IMAGE_RESOURCE_ID", R.drawable.intro_3);
    introSlide3Bundle.putInt("EXTRA_DESCRIPTION_RESOURCE_ID", R.string.intro_slide_3_description);
    addSlide(FragmentHelper.FragmentFactory.createFragmentWithArguments(IntroSlideFragment.class, introSlide3Bundle));
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    openType = getSerializableExtra("EXTRA_OPEN_TYPE", OpenType.class);
    // Throwing here makes a caller that forgot the extra fail immediately rather than later in
    // onDonePressed.
    if (openType == null) {
      throw new IllegalStateException("OpenType object was not provided to " + logTag + ".");
    }

    addIntroSlides();
    setBarColor(Color.TRANSPARENT);
    setSeparatorColor(Color.TRANSPARENT);
    setIndicatorColor(getResources().getColor(R.color.intro_indicator_selected), getResources().getColor(R.color.intro_indicator));

    // FROM_LOGIN shows the start label; any other value shows the close label.
    setDoneText(getString(openType == OpenType.FROM_LOGIN ? R.string.intro_start : R.string.intro_close));
    setColorDoneText(getResources().getColor(R.color.intro_button_text));
    setNextArrowColor(getResources().getColor(R.color.intro_arrow));

    setDepthAnimation();
    showSkipButton(false);
  }

  @Override public void onDonePressed(Fragment fragment) {
    super.onDonePressed(fragment);

    // Coming from login the main screen is opened next; from settings the intro simply closes.
    if (openType == OpenType.FROM_LOGIN) {
      Navigator.openMain(this);
    }

    finish();
  }
}
