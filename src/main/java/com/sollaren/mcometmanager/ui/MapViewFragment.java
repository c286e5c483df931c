/*
 * Shows users as markers on a Google map and moves the camera either to fit them all or to focus
 * on one. onAttach takes the host activity as MainActivity and both click-listener interfaces.
 * onActivityCreated creates the marker lists and the handler, and onViewCreated asks the child map
 * fragment for its map. onMapReady stores the map, registers this fragment's listeners and calls
 * the activity's updateListView(true); the marker and camera methods all use the map, so they
 * depend on that step. currentIndex is shared state: -1 means no user is focused, and any other
 * value is the user that setMarkers re-zooms when it is not centering.
 */
package com.sollaren.mcometmanager.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.components.User;
import com.sollaren.mcometmanager.interfaces.OnMapMarkerClickedListener;
import com.sollaren.mcometmanager.interfaces.OnMapWindowClickedListener;
import com.sollaren.mcometmanager.utilities.Logger;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MapViewFragment extends SupportMapFragment implements 
	GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback {
	/**
	 * Kept from the last setMarkers call; onInfoWindowClick looks users up in it by the index
	 * stored in markerMap.
	 */
	private ArrayList<User> users;
	private ArrayList<Marker> markers;
	/**
	 * Insertion order makes the i-th key the marker for users.get(i); showUser and zoomUser rely
	 * on this.
	 */
	private LinkedHashMap<Marker, Integer> markerMap;
	/**
	 * Set only when a showGroup animation has finished; it stays 0 until then, and showUser zooms
	 * to it.
	 */
	private float groupZoomLevel;
	private GoogleMap map;
	private OnMapMarkerClickedListener mapMarkerClickCallback;
	private OnMapWindowClickedListener mapWindowClickCallback;
	/**
	 * Posts camera work that must wait until an animation has run.
	 */
	private Handler mUiHandler;
	private MainActivity mainActivity;
	/**
	 * Rebuilt only by a centering setMarkers call; showGroup fits the camera to it.
	 */
	private LatLngBounds mapBounds;
	/**
	 * Pixels kept clear between the fitted bounds and the map edges.
	 */
	public static final int PADDING = 120;
	public static final float USER_ZOOM = 17.0f;
	private int currentIndex;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
        // The host activity must implement both interfaces and be a MainActivity, otherwise these
        // casts throw ClassCastException.
        mapMarkerClickCallback = (OnMapMarkerClickedListener) activity;
        mapWindowClickCallback = (OnMapWindowClickedListener) activity;
        mainActivity = (MainActivity) activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
        // setMarkers and removeMarkers use these collections, so they only work after this
        // callback.
        markers = new ArrayList<Marker>();
        markerMap = new LinkedHashMap<Marker, Integer>();
        mUiHandler = new Handler();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
	    //Use this method to make this Fragment persistent
	    setRetainInstance(true);
	    // The map arrives later through onMapReady; until then map is null.
	    SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);
	    mapFragment.getMapAsync(this);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = inflater.inflate( R.layout.fragment_map, container, false );
        // Every new view starts with no user focused.
        currentIndex = -1;
        
        return view;
    }
    
    /**
     * get current location
     */
    public Location getCurrentLocation(){
		// May be null when no location fix exists yet.
		return map.getMyLocation();
    }
    
    public void centerMapByCountry(String countryCode){
    	
    }

    /**
     * Set Markers on the map and fit them within the screen bounds
     * 
     */
	public void setMarkers(ArrayList<User> users, boolean center){
		this.users = users;
		// Clearing first restarts marker indexes at 0, in step with the new users list.
		removeMarkers();
		User user;
		double latitude;
		double longitude;
		LatLng userPosition;
		Marker newMarker;
		if(users != null && users.size() > 0){
			for(int i = 0; i < users.size(); i++){
				user = users.get(i);
				// A coordinate that does not parse makes the whole call throw, and the later users
				// get no marker.
				latitude = Double.parseDouble(user.getLat());
				longitude = Double.parseDouble(user.getLon());
				userPosition = new LatLng(latitude, longitude);
				newMarker = map.addMarker(new MarkerOptions()
						.position(userPosition)
						.title(user.getUserName())
						.snippet(user.getUserNum())
					);
				markers.add(newMarker);
				markerMap.put(newMarker, i);
			}
		}
		
		if(markers.size() > 0){
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean hasRealLocation = false;
            for (Marker marker : markers) {
            	LatLng position = marker.getPosition();
            	// A zero in either coordinate counts as having no location. That marker leaves the
            	// map but stays in markers and markerMap, so the indexes still match users. For
            	// example, a user at (0, 12.5) is dropped.
            	if(position.latitude != 0 && position.longitude != 0){
            		builder.include(marker.getPosition());
            		hasRealLocation = true;
            	}else{
            		marker.remove();
            	}
            }
            // If every marker was dropped, the camera does not move and mapBounds keeps its old
            // value.
            if(hasRealLocation){
				if(center){
					mapBounds = builder.build();
					showGroup(800);	
				}else{
					// For example, a user zoomed at index 2 is zoomed again at index 2 after a
					// refresh.
					if(currentIndex > -1)
						zoomUser(currentIndex);
				}
            }
		}
	}
	
	public void setMapType(int mapType){
		map.setMapType(mapType);
	}

	/**
	 * Display all users as zoomed out as possible without losing views
	 */
	public void showGroup(int duration){
		// Clears focus so that a later non-centering setMarkers does not jump back to a user.
		currentIndex = -1;
		closeInfoWindows();
		CameraUpdate cu = null;
		try{
			// Any failure here, such as a null mapBounds, is swallowed and the camera stays where
			// it is.
			cu = CameraUpdateFactory.newLatLngBounds(mapBounds, PADDING);
			map.animateCamera(cu, duration, null);
			// The zoom is read only after the animation's duration, so it holds the final fitted
			// level.
			mUiHandler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			    	groupZoomLevel = map.getCameraPosition().zoom;
			    }
			}, duration);
		}catch(Exception ex){
			// ignored
		}
	}
	
    /**
	 * Center and open a user's info window
	 * 
	 * @param index
	 */
	public void showUser(int index) {
		// Unlike zoomUser, this has no range check, so index must be below the marker count.
		ArrayList<Marker> markerArrayList = new ArrayList<Marker>(markerMap.keySet());
		Marker marker = markerArrayList.get(index);
		currentIndex = -1;
		LatLng position = marker.getPosition();
		if(position.latitude != 0 && position.longitude != 0){
		    // Keeps the group zoom but uses the tilt for USER_ZOOM (17 gives 67.5).
		    CameraPosition cameraPosition = new CameraPosition.Builder()
		    	.target(position)
		    	.zoom(groupZoomLevel)
		    	.bearing(0)
		    	.tilt(getMaximumTilt(USER_ZOOM))
		    	.build();
		    CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cameraPosition);
		    // The 150 ms animation is paired with adjustView's 150 ms delay, so the scroll starts
		    // after the move.
		    map.animateCamera(cu, 150, null);
		    marker.showInfoWindow();
		    adjustView(marker, 150);
		}
	}
	
    /**
	 * Center and zoom into a user & open their info window
	 * 
	 * @param index
	 */
	public void zoomUser(int index) {
		ArrayList<Marker> markerArrayList = new ArrayList<Marker>(markerMap.keySet());
		// A kept index may be past the end of a newer, shorter marker list
		if(index >= markerArrayList.size()) return;
		Marker marker = markerArrayList.get(index);
		// Remembered so that setMarkers(users, false) zooms to the same user again.
		currentIndex = index;
		LatLng position = marker.getPosition();
		if(position.latitude != 0 && position.longitude != 0){
		    CameraPosition cameraPosition = new CameraPosition.Builder()
		    	.target(position)
		    	.zoom(USER_ZOOM)
		    	.bearing(345)
		    	.tilt(getMaximumTilt(USER_ZOOM))
		    	.build();

		    marker.showInfoWindow();
		    CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cameraPosition);
		    map.animateCamera(cu, 800, null);
		}
	}
	
	/**
	 * 
	 * Scrolls the map by a twelfth of the screen height so the marker's info window is visible
	 * 
	 * @param marker
	 * @param delay delay in between zoom & scroll
	 */
	public void adjustView(Marker marker, int delay){
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For example, a 1920 px tall screen gives a 160 px scroll.
		final int height = metrics.heightPixels / 12;
		mUiHandler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	// The fragment may have left its activity during the delay
		    	if(!isAdded()) return;
		    	// In landscape the camera shifts left by that amount; in portrait it shifts down,
		    	// so the marker sits higher on the screen.
		    	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
		    		map.animateCamera(CameraUpdateFactory.scrollBy(-height, 0));
		    	else
		    		map.animateCamera(CameraUpdateFactory.scrollBy(0, height));
		    }
		}, delay);
	}

	public void centerMarker(Marker marker) {
		// Does not move the camera itself: it only clears focus and notifies the activity.
		onMarkerClick(marker);
	}
	public void removeMarkers(){
		// Each marker is taken off the map before the lists that track it are cleared.
		for(Marker marker: markers){
			marker.remove();
		}
		markers.clear();
		markerMap.clear();
	}
	
	/**
	 * Event when a user is selected
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		currentIndex = -1;
		mapMarkerClickCallback.onMapMarkerSelected();
		// Returning false lets the map do its default, which centers on the marker and opens its
		// info window.
		return false;
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Markers come from setMarkers, so a map lookup yields the user's index in users.
		int index = markerMap.get(marker);
		mapWindowClickCallback.onMapWindowSelected(users.get(index), index);
		// A delay of 0 scrolls right away so the info window stays in view.
		adjustView(marker, 0);
	}
	
	public void closeInfoWindows() {
		for(Marker marker: markers){
			marker.hideInfoWindow();
		}	
	}
	@Override
	public void onMapClick(LatLng latLng) {
		// Gives the same notification as a marker tap, but leaves currentIndex unchanged.
		mapMarkerClickCallback.onMapMarkerSelected();
	}
	
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);
        map.setOnInfoWindowClickListener(this);
		try {
			// Without location permission this throws SecurityException; it is logged and the map
			// is still used, and enableMyLocation can try again later.
			map.setMyLocationEnabled(true);
		} catch ( SecurityException e ) {
			Logger.v( "onMapReady(): Security exception when trying to enable my location" );
		}
		map.setTrafficEnabled(true);
		mainActivity.updateListView(true);
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the activity references once the fragment is destroyed.
		mainActivity = null;
		mapMarkerClickCallback = null;
		mapWindowClickCallback = null;
	}

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    void enableMyLocation() {
    	// Does nothing before onMapReady has stored the map.
    	if ( map != null ) {
    		try {
    			Logger.v( "enableMyLocation(): Enter" );
    			map.setMyLocationEnabled( true );
    		} catch ( SecurityException e ) {
    			Logger.v( "enableMyLocation(): Security exception when trying to enable my location" );
    		}
    	}
    }

    /**
     * returns a sane value for a tilt based on a zoom level
     */
    public static float getMaximumTilt(float zoom){
		// Below zoom 10 the tilt is 30. From 10 to 14 it rises linearly to 45, from 14 to 15.5 it
		// rises to 67.5, and above that it stays at 67.5. For example, zoom 12 gives 30 + (2/4)·15
		// = 37.5, and zoom 15 gives (1/1.5)·22.5 + 45 = 60.
		float maxTilt = 30f;
		if (zoom>15.5){
			maxTilt = 67.5f;
		}
		else if (zoom>=14 && zoom<=15.5f){
			maxTilt = ((zoom-14f) / 1.5f) * 22.5f + 45f;
		}
		else if (zoom>=10 && zoom<=14){
			maxTilt = 30f+ ((zoom-10f) / 4f) * 15f;
		}
		return maxTilt;
	}

}
