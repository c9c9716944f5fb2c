/*
 * Re-registers geofences saved in the geofences.dat preferences with Google Play services each
 * time this receiver gets a broadcast. It connects a GoogleApiClient with the location API. Once
 * connected, it reads every stored entry, restores it through LocationTools and adds all restored
 * fences in one request whose transitions go to LocationTools.GeofenceTransitionsIntentService.
 * Nothing happens when Play services are unavailable or no stored entry can be restored.
 */
package com.e1c.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BootCompleteReceiver extends WakefulBroadcastReceiver
{
    private GoogleApiClient apiClient;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Kept in a field because the connection callback runs later and needs it.
        this.context = context;

        GoogleApiAvailability apiAv = GoogleApiAvailability.getInstance();
        // Without Play services the geofencing API cannot be used, so nothing is restored.
        if (apiAv.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
        {
            return;
        }

        this.apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                {
                    @Override
                    public void onConnected(Bundle bundle)
                    {
                        List<Geofence> geofencesToAdd = new ArrayList<Geofence>();

                        SharedPreferences store = BootCompleteReceiver.this.context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);

                        for (Map.Entry<String, ?> entry : store.getAll().entrySet())
                        {
                            // Each entry is read as a string, and entries that deserialize to null
                            // are skipped.
                            String serialized = store.getString(entry.getKey(), null);

                            LocationTools.SimpleGeofence sg = LocationTools.deserializeGeofence(serialized);

                            if (sg != null)
                            {
                                geofencesToAdd.add(sg.toGeofence());
                            }
                        }

                        // An empty list sends no request.
                        if (geofencesToAdd.size() > 0)
                        {
                            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

                            builder.addGeofences(geofencesToAdd);

                            GeofencingRequest request = builder.build();

                            Intent intent = new Intent(BootCompleteReceiver.this.context, LocationTools.GeofenceTransitionsIntentService.class);
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending
                            // intent for the service and updates its extras.
                            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                            // Kept mutable (stated from API 31) so the services can fill in the event.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            {
                                flags |= PendingIntent.FLAG_MUTABLE;
                            }
                            PendingIntent pending = PendingIntent.getService(BootCompleteReceiver.this.context, 0, intent, flags);

                            LocationServices.GeofencingApi.addGeofences(apiClient, request, pending);
                        }
                        // A request already made still completes after the client disconnects.
                        apiClient.disconnect();
                    }

                    @Override
                    public void onConnectionSuspended(int i)
                    {

                    }
                })
                .build();
        // Connecting is asynchronous; the geofences are added in onConnected.
        apiClient.connect();
    }
}
