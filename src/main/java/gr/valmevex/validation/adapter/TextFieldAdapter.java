package gr.valmevex.validation.adapter;

import android.view.View;

import com.mobsandgeeks.saripaar.adapter.ViewDataAdapter;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * An adapter class for extracting the text value of a material EditText.
 */
public class TextFieldAdapter implements ViewDataAdapter {
    /**
     * Returns the text value to apply the validation.
     *
     * @param textField the TextField.
     *
     * @return the String value to apply the validation.
     * @see MaterialEditText
     */
    public String getText(MaterialEditText textField) {
        // Converts the editable content to a plain string snapshot for the validators.
        return textField.getText().toString();
    }

    @Override
    public Object getData(View view) {
        // Assumes the view is a MaterialEditText; any other view throws ClassCastException.
        return getText((MaterialEditText) view);
    }
}
