/*
 * Shows a road service screen built in code: a header image with a title, a map centred on the
 * device's last known position with an address marker (or an error image when no position is
 * known), then an address text field and a next button that only logs. onCreate reads the location
 * into the latitude and longitude fields. onCreateView inflates the root layout, calls
 * buildLayout, which picks map or error image from those fields, and then asks the user to switch
 * on location if no provider is enabled. When the user went to the system settings from that
 * prompt, onResume waits, reloads the location and swaps map and error image again. Both map-ready
 * handlers place the first marker and send map taps through a background reverse geocode whose
 * marker is posted back to the map view's thread.
 */
package jp.gartador.copro.fragment.roadservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.LocationService;
import jp.gartador.copro.prefs.AppPreferences;

public class RoadServiceMapFragment extends AbstractCommonFragment implements OnMapReadyCallback{
	
	/**
	 * Host activity, cast once in onCreate; it supplies the getEndX scaling factor, the getDensity
	 * value that every margin here is a fraction of, the loading overlay, and the header and
	 * footer fragments.
	 */
	RootActivityImpl activity;
	
	Resources resources;
	MapView mapView;
	/**
	 * Set only when a map-ready handler runs, so it stays null while the error image is shown.
	 */
	GoogleMap googleMap;
	
	/**
	 * Latest reverse-geocode result, written both on the main thread and on the threads started by
	 * map taps; only its first entry is ever read.
	 */
	List<Address> addresses;
	
	RelativeLayout rootLayout;
    public EditText addressInput;
	FrameLayout contentLayout;
	/**
	 * Current position in degrees; a 0 in either coordinate is treated everywhere as no known
	 * location. Map taps overwrite both with the tapped point.
	 */
	public double latitude;
	public double longitude;
    Bundle savedState;
    /**
     * Built with the default locale, so address lines are requested in the device's language.
     */
    Geocoder geocoder;
    /**
     * Shown in place of the map when no location is known; both occupy the same spot below the
     * header.
     */
    ImageView errorImage;
    private LocationService locationHelper;
    private Location location;
    /**
     * Set when the user opens the system location settings from the prompt and cleared by the next
     * onResume, which then reloads the location once.
     */
    boolean locationSettingsOpened = false;

	/**
	 * Builds the screen into contentLayout in order: header, map or error image, then the input
	 * frame and next button. It needs contentLayout and mapView already looked up and latitude and
	 * longitude already loaded; each call adds a new set of views.
	 */
	public void buildLayout()
	{
		
		FrameLayout.LayoutParams params;
		ImageView imageView;
		TextView textView;
		
		Bitmap bitmap;
		
		//一番外側のFrameLayout
		params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(params);

		// header
		{
            
			bitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "zuttoride/roadservice_bar.png").getAbsolutePath());
			// Each image is scaled on both axes by getEndX only when that differs from 1.0; for
			// example 0.5 turns a 600 by 100 bitmap into 300 by 50.
			if(activity.getEndX() != 1.0f){
				
				bitmap = AppUtils.scaleBitmap(
						bitmap, 
						bitmap.getWidth() * activity.getEndX(), 
						bitmap.getHeight() * activity.getEndX()
					);
			}
			imageView = new ImageView(getActivity());
			imageView.setImageBitmap(bitmap);
			params = new FrameLayout.LayoutParams(
					(int)(activity.getDensity()), 
					bitmap.getHeight());
			params.gravity = Gravity.CENTER_HORIZONTAL;
			imageView.setLayoutParams(params);
			contentLayout.addView(imageView);
			
