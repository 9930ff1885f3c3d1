/*
 * Shows one intro slide, whose image and description both come from resource ids in the fragment
 * arguments. If either value is missing, view creation stops with an exception.
 */
package gr.valmevex.ui.checkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gr.valmevex.R;

public class IntroSlideFragment extends BaseFragment {

  private final static String TAG = IntroSlideFragment.class.getSimpleName();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_intro_slide, container, false);

    // The value -1 marks a missing id. Without an arguments bundle it stays -1, and the fragment
    // throws.
    int image = -1;
    if (getArguments() != null) {
      image = getArguments().getInt("EXTRA_IMAGE_RESOURCE_ID");
    }
    if(image == -1) {
      throw new IllegalStateException(
          "Argument EXTRA_IMAGE_RESOURCE_ID was invalid.");
    }

    int description = -1;
    if (getArguments() != null) {
      description = getArguments().getInt("EXTRA_DESCRIPTION_RESOURCE_ID");
    }
    if(description == -1) {
      throw new IllegalStateException(
          "Argument EXTRA_DESCRIPTION_RESOURCE_ID was invalid.");
    }

    ImageView imgBackground = view.findViewById(R.id.img_intro);
    // The ids are used as resources directly, so they must name a drawable and a string.
    imgBackground.setImageResource(image);
    TextView lblDescription = view.findViewById(R.id.lbl_desc);
    lblDescription.setText(description);

    return view;
  }
}
