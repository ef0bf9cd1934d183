/*
 * Asks Google Play services whether the device's location settings meet a high-accuracy request.
 * When GPS is off and the problem can be resolved, it shows the system dialog that lets the user
 * turn location on. The constructor builds the settings client and the request once, and turnGPSOn
 * reuses them on each call. The context passed in must be an Activity, because turnGPSOn casts it
 * to bind the listeners and to start the resolution.
 */
package pt.alverix.etpos;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class GpsUtils {


    static final String TAG = "ETLOGS";
    private LocationManager locationManager;
    private Context context;



    private SettingsClient mSettingsClient;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * High-accuracy request with a 10 s interval and a 2 s fastest interval. Here it only
     * describes the settings needed; this class never uses it to receive updates.
     */
    private LocationRequest  locationRequest;



    public interface onGpsListener {
        public void gpsStatus(boolean isGPSEnable);
    }

    public GpsUtils(Context context) {

        this.context = context;
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);


        mSettingsClient = LocationServices.getSettingsClient(this.context);

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(2000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // always show the location settings dialog
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
    }


    public void turnGPSOn(){



       // Settings are checked only when the GPS provider is off. With GPS already on, nothing is
       // asked.
       if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener((Activity) this.context, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.e(TAG,"startDiscovery: Gps already active");
                    }
                })
                .addOnFailureListener((Activity) this.context, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The failure carries its reason as an ApiException status code. Only the
                        // two codes below are handled; any other is ignored.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Request code 8 comes back with the user's answer in the
                                    // hosting activity's onActivityResult. This class does not
                                    // handle that answer.
                                    rae.startResolutionForResult((Activity) context, 8);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i(TAG, "startDiscovery: PendingIntent unable to execute request.");
                                }
                                break;
                            // No dialog can fix the settings in this case, so only a log entry is
                            // written and the user is not told.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Log.e(TAG,"startDiscovery. "+errorMessage);
                                break;
                        }
                    }
                });


        }
    }
}