			textView = new TextView(getActivity());
			textView.setText(R.string.title_road_service);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  18);
			textView.setTextColor(Color.rgb(0, 90, 177));
			params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			// Margins are fractions of getDensity(); with 480 this gives (int)(480 * 0.13) = 62
			// pixels.
			params.topMargin = (int) (activity.getDensity() * 0.13);
			textView.setLayoutParams(params);
			contentLayout.addView(textView);
		}
		
		Bitmap bitmap2;
		// map, or error image when no location is known
		{
			bitmap2 = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "zuttoride/roadservice_error.png").getAbsolutePath());
			if(activity.getEndX() != 1.0f){
				bitmap2 = AppUtils.scaleBitmap(
						bitmap2, 
						bitmap2.getWidth() * activity.getEndX(), 
						bitmap2.getHeight() * activity.getEndX()
					);

			}

			// MapView needs its onCreate before getMapAsync and before the onResume, onPause and
			// onDestroy calls forwarded later.
			mapView.onCreate(savedState);
			
			// The map takes the error bitmap's height, so map and error image fill the same area
			// and swapping them does not move the content below.
			params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					bitmap2.getHeight());
			// With getDensity() 480 both the map and the error image start (int)(480 * 0.22) = 105
			// pixels down, under the title.
			params.topMargin = (int)(activity.getDensity()*0.22);
			mapView.setLayoutParams(params);

			errorImage = new ImageView(getActivity());
			errorImage.setImageBitmap(bitmap2);
			params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = (int)(activity.getDensity()*0.22);
			errorImage.setLayoutParams(params);
			contentLayout.addView(errorImage);

            // Zero in either coordinate means loadLocation found nothing, so the error image is
            // shown and the map is never requested; a position lying exactly on the equator or the
            // prime meridian takes this branch as well.
            if(latitude != 0 && longitude != 0){
                // onMapReady on this fragment runs later and places the first marker.
                mapView.getMapAsync(this);


                mapView.setVisibility(View.VISIBLE);
                errorImage.setVisibility(View.GONE);

            }else{
                errorImage.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
            }

		}
		
		// content 
		FrameLayout frame = new FrameLayout(getActivity());
		params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		frame.setLayoutParams(params);
		{
				
			// inputframe
			FrameLayout inputLayout = new FrameLayout(getActivity());
			
			params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The input frame starts at 1.07 times getDensity(), 513 pixels for 480, below the map
			// area.
			params.topMargin = (int) (activity.getDensity() * 1.07);
			params.gravity = Gravity.CENTER_HORIZONTAL;

			inputLayout.setLayoutParams(params);			
			
			// inputbg
			bitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "zuttoride/roadservice_input.png").getAbsolutePath());
			if(activity.getEndX() != 1.0f){
				bitmap = AppUtils.scaleBitmap(
						bitmap, 
						bitmap.getWidth() * activity.getEndX(), 
						bitmap.getHeight() * activity.getEndX()
					);
				
			}
			
			imageView = new ImageView(getActivity());
			imageView.setImageBitmap(bitmap);
			params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(params);
			inputLayout.addView(imageView);
			
			// inputtext
			addressInput = new EditText(getActivity());
			addressInput.setInputType(InputType.TYPE_CLASS_TEXT);
			addressInput.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			addressInput.setLines(1);
			addressInput.setBackground(null);
			addressInput.setHint(R.string.road_service_input);
			// Caps the text at 40 characters; longer pasted text is cut to fit.
			InputFilter[] inputfilter = 
                {
                    new InputFilter.LengthFilter(40)
                };
            addressInput.setFilters(inputfilter);
            addressInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  16);
			addressInput.setHintTextColor(Color.rgb(151, 151, 151));
			// Only the Enter key-down is handled; every other key and action returns false and
			// keeps the default handling.
			addressInput.setOnKeyListener(new View.OnKeyListener() {
        		public boolean onKey(View v, int keyCode, KeyEvent event) {
        			
        			if ((event.getAction() == KeyEvent.ACTION_DOWN)
        					&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
        				// Hides the soft keyboard for the field's window.
        				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        				SpannableStringBuilder oldSb = (SpannableStringBuilder)addressInput.getText();
        				String text =  addressInput.getText().toString();
        				// Writes the field's current text back into it as a plain String.
        				addressInput.setText(text);

        				// Returning true consumes Enter, so the EditText's own handling of that
        				// key does not run.
        				return true;
        			}
        			
        			return false;
        		}
        	});
			
			params = new FrameLayout.LayoutParams(
					(int) (activity.getDensity() * 0.9),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			// The field is 0.9 times getDensity() wide with a 0.035 left inset, laid over the
			// input background image.
			params.leftMargin = (int) (activity.getDensity() * 0.035);
			addressInput.setLayoutParams(params);
			inputLayout.addView(addressInput);
			
			frame.addView(inputLayout);
			
	    	// next
	    	bitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "zuttoride/roadservice_map_btn_next.png").getAbsolutePath());
			if(activity.getEndX() != 1.0f){
				bitmap = AppUtils.scaleBitmap(
						bitmap, 
						bitmap.getWidth() * activity.getEndX(), 
						bitmap.getHeight() * activity.getEndX()
					);
				
			}
			
			imageView = new ImageView(getActivity());
			imageView.setImageBitmap(bitmap);

			params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			// With getDensity() 480 the button sits 595 pixels down; the bottom margin is normally
			// 0.10 times the value but 0.16 for exactly 480 or 768, giving 76 and 122 pixels.
			params.topMargin = (int)(activity.getDensity()*1.24);
			params.bottomMargin = (int)(activity.getDensity()*0.10);
			if(activity.getDensity() == 768 || activity.getDensity() == 480){
				params.bottomMargin = (int)(activity.getDensity()*0.16);
			}
			imageView.setLayoutParams(params);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping next only writes a log entry through the activity; it neither
                    // navigates nor reads the address field.
                    activity.onLog(tag, "move_road_service_input", null);
                }
            });
			frame.addView(imageView);
			
		}
		
		contentLayout.addView(frame);

	}

    /**
     * Checks the GPS and network providers and shows a dialog offering the system location
     * settings only when both are off.
     */
    public void promptLocationSettings(){
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // A provider whose check throws counts as disabled, because its flag keeps the false
        // default.
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}

        if(!gpsEnabled && !networkEnabled){

            String okbutton = resources.getString(R.string.dialog_confirm);
            String text = resources.getString(R.string.zuttoride_enable_location);
            String on = resources.getString(R.string.button_location_on);
            String off = resources.getString(R.string.button_location_off);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setMessage(text);
            // Opens the system location settings and sets the flag, so onResume reloads the
            // position when the user comes back.
            dialog.setPositiveButton(on, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(i);

                    locationSettingsOpened = true;

                }
            });
            // The off button only closes the dialog, leaving the error image in place.
            dialog.setNegativeButton(off, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog.show();
        }
    }

    /**
     * Replaces latitude and longitude with a new LocationService's location, or with 0 and 0 when
     * it returns null, which the layout code reads as no location.
     */
    public void loadLocation(){
        locationHelper = new LocationService(getContext());
        location = locationHelper.getLocation();


        if(location != null){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }else{
            latitude = 0;
            longitude = 0;
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "RoadServiceMapFragment";
		activity = (RootActivityImpl)getActivity();
		resources =  getActivity().getResources();

        // The loading overlay shown here is hidden at the end of onCreateView once the layout is
        // built.
        activity.showLoading(true);

        geocoder = new Geocoder(getActivity(), Locale.getDefault());

		// Loading the position before onCreateView lets buildLayout choose between map and error
		// image on the first pass.
		loadLocation();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The screen is built only when there is no saved state; otherwise whatever rootLayout
		// this instance already holds is returned unchanged.
		if (savedInstanceState == null)
		{
			//Bundle Parameter
            this.savedState = savedInstanceState;
			
			//Root View
			rootLayout = (RelativeLayout)(
								getActivity().getLayoutInflater().inflate(R.layout.fragment_road_service_map, null)
						  );
			rootLayout.setBackgroundColor(Color.WHITE);

			//Contents Layout
			contentLayout = (FrameLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.road_service_frame);

			// The MapView comes from the inflated layout; buildLayout only sizes it and forwards
			// onCreate.
			mapView = (MapView)rootLayout.findViewById(R.id.mapview);
			
			//UI
			buildLayout();

            // Runs after buildLayout, so the error image is already on screen behind the dialog
            // when no location is known.
            promptLocationSettings();

            activity.showLoading(false);
		}
		
		return rootLayout;
	}
	
	@Override
	public void onDestroy()
	{
		// Forwards destruction to the MapView, then empties and drops the root layout.
		if (mapView != null)
		{
			mapView.onDestroy();
		}

		if (rootLayout != null)
		{
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		
		super.onDestroy();
	}

    /**
     * First map-ready handler, requested by buildLayout. It puts a marker at the loaded position
     * with the reverse-geocoded address as its snippet, centres the camera there at zoom 15, and
     * installs a tap handler that moves both to the tapped point.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Initialises the Maps classes before CameraUpdateFactory is used below.
        MapsInitializer.initialize(getContext());

        // A one-element array lets the anonymous listener and its threads store the address, which
        // a captured local variable could not receive.
        final String []area = {null};

        this.googleMap = googleMap;

        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng latLng) {
                // The fields take the tapped point at once, before the lookup finishes.
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                // Each tap starts its own thread for the reverse geocode, so overlapping taps each
                // post their own marker when their lookup ends.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                try {
                    addresses = geocoder.getFromLocation(
                            latLng.latitude,
                            latLng.longitude,
                            1);

                    // On an IOException or an empty result area[0] keeps what the previous lookup
                    // stored (null if none), and the snippet uses that.
                    if (addresses != null && !addresses.isEmpty()) {
                        area[0] = addresses.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The marker change is posted to the map view's queue so the GoogleMap is touched
                // on the main thread.
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                // when map is clicked, clear all other marks except for the last clicked one
                RoadServiceMapFragment.this.googleMap.clear();
                RoadServiceMapFragment.this.googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("Location")
                        .snippet(area[0]));
                    }
                });
                    }
                }).start();

                // The camera moves to the tap at zoom 15 at once; the marker follows when the
                // background lookup posts it.
                CameraPosition cameraPosition = CameraPosition.builder()
                        .target(latLng)
                        .zoom(15)
                        .bearing(0)
                        .build();
                RoadServiceMapFragment.this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
        // This first lookup runs on the thread that delivers onMapReady; an IOException only
        // leaves the snippet null.
        try {
            addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1);
            if (addresses != null && !addresses.isEmpty()) {
                area[0] = addresses.get(0).getAddressLine(0);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude,longitude))
                .title("Location")
                .snippet(area[0]));

        CameraPosition cameraPosition = CameraPosition.builder()
                .target(new LatLng(latitude,longitude))
                .zoom(15)
                .bearing(0)
                .build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    /**
     * Second map-ready handler, requested from onResume after the location is reloaded. It repeats
     * onMapReady step for step and at the end calls buildLayout only if errorImage was never
     * created.
     */
    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {

            MapsInitializer.initialize(getContext());

            final String []area = {null};

            RoadServiceMapFragment.this.googleMap = googleMap;

            RoadServiceMapFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            RoadServiceMapFragment.this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(final LatLng latLng) {
                    latitude = latLng.latitude;
                    longitude = latLng.longitude;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                    try {
                        addresses = RoadServiceMapFragment.this.geocoder.getFromLocation(
                                latLng.latitude,
                                latLng.longitude,
                                1);

                        if (addresses != null && !addresses.isEmpty()) {
                            area[0] = addresses.get(0).getAddressLine(0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mapView.post(new Runnable() {
                        @Override
                        public void run() {
                    // when map is clicked, clear all other marks except for the last clicked one
                    RoadServiceMapFragment.this.googleMap.clear();
                    RoadServiceMapFragment.this.googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title("Location")
                            .snippet(area[0]));
                        }
                    });
                        }
                    }).start();

                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(latLng)
                            .zoom(15)
                            .bearing(0)
                            .build();
                    RoadServiceMapFragment.this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
            try {
                addresses = RoadServiceMapFragment.this.geocoder.getFromLocation(
                        latitude,
                        longitude,
                        1);
                if (addresses != null && !addresses.isEmpty()) {
                    area[0] = addresses.get(0).getAddressLine(0);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            RoadServiceMapFragment.this.googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude,longitude))
                    .title("Location")
                    .snippet(area[0]));

            CameraPosition cameraPosition = CameraPosition.builder()
                    .target(new LatLng(latitude,longitude))
                    .zoom(15)
                    .bearing(0)
                    .build();
            RoadServiceMapFragment.this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // errorImage is assigned in buildLayout, so this check builds the layout only when it
            // has not been built yet.
            if (errorImage == null) {
                buildLayout();
            }
        }
    };


	@Override
	public void onResume()
	{
		super.onResume();

		// mapView is null until onCreateView has run, hence the check before forwarding.
		if (mapView != null)
		{
			mapView.onResume();
		}
		
		//Header, Footerの表示/非表示設定
		if (activity != null)
		{
            activity.clearPending();

			activity.callAttempts = 7;
			 
			if (activity.navigationFragment != null)
			{
				// A negative leftNavigation or rightNavigation selects the fixed icons 1 and 2;
				// otherwise that index is applied to side 0 for left and 1 for right.
				if (leftNavigation >= 0)
				{
					activity.navigationFragment.setNavIcon(leftNavigation, 0);
					activity.navigationFragment.setNavClickListener(leftNavigation, 0);
				}else{

                    activity.navigationFragment.setLeftIcon(1);
                    activity.navigationFragment.setLeftClickListener(1);

                }

				if (rightNavigation >= 0)
				{
					activity.navigationFragment.setNavIcon(rightNavigation,1);
					activity.navigationFragment.setNavClickListener(rightNavigation,1);
				}else {
                    activity.navigationFragment.setRightIcon(2);
                    activity.navigationFragment.setRightClickListener(2);
                }

			}
			
			if (activity.footerFragment != null)
			{
				activity.setFooterVisible(true);
			}

            // settings opened and back to app
            if(locationSettingsOpened ){

                // Clearing the flag first means a later resume without a new settings visit does
                // not reload again.
                locationSettingsOpened = false;

                activity.showLoading(true);

                // reload the location after a delay, then show the map or the error image
                new Handler().postDelayed(new Runnable() {
                    // Runs on the main looper 7000 ms after the resume; the loading overlay covers
                    // the screen for the whole wait.
                    @Override
                    public void run() {



                        loadLocation();

                        // Same zero rule as buildLayout: with a position the map is shown and
                        // mapReadyCallback adds the marker, without one the error image returns.
                        if(latitude != 0 && longitude != 0){

                            mapView.setVisibility(View.VISIBLE);
                            errorImage.setVisibility(View.GONE);

                            mapView.getMapAsync(mapReadyCallback);

                        }else{
                            mapView.setVisibility(View.GONE);
                            errorImage.setVisibility(View.VISIBLE);
                        }

                        activity.showLoading(false);



                    }
                }, 7000);


            }

            if(activity != null && activity.navigationFragment != null) {
                activity.setHeaderVisible(true);
            }
		}
		
	}

    @Override
    public void onPause() {
        // The MapView is paused before the base class pause runs.
        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onStart() {


        super.onStart();
    }
}
