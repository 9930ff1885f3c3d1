// Small working replacement for the BottomBar library: a horizontal LinearLayout that makes one
// clickable tab view per <tab id="@+id/..." title="..." icon="@drawable/..."/> of the XML resource
// named by app:bb_tabXmlResource, keeps one tab selected and reports selections to an
// OnTabSelectListener.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import gr.valmevex.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bar of tabs, exactly one of them selected (the first one at start). Each tab view carries the
 * id given to its tab, so the listener is told that id.
 */
public class BottomBar extends LinearLayout {
  private static final float INACTIVE_TAB_ALPHA = 0.6F;

  private final List<View> tabs = new ArrayList<>();
  private int selectedPosition = -1;
  private OnTabSelectListener onTabSelectListener;

  public BottomBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);

    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BottomBar);
    int tabXmlResource;
    try {
      tabXmlResource = attributes.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0);
    } finally {
      attributes.recycle();
    }

    if (tabXmlResource != 0) {
      addTabsFrom(tabXmlResource);
    }
    if (!tabs.isEmpty()) {
      showSelection(0);
    }
  }

  /**
   * Sets the listener and, if a tab is selected, tells it about that tab right away.
   */
  public void setOnTabSelectListener(OnTabSelectListener listener) {
    onTabSelectListener = listener;
    if ((listener != null) && (selectedPosition >= 0)) {
      listener.onTabSelected(tabs.get(selectedPosition).getId());
    }
  }

  /**
   * Selects the tab at the given position and tells the listener, unless it is already selected.
   */
  public void selectTabAtPosition(int position) {
    if ((position < 0) || (position >= tabs.size())) {
      throw new IndexOutOfBoundsException(
          "No tab at position " + position + "; the bar has " + tabs.size() + " tabs.");
    }
    if (position != selectedPosition) {
      showSelection(position);
      if (onTabSelectListener != null) {
        onTabSelectListener.onTabSelected(tabs.get(position).getId());
      }
    }
  }

  private void showSelection(int position) {
    selectedPosition = position;
    for (int i = 0; i < tabs.size(); i++) {
      View tab = tabs.get(i);
      tab.setSelected(i == position);
      tab.setAlpha(i == position ? 1F : INACTIVE_TAB_ALPHA);
    }
  }

  private void addTabsFrom(int tabXmlResource) {
    XmlResourceParser parser = getResources().getXml(tabXmlResource);
    try {
      for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if ((event == XmlPullParser.START_TAG) && "tab".equals(parser.getName())) {
          addTab(parser);
        }
      }
    } catch (XmlPullParserException | IOException e) {
      throw new InflateException("Cannot read the BottomBar tabs: " + e.getMessage(), e);
    } finally {
      parser.close();
    }
  }

  private void addTab(XmlResourceParser parser) {
    int titleResource = parser.getAttributeResourceValue(null, "title", 0);
    CharSequence title = titleResource != 0
        ? getResources().getText(titleResource) : parser.getAttributeValue(null, "title");
    int iconResource = parser.getAttributeResourceValue(null, "icon", 0);

    TextView tab = new TextView(getContext());
    tab.setId(parser.getAttributeResourceValue(null, "id", View.NO_ID));
    tab.setText(title);
    tab.setGravity(Gravity.CENTER);
    tab.setSingleLine(true);
    tab.setEllipsize(TextUtils.TruncateAt.END);
    tab.setCompoundDrawablesWithIntrinsicBounds(0, iconResource, 0, 0);
    TypedValue background = new TypedValue();
    if (getContext().getTheme().resolveAttribute(
        android.R.attr.selectableItemBackground, background, true)) {
      tab.setBackgroundResource(background.resourceId);
    }
    tab.setClickable(true);
    tab.setFocusable(true);
    tab.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        selectTabAtPosition(tabs.indexOf(view));
      }
    });

    tabs.add(tab);
    addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1F));
  }
}
