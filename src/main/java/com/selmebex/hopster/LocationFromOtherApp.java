/*
 * Asks the user, on a fullscreen screen without a title bar, whether a location is their own or a
 * friend's, and hands the answer back to the starting activity as a result. The activity only
 * hosts PlaceholderFragment, which builds a two-button RadioGroup in code. The first selection
 * sets the result and finishes the activity, so the user picks once.
 */
package com.selmebex.hopster;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class LocationFromOtherApp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.location_from_other_app);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        RadioGroup rg;
        
        RelativeLayout rl;
        public PlaceholderFragment() {
            
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_location_from_other_app, container, false);
            ArrayList<String> identity = new ArrayList<String>();
            identity.add("Mine");
            identity.add("Friend's");
            // The labels list drives both the array size and the loop, and a button's position in
            // it decides the result sent back.
            RadioButton[] rb = new RadioButton[identity.size()];
            rl = (RelativeLayout) rootView.findViewById(R.id.other_app_location);
            // The buttons get no ids here; RadioGroup assigns generated ones to id-less children,
            // and those are the ids the listener receives.
            rg = new RadioGroup(getActivity()); //create the RadioGroup
            rg.setPadding(0, 70, 0, 0);
            for(int i=0; i<identity.size(); i++){
                rb[i]  = new RadioButton(getActivity());
                rb[i].setLayoutParams(new ViewGroup.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
                if(i == 0){
                    rb[i].setTextColor(Color.BLUE);
                }
                else{
                    rb[i].setTextColor(0xFFFF00FF); //Magenta
                }
                rb[i].setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Sawasdee.ttf"));
                // getDimension already returns pixels, so the size is applied in pixel units.
                rb[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_txt_size));
                rb[i].setText(identity.get(i));
                rg.addView(rb[i]);
            }
            
            //now param the radiogroup
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 45, 0, 0);
            rg.setLayoutParams(lp);
            //and now add the radiogroup to the root layout
            rl.addView(rg);
            
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // The checked id is turned back into a position: 0 is the first label, 1 the
                    // second. A cleared selection gives id -1, findViewById then finds nothing,
                    // and indexOfChild returns -1, which falls to the cancelled result.
                    int val = rg.indexOfChild(rootView.findViewById(i));
                    Intent resultIntent = new Intent();
                    switch(val){
                    case 0: {
                        // The caller reads the "LocationIdentity" extra; the second button sends
                        // "Other", not its label.
                        resultIntent.putExtra("LocationIdentity", "Mine");
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);                            
                    }break;
                    case 1:{
                        resultIntent.putExtra("LocationIdentity", "Other");
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);                            
                    }break;
                    default:
                        getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);  
                        break;
                    }                    
                    // Any change of selection ends the screen, so only the first pick counts.
                    getActivity().finish();
                    
                }
            });
            return rootView;
        }
    }

}
