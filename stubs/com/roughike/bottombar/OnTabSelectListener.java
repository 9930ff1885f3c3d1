// Small working replacement for the BottomBar library: the listener told which tab got selected.
package com.roughike.bottombar;

/**
 * Called when a tab of a {@link BottomBar} becomes the selected one.
 */
public interface OnTabSelectListener {
  /**
   * @param tabId the id given to the tab in the tab XML resource
   */
  void onTabSelected(int tabId);
}
