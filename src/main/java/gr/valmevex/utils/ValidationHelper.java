/*
 * Builds Saripaar validators for a controller object, set to burst mode and able to read values
 * from the app's text and date widgets.
 */
package gr.valmevex.utils;

import com.mobsandgeeks.saripaar.Validator;
import com.rengwuxian.materialedittext.MaterialEditText;

import gr.valmevex.ui.widgets.MaterialDateText;
import gr.valmevex.validation.adapter.DateTextAdapter;
import gr.valmevex.validation.adapter.TextFieldAdapter;

public class ValidationHelper {
	private static final String TAG = ValidationHelper.class.getSimpleName();
	private static boolean initialized = false;
	
	private ValidationHelper() {
		
	}
	
	public static Validator createValidator(Object controller) {
		if (!initialized) {
			initialized = true;
		}
		
		Validator validator = new Validator(controller);
		// Burst mode runs every rule and reports all failures together, instead of stopping at the
		// first.
		validator.setValidationMode(Validator.Mode.BURST);

		validator.registerAdapter(MaterialEditText.class, new TextFieldAdapter());
		// Registered adapters let annotated MaterialEditText and MaterialDateText fields be
		// validated.
		validator.registerAdapter(MaterialDateText.class, new DateTextAdapter());
		
		return validator;
	}
}
