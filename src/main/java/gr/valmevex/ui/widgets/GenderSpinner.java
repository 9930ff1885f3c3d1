/*
 * Offers three gender choices in a drop-down, none, male and female, each pairing a label from
 * string resources with a Gender value. Callers read and set the choice as a Gender instead of a
 * list position: getSelected and setSelected translate between adapter positions and the Gender
 * held in each option.
 */
package gr.valmevex.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import gr.valmevex.R;
import gr.valmevex.model.Gender;

public class GenderSpinner extends AppCompatSpinner {
    public static final String TAG = GenderSpinner.class.getSimpleName();
    private static final Gender DEFAULT_GENDER = Gender.NONE;

    private ArrayAdapter<GenderOption> adapter;

    public GenderSpinner(Context context) {
        this(context, null);
    }

    public GenderSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GenderSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Array order fixes the positions: none is at 0, male at 1 and female at 2, so a fresh
        // spinner starts on the none option.
        GenderOption[] options = new GenderOption[] {
                new GenderOption(context.getResources().getString(R.string.gender_spinner_none), Gender.NONE),
                new GenderOption(context.getResources().getString(R.string.gender_spinner_male), Gender.MALE),
                new GenderOption(context.getResources().getString(R.string.gender_spinner_female), Gender.FEMALE),
        };

        adapter = new ArrayAdapter<GenderOption>(context,
                android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    public Gender getSelected() {
        // Maps the current position back through the adapter to its Gender; for example, position
        // 2 gives FEMALE.
        return adapter.getItem(getSelectedItemPosition()).getGender();
    }

    public void setSelected(Gender selected) {
        // Compares by reference with == and selects the first match without animation. A value
        // with no match, null included, leaves the selection as it was.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getGender() == selected) {
                setSelection(i, false);
                break;
            }
        }
    }

    private class GenderOption {
        private String name;
        private Gender gender;

        public GenderOption(String name, Gender gender) {
            this.name = name;
            this.gender = gender;
        }

        public String getName() {
            return name;
        }

        public Gender getGender() {
            return gender;
        }

        @Override
        public String toString() {
            // ArrayAdapter labels each row with toString, so returning the name is what puts the
            // label text in the spinner.
            return getName();
        }
    }
}
