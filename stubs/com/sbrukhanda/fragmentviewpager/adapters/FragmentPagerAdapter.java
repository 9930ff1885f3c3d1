// Small working replacement for the FragmentViewPager library: a support FragmentPagerAdapter that
// creates its pages through instantiateFragment and remembers which fragment each position shows.
package com.sbrukhanda.fragmentviewpager.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Pages are fragments made by {@link #instantiateFragment(int)}; the fragment currently attached at
 * a position, whether newly made or restored by the FragmentManager, is given by
 * {@link #getFragment(int)}.
 */
public abstract class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
  private final SparseArray<Fragment> fragments = new SparseArray<>();

  public FragmentPagerAdapter(FragmentManager fragmentManager) {
    super(fragmentManager);
  }

  /**
   * Creates the fragment for the given position.
   */
  public abstract Fragment instantiateFragment(int position);

  /**
   * Returns the fragment shown at the given position, or null while that page is not instantiated.
   */
  public Fragment getFragment(int position) {
    return fragments.get(position);
  }

  @Override
  public Fragment getItem(int position) {
    return instantiateFragment(position);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Object item = super.instantiateItem(container, position);
    fragments.put(position, (Fragment) item);
    return item;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    fragments.remove(position);
    super.destroyItem(container, position, object);
  }
}
