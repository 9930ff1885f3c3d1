// Small working replacement for the FragmentViewPager library: the callbacks a pager fragment gets
// when it comes into view or leaves it.
package com.sbrukhanda.fragmentviewpager;

/**
 * Implemented by fragments shown in a {@link FragmentViewPager} that want to know when they are
 * the visible page.
 */
public interface FragmentVisibilityListener {
  /**
   * The fragment became the shown page of a visible pager.
   */
  void onFragmentVisible();

  /**
   * The fragment stopped being the shown page, or its pager stopped being visible.
   */
  void onFragmentInvisible();
}
