/*
 * Full-screen, title-less activity that shows a marker's title and snippet and offers three
 * actions. It can open directions from the user's location to the marker's place, send the place's
 * name and vicinity as text, or cancel. The marker id, title and snippet come from the launching
 * intent. The fragment reads them back through the activity's getters and looks the place up in
 * HopsterApp's MarkerToPlaceMap by marker id. Every action finishes the activity.
 */
package com.selmebex.hopster;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class ShareHop extends Activity {
	
	/**
	 * Extras from the launching intent; each is null when its extra is absent.
	 */
	String _markerId;
	String _markerTitle;
	String _markerSnippet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.share_hop);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would create a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
		
		// commit() is asynchronous and the fragment's view is built after onCreate returns, so
		// these fields are set before onCreateView reads them.
		Intent mIntent = getIntent();
		_markerId = mIntent.getStringExtra("MarkerIdentifier");
		_markerTitle = mIntent.getStringExtra("MarkerTitle");
		_markerSnippet = mIntent.getStringExtra("MarkerSnippet");
	}

	public String getMarkerId() {
		return _markerId;
	}

	public String getMarkerTitle() {
		return _markerTitle;
	}

	public String getMarkerSnippet() {
		return _markerSnippet;
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * The empty public constructor lets the system recreate the fragment.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_share_hop, container, false);
			
			TextView _dialogHeader = (TextView) rootView.findViewById(R.id.WindowTitleBar);
			// Casting getActivity() to ShareHop ties this fragment to that activity.
			_dialogHeader.setText(((ShareHop)getActivity()).getMarkerTitle());
			
			TextView _dialogSnippet = (TextView) rootView.findViewById(R.id.WindowSnippetBar);
			_dialogSnippet.setText(((ShareHop)getActivity()).getMarkerSnippet());
			
			// Handle start navigation ImageButton
			final ImageView navBtn = (ImageView) rootView.findViewById(R.id.startNavigatnBtn);
			navBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent map_intent = new Intent(android.content.Intent.ACTION_VIEW);
	
					// Locale.ENGLISH keeps a dot as the decimal separator whatever the device
					// locale. %f gives six decimals, so 12.5 becomes 12.500000.
					String geoLocation = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f",
							HopsterApp.getInstance().MyLocation.getLatitude(),
							HopsterApp.getInstance().MyLocation.getLongitude()
							);

					Place hopPlace = HopsterApp.getInstance().MarkerToPlaceMap.get(((ShareHop)getActivity()).getMarkerId());
					geoLocation += String.format(Locale.ENGLISH, "&daddr=%f,%f",
							hopPlace.getLatitude(), 
							hopPlace.getLongitude());
		
					map_intent.setData(Uri.parse(geoLocation));
					// The intent starts only if some app can handle it; the activity finishes
					// either way.
					if (map_intent.resolveActivity(getActivity().getPackageManager()) != null) {
						startActivity(map_intent);
					}
					getActivity().finish(); 
				}
			});
			
			// Handle sharing of the marker point information
			final ImageView msgBtn = (ImageView) rootView.findViewById(R.id.msgHopBtn);
			msgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent msg_intent = new Intent(android.content.Intent.ACTION_SEND);
					msg_intent.setType("text/plain");
					msg_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Found this place to meet");

					Place hopPlace = HopsterApp.getInstance().MarkerToPlaceMap.get(((ShareHop)getActivity()).getMarkerId());
					// The message is the place name, a comma and a newline, then its vicinity.
					String _msgText = hopPlace.getName() + ",\n" + hopPlace.getVicinity();
					msg_intent.putExtra(android.content.Intent.EXTRA_TEXT, _msgText);
					if (msg_intent.resolveActivity(getActivity().getPackageManager()) != null) {
						startActivity(msg_intent);
					}

					getActivity().finish(); 
				}
			});
						
			// Handle Cancel ImageButton - just get out..
			ImageView cancelBtn = (ImageView) rootView.findViewById(R.id.cancelShareBtn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish(); 
				}
			});
			
			return rootView;
		}
	}
}
