// Small working replacement for the takisoft preference fix: a PreferenceFragmentCompat whose
// subclasses build their preferences in onCreatePreferencesFix and choose where list dividers go
// (between categories, between preferences, after the last preference of a group).
package com.takisoft.fix.support.v7.preference;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Replaces the built-in divider of PreferenceFragmentCompat with one drawn by the flags given to
 * {@link #setDividerPreferences(int)}. A category is a {@link PreferenceCategory} header; any other
 * row is a preference.
 */
public abstract class PreferenceFragmentCompatDividers extends PreferenceFragmentCompat {
  /**
   * A divider above each category header that follows another row.
   */
  public static final int DIVIDER_CATEGORY_BETWEEN = 1;
  /**
   * A divider between two preferences that follow each other.
   */
  public static final int DIVIDER_PREFERENCE_BETWEEN = 1 << 4;
  /**
   * A divider below the last preference before a category header or the end of the list.
   */
  public static final int DIVIDER_PREFERENCE_AFTER_LAST = 1 << 6;

  private int dividerFlags;

  /**
   * Creates the preferences; called from onCreatePreferences.
   */
  public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    onCreatePreferencesFix(savedInstanceState, rootKey);
  }

  /**
   * Sets where dividers are drawn, as an OR of the DIVIDER_ constants.
   */
  public void setDividerPreferences(int flags) {
    dividerFlags = flags;
    RecyclerView list = getListView();
    if (list != null) {
      list.invalidateItemDecorations();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    TypedArray attributes = getPreferenceManager().getContext()
        .obtainStyledAttributes(new int[] {android.R.attr.listDivider});
    Drawable divider = attributes.getDrawable(0);
    attributes.recycle();
    setDivider(null);
    if (divider != null) {
      getListView().addItemDecoration(new DividerDecoration(divider));
    }
  }

  private boolean isDividerBelow(RecyclerView.Adapter<?> adapter, int position) {
    if (!(adapter instanceof PreferenceGroupAdapter) || (position == RecyclerView.NO_POSITION)) {
      return false;
    }
    PreferenceGroupAdapter preferences = (PreferenceGroupAdapter) adapter;
    boolean category = preferences.getItem(position) instanceof PreferenceCategory;
    Preference next = position + 1 < preferences.getItemCount()
        ? preferences.getItem(position + 1) : null;

    if (next instanceof PreferenceCategory) {
      return ((dividerFlags & DIVIDER_CATEGORY_BETWEEN) != 0)
          || (!category && ((dividerFlags & DIVIDER_PREFERENCE_AFTER_LAST) != 0));
    } else if (next != null) {
      return !category && ((dividerFlags & DIVIDER_PREFERENCE_BETWEEN) != 0);
    } else {
      return !category && ((dividerFlags & DIVIDER_PREFERENCE_AFTER_LAST) != 0);
    }
  }

  private class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int height;

    DividerDecoration(Drawable divider) {
      this.divider = divider;
      this.height = Math.max(divider.getIntrinsicHeight(), 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
        RecyclerView.State state) {
      if (isDividerBelow(parent.getAdapter(), parent.getChildAdapterPosition(view))) {
        outRect.bottom = height;
      }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
      for (int i = 0; i < parent.getChildCount(); i++) {
        View child = parent.getChildAt(i);
        if (isDividerBelow(parent.getAdapter(), parent.getChildAdapterPosition(child))) {
          int top = child.getBottom() + (int) child.getTranslationY();
          divider.setBounds(0, top, parent.getWidth(), top + height);
          divider.draw(canvas);
        }
      }
    }
  }
}
