/*
 * Lists area names in a drop-down, loaded once at construction from the cities.json asset, with a
 * localized none entry always at position 0. getSelected and setSelected work with the area name
 * string, and treat position 0 as no selection.
 */
package gr.valmevex.ui.widgets;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import gr.valmevex.R;
import gr.valmevex.utils.DebugLog;
import gr.valmevex.utils.JsonParser;

import java.io.IOException;
import java.io.InputStream;

public class RegionSpinner extends AppCompatSpinner {
	public static final String TAG = RegionSpinner.class.getSimpleName();
    
	private ArrayAdapter<String> adapter;
	
	public RegionSpinner(Context context) {
		this(context, null);
	}
	
	public RegionSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RegionSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, getAreas());
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    setAdapter(adapter);
	}
	
	/**
     * Reads the area names from the cities.json asset, preceded by the none option.
     */
    private String[] getAreas() {    	
    	InputStream inputStream = null;
    	String[] areas = null;
    	String noneOption = getContext().getString(R.string.city_spinner_none);
    	
    	try {
    		AssetManager assetManager = getContext().getAssets();
            inputStream = assetManager.open("cities.json");
            
            areas = JsonParser.fromStream(inputStream, String[].class);
            // Grows the array by one and shifts the parsed names right; for example, two parsed
            // names become a three-entry array with the none option first.
            String[] newAreas = new String[areas.length + 1];
            System.arraycopy(new String[] { noneOption }, 0, newAreas, 0, 1);
            System.arraycopy(areas, 0, newAreas, 1, areas.length);
            areas = newAreas;
		} catch (IOException e) {
			DebugLog.logError(TAG, "Could not open and/or parse cities.json.", e);
			// If the asset cannot be opened, the spinner still holds the none option, so position
			// 0 stays valid.
			areas = new String[] { noneOption };
		} finally {
            if (inputStream != null) {
	        	try {
		    		// Closing in finally releases the asset stream on both success and failure; an
		    		// error while closing is only printed.
		    		inputStream.close();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
            }
    	}
    	
    	return areas;
    }
    
    public String getSelected() {
    	// Position 0 is the none option, so it reads as null rather than as its label.
    	return getSelectedItemPosition() == 0 ? null : adapter.getItem(getSelectedItemPosition());
    }
    
    public void setSelected(String selected) {
    	for (int i = 0; i < adapter.getCount(); i++) {
    		// Matches the name without regard to case; a null or unknown name matches nothing and
    		// leaves the selection unchanged.
    		if (adapter.getItem(i).equalsIgnoreCase(selected)) {
    			setSelection(i, false);
    			break;
    		}
    	}
    }
}
