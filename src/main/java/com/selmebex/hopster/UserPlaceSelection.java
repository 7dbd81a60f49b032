/*
 * Shows the place names in HopsterApp's PlaceNames list as a single-choice radio list and reports
 * the pick back to the activity that started it. The activity hides the title bar and status bar
 * and attaches PlaceholderFragment to the container view. If the list is null or empty, it
 * finishes with RESULT_CANCELED. The fragment builds one radio button per name. Checking a button
 * stores its index in HopsterApp's UserSelectedPlaceIdx and finishes with RESULT_OK, so the caller
 * reads the choice from that shared field, not from the result intent.
 */
package com.selmebex.hopster;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class UserPlaceSelection extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.user_place_selection);
        // The fragment is added only on first creation, because on recreation the fragment manager
        // restores the existing fragment and adding another would duplicate it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                .add(R.id.container, new PlaceholderFragment()).commit();
        }
        
        if (HopsterApp.getInstance().PlaceNames == null 
            || (HopsterApp.getInstance().PlaceNames != null && HopsterApp.getInstance().PlaceNames.size() == 0)) {
            Intent resultIntent = new Intent();
            // The result intent carries no data, and the cancel code alone tells the caller there
            // was nothing to choose.
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        }

    }

    /**
     * Fragment listing the available places as radio buttons.
     */
    public static class PlaceholderFragment extends Fragment {

        RadioGroup rg;
        RelativeLayout rl;
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(
                R.layout.fragment_user_place_selection, container, false);

            ArrayList<String> place_list = HopsterApp.getInstance().PlaceNames;
            // The array has one slot per place name, so button i always stands for list entry i.
            RadioButton rb[] = new RadioButton[place_list.size()];

            rl = (RelativeLayout) rootView.findViewById(R.id.place_select_layout);
            rg = new RadioGroup(getActivity());

            for (int i = 0; i < place_list.size(); i++) {
                rb[i] = new RadioButton(getActivity());
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rb[i].setLayoutParams(params);
                rb[i].setTextColor(Color.DKGRAY);
                String _place = place_list.get(i);
                // A null name still gets a button with no text, which keeps each button's index
                // equal to its list index.
                if (_place != null) {
                    rb[i].setText(_place);
                }
                rg.addView(rb[i]);
            }
            rl.addView(rg);
            rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The checked id is turned back into its button, whose position among the
                    // group's children is the list index; for example, checking the third button
                    // gives pos 2.
                    int pos = rg.indexOfChild(rootView.findViewById(checkedId));
                    HopsterApp.getInstance().UserSelectedPlaceIdx = pos;
                    Intent resultIntent = new Intent();
                    getActivity().setResult(RESULT_OK, resultIntent);
                    getActivity().finish();
                }
            });
            return rootView;
        }
    }
}
