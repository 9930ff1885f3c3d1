/*
 * Builds a date input from a text field and an icon; tapping either opens a date picker dialog
 * hosted by the enclosing Activity. The chosen day is kept as a Calendar and shown formatted in
 * the field. The hint, date format, initial text and enabled state come from XML attributes.
 * setDate is the one path that updates both the stored Calendar and the shown text, and
 * setDateFormat re-runs it so a new format re-renders the current date. The listener hears only
 * about dates picked in the dialog.
 */
package gr.valmevex.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import gr.valmevex.R;
import gr.valmevex.utils.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MaterialDateText extends LinearLayout implements DatePickerDialog.OnDateSetListener {
    public static final String TAG = MaterialDateText.class.getSimpleName();

    private String dateFormat;
    private Calendar date;
    private Calendar minDate;
    private Calendar maxDate;

    private LinearLayout container;
    private MaterialEditText editText;
    private ImageView imageView;

    private OnDateChangedListener dateChangedListener;

    public MaterialDateText(Context context) {
        this(context, null);
    }

    public MaterialDateText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialDateText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates the layout straight into this LinearLayout, so the findViewById lookups below
        // must come after this call.
        inflate(context, R.layout.widget_material_date_text, this);

        container = findViewById(R.id.container_material_labeled_date_picker);

        editText = findViewById(R.id.fld_material_date_text);
        editText.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showDatePicker();
            }
        });

        imageView = findViewById(R.id.img_material_date_text);
        imageView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Forwards the icon tap to the text field's click handler, so both open the same
                // picker.
                editText.performClick();
            }
        });

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialDateText);

        try {
            // Get hint.
            String hint = a.getString(R.styleable.MaterialDateText_mdt_hint);
            editText.setFloatingLabelText(hint);
            // One string serves as both the floating label and the hint; if the attribute is
            // missing, both get null.
            editText.setHint(hint);

            // Get date format and set to null if no format is defined.
            CharSequence dateFormat = a.getString(R.styleable.MaterialDateText_mdt_dateFormat);
            // Runs before the text is set, since with no date yet setDate(null) clears the text.
            setDateFormat(dateFormat != null ? dateFormat.toString() : null);

            // Get text.
            editText.setText(a.getString(R.styleable.MaterialDateText_mdt_text));

            // Get enabled.
            setEnabled(a.getBoolean(R.styleable.MaterialDateText_mdt_enabled, true));
        } finally {
            a.recycle();
        }
    }

    private void showDatePicker() {
        Activity activity = getActivity();

        if (activity != null) {
            // With no date chosen yet, the dialog opens on today's date.
            Calendar calendar = date != null ? date : Calendar.getInstance();
            DatePickerDialog datePicker = DatePickerDialog.newInstance(this,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );

            datePicker.setVersion(DatePickerDialog.Version.VERSION_2);

            if (minDate != null) {
                datePicker.setMinDate(minDate);
            }

            if (maxDate != null) {
                datePicker.setMaxDate(maxDate);
            }

            // The dialog is shown through the Activity's framework FragmentManager and calls back
            // onDateSet on this widget.
            datePicker.show(activity.getFragmentManager(), "DatePickerDialog");
        }
        else {
            // Reached when the context chain holds no Activity, for example an application
            // context; the tap then shows nothing.
            DebugLog.logWarning(TAG, "Cannot show date picker without a valid Activity context.");
        }
    }

    private Activity getActivity() {
        Context context = getContext();

        // Unwraps nested ContextWrapper layers until it finds an Activity; a context that is not a
        // wrapper ends the loop with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }

            context = ((ContextWrapper)context).getBaseContext();
        }

        return null;
    }

    public Calendar setMaxDate(Calendar maxDate) {
        // Returns the value just stored; it only affects dialogs opened after this call.
        return this.maxDate = maxDate;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // The dialog's month is zero-based like Calendar's, since it was seeded with
        // Calendar.MONTH, so it passes straight to GregorianCalendar; the time of day is midnight.
        setDate(new GregorianCalendar(year, month, day));

        if (dateChangedListener != null) {
            // Fires only for picks made in the dialog; calling setDate directly does not notify
            // the listener.
            dateChangedListener.onDateChanged(date);
        }
    }

    public Calendar getDate() {
        return date;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    @Override
    public boolean isEnabled() {
        // The text field's state stands for the whole widget, because setEnabled below never
        // changes the layout's own flag.
        return editText.isEnabled();
    }

    public void setDate(Calendar date) {
        this.date = date;

        String text = null;

        if (date != null) {
            // Formats with the Greek locale, so month and day names in the pattern come out in
            // Greek; a null date clears the text instead.
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, new Locale("el"));
            text = formatter.format(date.getTime());
        }

        editText.setText(text);
    }

    public void setDateFormat(String dateFormat) {
        if (TextUtils.isEmpty(dateFormat)) {
            // An empty or null format falls back to year-month-day with dashes.
            this.dateFormat = "yyyy-MM-dd";
        } else {
            this.dateFormat = dateFormat;
        }

        // Re-applies the current date so the shown text follows the new format.
        setDate(date);
    }

    @Override
    public void setEnabled(boolean enabled) {
        editText.setEnabled(enabled);
        imageView.setEnabled(enabled);
    }

    public void setError(CharSequence error) {
        editText.setError(error);
    }

    public void setHint(int resId) {
        editText.setHint(resId);
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.dateChangedListener = listener;
    }

    public static interface OnDateChangedListener {
        void onDateChanged(Calendar date);
    }
}
