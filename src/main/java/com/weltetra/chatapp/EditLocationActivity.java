/*
 * Lets the user pick a manual location on a map. On create it centres on a stored brute location
 * with a marker, or else on the last known position. Each map tap creates or moves the single
 * marker. The set button stores the marker's coordinates, enables the brute location in
 * preferences and finishes with RESULT_OK. A welcome message series appears on the first resume.
 */
package com.weltetra.chatapp;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.LocationUtils;

public class EditLocationActivity extends BaseActivity {

	private GoogleMap googleMap;
	/**
	 * The only marker; null until a stored location exists or the first tap.
	 */
	private Marker bruteLocationMarker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_location);
		getActionBar().setCustomView(R.layout.actionbar_top_edit_location);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		googleMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.edit_location_map)).getMap();
		googleMap.setMyLocationEnabled(true);
		LatLng bruteLatLng = LocationUtils.getBruteLocation();
		if (bruteLatLng != null) {
			bruteLocationMarker = googleMap.addMarker(new MarkerOptions().position(bruteLatLng));
			goTo(bruteLatLng);
		} else {
			goToDefaultLocation();
		}
		
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {			
			@Override
			public void onMapClick(LatLng latLng) {
				if (bruteLocationMarker == null) {
					bruteLocationMarker = googleMap.addMarker(new MarkerOptions().position(latLng));
				} else {
					bruteLocationMarker.setPosition(latLng);
				}
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng), 500, null);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set right after the messages are shown, so later resumes skip them.
		if (!Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_has_edit_location_init_load").toString())) {
			String[] messages = { "Hi, welcome to World ChatApp's edit location.", "Tap anywhere on the map to set your location in ChatApp" +
					" and tap 'Done' on the upper right."};
			showSeriesMessages(this, "Welcome to World ChatApp!", messages, 0);
			ChatApp.getApp().setPreference("preference_has_edit_location_init_load", true);
		}
	}
	
	private void goTo(LatLng latLng) {
		if (latLng != null) {
			// Zooms to level 12 over 500 ms; a null position leaves the camera where it is.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f), 500, null);
		}
	}
	
	private void goToDefaultLocation() {
		goTo(LocationUtils.getLastKnownLatLng(getApplicationContext()));
	}
	
	public void click(View v) {
		switch(v.getId()) {
		case R.id.btn_set_brute_location:
			// Without a marker nothing is stored, but the activity still finishes with RESULT_OK.
			if (bruteLocationMarker != null) {
				ChatApp app = ChatApp.getApp();
				app.setPreference("preference_brute_location_lat", bruteLocationMarker.getPosition().latitude);
				app.setPreference("preference_brute_location_lng", bruteLocationMarker.getPosition().longitude);
				app.setPreference("preference_enable_brute_location", true);
				Toast.makeText(getApplicationContext(), "Successfully set location", Toast.LENGTH_SHORT).show();
			}
			setResult(Activity.RESULT_OK);
			finish(true);
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
