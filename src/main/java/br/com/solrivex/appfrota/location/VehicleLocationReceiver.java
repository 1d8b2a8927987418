/*
 * Receives the fused-location broadcasts registered by VehicleLocationService and hands the most
 * recent fix in each batch to the coordinator; intents without a location result are ignored.
 */
package br.com.solrivex.appfrota.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

public class VehicleLocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LocationResult.hasResult(intent)) return;
        LocationResult result = LocationResult.extractResult(intent);
        Location location = result == null ? null : result.getLastLocation();
        if (location != null) VehicleLocationCoordinator.accept(context, location);
    }
}
