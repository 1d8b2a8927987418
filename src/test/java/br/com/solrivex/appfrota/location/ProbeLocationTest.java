package br.com.solrivex.appfrota.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.LocationTrackingEntity;
import br.com.solrivex.appfrota.ui.home.HomeActivity;
import br.com.solrivex.appfrota.ui.trip.TripsActivity;

import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProbeLocationTest extends FleetTest {
    void dump(String tag) throws Exception {
        for (String n : new String[]{"vehicle_location_watchdog", "vehicle_location_upload_601"}) {
            List<WorkInfo> l = WorkManager.getInstance(app).getWorkInfosForUniqueWork(n).get();
            System.out.println("PROBE " + tag + " " + n + " " + l);
        }
        LocationTrackingEntity s = AppDatabase.get(app).dao().getLocationTracking();
        System.out.println("PROBE " + tag + " row " + (s == null ? null : s.tripId + " " + s.active + " " + s.trackingStatus + " " + s.operationId + " " + s.latitude + " " + s.lastHttpStatus));
        System.out.println("PROBE " + tag + " locs " + server.data().get("localizacoes"));
    }

    @Test
    public void probe() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        System.out.println("PROBE gps " + lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        loginDriver();
        HomeActivity home = follow(HomeActivity.class);
        home.findViewById(R.id.trips).performClick();
        follow(TripsActivity.class);
        waitUntil(() -> AppDatabase.get(app).dao().getLocationTracking() != null);
        Intent svc = shadowOf(app).getNextStartedService();
        System.out.println("PROBE svc " + svc);
        dump("started");
        Robolectric.buildService(VehicleLocationService.class, svc).create().startCommand(0, 1);
        dump("svc");
        Thread.sleep(1000);
        dump("svc+1s");
        Location loc = new Location("fused");
        loc.setLatitude(-16.3); loc.setLongitude(-48.9); loc.setAccuracy(5); loc.setTime(System.currentTimeMillis());
        Intent fill = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(loc)));
        PendingIntent pi = PendingIntent.getBroadcast(app, 4104, new Intent(app, VehicleLocationReceiver.class).setAction("br.com.solrivex.appfrota.location.UPDATE"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        System.out.println("PROBE pi " + pi);
        pi.send(app, 0, fill);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        dump("fix");
        Thread.sleep(2000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        dump("fix+2s");
    }
}
