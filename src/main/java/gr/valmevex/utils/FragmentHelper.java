/*
 * Creates fragments by reflection from their class and optionally attaches an argument Bundle.
 */
package gr.valmevex.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class FragmentHelper {
	
	public static class FragmentFactory {
		
		public static <T extends Fragment> T createFragment(Class<T> fragmentType) {
			return createFragmentWithArguments(fragmentType, null);
		}
		
		public static <T extends Fragment> T createFragmentWithArguments(Class<T> fragmentType, 
				Bundle arguments) {
			if (fragmentType == null) {
				throw new NullPointerException("Argument [fragmentType] cannot be NULL.");
			}
			
			T fragment = null;
			
			try {
				// Needs an accessible no-argument constructor; if instantiation fails, the
				// exception is swallowed and the caller gets null.
				fragment = fragmentType.newInstance();
				fragment.setArguments(arguments);
			} catch (InstantiationException | IllegalAccessException ex) {
				// The fragment could not be created; null is returned.
			}
			
			return fragment;
		}
	}
}
