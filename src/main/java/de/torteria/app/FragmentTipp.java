package de.torteria.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FragmentTipp extends Fragment {

	/**
	 * Resource ids for the text and image that onCreateView shows; both are final, and the only
	 * constructor sets them to 0.
	 */
	private final int mText;
	private final int mImage;
	
	/**
	 * The fragment framework needs a public no-argument constructor to re-create the fragment
	 * after a configuration change.
	 */
	public FragmentTipp() {
		mText = 0;
		mImage = 0;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout containing a text and an image.
        View rootView = inflater
                .inflate(R.layout.fragment_tipp, container, false);

        // A text id of 0, as the constructor sets, leaves the text empty; setText(0) would throw.
        if (mText != 0)
            ((TextView) rootView.findViewById(R.id.textView1))
                    .setText(mText);
        ((ImageView)rootView.findViewById(R.id.imageView1)).setImageResource(mImage);
        return rootView;
    }

}
