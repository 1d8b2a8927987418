/*
 * Stores each location-tracking event as a timestamped row in the app database, trims the stored
 * events against a cap of 200, and then writes the same event to the Android log. A failed
 * database write is logged as a warning and swallowed, so the services and workers that record
 * events do not get an exception from a failed write.
 */
package br.com.solrivex.appfrota.location;

import android.content.Context;
import android.util.Log;

import br.com.solrivex.appfrota.data.AppDao;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.LocationTrackingEventEntity;

public final class LocationTrackingTelemetry {
    private static final String TAG = "VehicleLocation";
    private static final int MAX_EVENTS = 200;

    private LocationTrackingTelemetry() {}

    public static void record(Context context, int tripId, String event, String reason, String details) {
        try {
            LocationTrackingEventEntity entity = new LocationTrackingEventEntity();
            entity.occurredAt = System.currentTimeMillis();
            entity.tripId = tripId;
            entity.event = event;
            entity.reason = reason;
            entity.details = details;
            AppDao dao = AppDatabase.get(context).dao();
            dao.insertLocationTrackingEvent(entity);
            dao.trimLocationTrackingEvents(MAX_EVENTS);
        } catch (Exception e) {
            Log.w(TAG, "Falha ao persistir telemetria de localizacao", e);
        }
        // This runs after the try block, so the event still reaches the log when the database
        // write failed.
        Log.i(TAG, event + " trip=" + tripId + " reason=" + reason
                + (details == null ? "" : " details=" + details));
    }
}
