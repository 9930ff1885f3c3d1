package gr.valmevex.validation.adapter;

import android.view.View;

import com.mobsandgeeks.saripaar.adapter.ViewDataAdapter;

import gr.valmevex.ui.widgets.MaterialDateText;

import java.util.Calendar;

/**
 * An adapter class for extracting a DateText value.
 */
public class DateTextAdapter implements ViewDataAdapter {
    /**
     * Returns the date text value to apply the validation.
     *
     * @param dateText the MaterialDateText widget.
     *
     * @return the Calendar value to apply the validation.
     * @see Calendar
     * @see gr.valmevex.ui.widgets.MaterialDateText
     */
    public Calendar getDate(MaterialDateText dateText) {
        // Returns whatever the widget holds, which may be no date at all.
        return dateText.getDate();
    }

    @Override
    public Object getData(View view) {
        // Assumes the view is a MaterialDateText; any other view throws ClassCastException.
        return getDate((MaterialDateText) view);
    }
}
