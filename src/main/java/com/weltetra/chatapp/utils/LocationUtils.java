/*
 * Keeps one process-wide location listener in static fields and answers where the device is from
 * several sources. startLocationUpdates registers the listener, trying the network provider and
 * falling back to GPS, and every fix is cached in a field and saved to ChatApp preferences.
 * getLastKnownLatLng checks saved fix preferences, then brute-location preferences, then the
 * cached or system last-known location. The other lookups lazily start updates when no manager
 * exists yet, so any entry point may come first.
 */
package com.weltetra.chatapp.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.weltetra.chatapp.ChatApp;

public class LocationUtils {
	private static LocationManager locationManager;
    private static String provider;
    private static Location location;
    /**
     * Minimum time between updates passed to requestLocationUpdates: 30000 ms, that is 30 seconds.
     */
    private static int refreshSecsMilli = 30000;// In Milli Secs
    /**
     * Minimum movement in meters before a new update is delivered.
     */
    private static int refreshMeters = 2;// In Meters
    
    /**
     * Kept so stopLocationUpdates can unregister the same listener instance that was registered.
     */
    private static LocationListener locationListener ;
    
    
	private static LocationManager getLocationManager(){
		return locationManager;
	}
	
	
	// instantiates location manager and
	// starts receiving location updates
	public static void startLocationUpdates(Context ctx){
		// Get the location manager
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        
        locationListener = new LocationListener() {
            public void onLocationChanged(Location loc) {
              // The cached fix is what getLastKnownLocation returns before asking the system.
              location = loc;
              Log.i(LocationUtils.class.getSimpleName(),
              			String.format("Location Updated: lat%s, long%s", location.getLatitude(), location.getLongitude()));
              // Stores last known location to be looked up by
              // Locationutils without requiring location receiver
              ChatApp app = ChatApp.getApp();
	    		// The fix is saved only while the application object exists; the in-memory field
	    		// is updated either way.
	    		if(app!=null){
	        		app.setPreference("preference_default_location_lat", location.getLatitude());
	        		app.setPreference("preference_default_location_lng", location.getLongitude());
	    		}                            
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
          };
          
          // Register the listener with the Location Manager to receive location updates,
          // falling back to GPS if the network provider fails
          try{
          	// provider is recorded only after a successful request, so it names the provider
          	// actually in use; any exception switches to GPS.
          	getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, refreshSecsMilli, refreshMeters, locationListener);
          	provider=LocationManager.NETWORK_PROVIDER;
          }catch(Exception ex){
          	getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, refreshSecsMilli, refreshMeters, locationListener);
          	provider=LocationManager.GPS_PROVIDER;
          }
          
          Log.i(LocationUtils.class.getSimpleName(),"Start location updates");
	}
    

	// stops location updates
	public static void stopLocationUpdates(Context ctx){
		// With no manager yet there is no listener either, so updates are started first to give
		// removeUpdates something to act on.
		if(getLocationManager()==null){
			startLocationUpdates(ctx);
		}
		
		getLocationManager().removeUpdates(locationListener);

        Log.i(LocationUtils.class.getSimpleName(),"Stopped location updates");		
	}
    
    /**
     * Returns the first available position, or null if there is none. The order is saved fix
     * preferences, then brute-location preferences, then the cached or system last-known location.
     */
    public static LatLng getLastKnownLatLng(Context ctx){
    	double lat = 0.0;
    	double lng = 0.0;
    	boolean success = false;
    	
    	ChatApp app = ChatApp.getApp();
		if(app!=null){
			Object latObj = app.getPreference("preference_default_location_lat");
    		Object lngObj = app.getPreference("preference_default_location_lng");
    		// Both coordinates must be present; a lat without a lng falls through to the
    		// brute-location pair.
    		if(latObj!=null && lngObj!=null){
    			lat = Double.parseDouble(latObj.toString());
    			lng = Double.parseDouble(lngObj.toString());
    			success = true;
    		}else{
    			latObj = app.getPreference("preference_brute_location_lat");
        		lngObj = app.getPreference("preference_brute_location_lng");
				if(latObj!=null && lngObj!=null){
	    			lat = Double.parseDouble(latObj.toString());
	    			lng = Double.parseDouble(lngObj.toString());
	    			success = true;
				}
    		}
		}
    	
    	// The device location is asked for only when neither preference pair gave a position.
    	if(!success){
    		Location location = getLastKnownLocation(ctx);
    		if(location!=null){
        		lat = location.getLatitude();
        		lng = location.getLongitude();
        		success = true;
        	}    		
    	}
    	
    	return success ? new LatLng(lat,lng) : null;
    }
    
    private static Location getLastKnownLocation(Context ctx){
    	if(getLocationManager()==null){
    		startLocationUpdates(ctx);
    	}

    	
    	// Prefers the fix delivered by the listener; before any arrives it asks the manager for
    	// the recorded provider's last known location.
    	return location==null ? getLocationManager().getLastKnownLocation(provider) : location;
    }
      
    
    /**
     * @return the brute location if set, else null
     */
    public static LatLng getBruteLocation(){
    	ChatApp app = ChatApp.getApp();
		// Reads the same preference pair used as the second fallback in getLastKnownLatLng, and
		// returns null unless both are set.
		Object latObj = app.getPreference("preference_brute_location_lat");
		Object lngObj = app.getPreference("preference_brute_location_lng");
		if(latObj!=null && lngObj!=null){
			return new LatLng(Double.parseDouble(latObj.toString()) , Double.parseDouble(lngObj.toString()));
		}else{
			return null;
		}
    }
    

    
    public static boolean isBruteLocationEnabled(){        
        Object enableBruteLocationObj = ChatApp.getApp().getPreference("preference_enable_brute_location");
        // A missing preference counts as disabled; otherwise only the text "true" (any case)
        // enables it.
        return enableBruteLocationObj!=null ? 
        		Boolean.parseBoolean(enableBruteLocationObj.toString()) : false;
    }
}
