// Small working replacement for the FragmentViewPager library: a support ViewPager whose swiping
// can be turned off and that tells the fragment of the shown page (made by its FragmentPagerAdapter)
// when it becomes visible or invisible, through FragmentVisibilityListener.
package com.sbrukhanda.fragmentviewpager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sbrukhanda.fragmentviewpager.adapters.FragmentPagerAdapter;

/**
 * A fragment counts as visible while the pager has been told it is visible (notifyPagerVisible, up
 * to notifyPagerInvisible) and the fragment is the current page with its view created. Each change
 * calls onFragmentInvisible on the fragment that was visible, then onFragmentVisible on the new one.
 */
public class FragmentViewPager extends ViewPager {
  private boolean pagingEnabled = true;
  private boolean pagerVisible;
  private Fragment visibleFragment;

  public FragmentViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    addOnPageChangeListener(new SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        updateVisibleFragment();
      }
    });
  }

  /**
   * Turns paging by swipe on or off; setCurrentItem keeps working either way.
   */
  public void setPagingEnabled(boolean enabled) {
    pagingEnabled = enabled;
  }

  /**
   * The pager is on screen: its current fragment becomes visible (as soon as it exists).
   */
  public void notifyPagerVisible() {
    pagerVisible = true;
    updateVisibleFragment();
  }

  /**
   * The pager left the screen: its visible fragment becomes invisible.
   */
  public void notifyPagerInvisible() {
    pagerVisible = false;
    updateVisibleFragment();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return pagingEnabled && super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return pagingEnabled && super.onTouchEvent(event);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Pages are added while the pager lays out, so a page shown before it existed is told now.
    updateVisibleFragment();
  }

  private void updateVisibleFragment() {
    Fragment shown = pagerVisible ? getShownFragment() : null;
    if (shown != visibleFragment) {
      Fragment hidden = visibleFragment;
      visibleFragment = shown;
      if (hidden instanceof FragmentVisibilityListener) {
        ((FragmentVisibilityListener) hidden).onFragmentInvisible();
      }
      if (shown instanceof FragmentVisibilityListener) {
        ((FragmentVisibilityListener) shown).onFragmentVisible();
      }
    }
  }

  private Fragment getShownFragment() {
    PagerAdapter adapter = getAdapter();
    if (adapter instanceof FragmentPagerAdapter) {
      Fragment fragment = ((FragmentPagerAdapter) adapter).getFragment(getCurrentItem());
      if ((fragment != null) && fragment.isAdded() && (fragment.getView() != null)) {
        return fragment;
      }
    }
    return null;
  }
}
