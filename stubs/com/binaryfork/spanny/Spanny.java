// Small working replacement for the Spanny library: a SpannableStringBuilder that appends text with
// spans laid over just that text.
package com.binaryfork.spanny;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Builds styled text piece by piece; each span given with a piece covers exactly that piece.
 */
public class Spanny extends SpannableStringBuilder {

  public Spanny(CharSequence text) {
    super(text);
  }

  public Spanny(CharSequence text, Object... spans) {
    super(text);
    setSpans(0, spans);
  }

  /**
   * Appends the text and sets each of the spans over it.
   */
  public Spanny append(CharSequence text, Object... spans) {
    int start = length();
    append(text);
    setSpans(start, spans);
    return this;
  }

  private void setSpans(int start, Object[] spans) {
    for (Object span : spans) {
      setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }
}
