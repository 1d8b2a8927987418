/*
 * Turns each raw location fix into the stored tracking state and schedules its upload. accept
 * reads the single tracking row and ignores fixes when no trip is active. It records the capture
 * time, and then either saves the row with only that update (throttled fixes) or stores the fix as
 * a new pending position with a fresh operation id and enqueues an upload. Upload work is unique
 * per trip, and the upload worker later reads this same row.
 */
package br.com.solrivex.appfrota.location;

import android.content.Context;
import android.location.Location;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import br.com.solrivex.appfrota.data.AppDao;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.LocationTrackingEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

final class VehicleLocationCoordinator {
    private VehicleLocationCoordinator() {}

    static void accept(Context context, Location location) {
        AppDao dao = AppDatabase.get(context).dao();
        LocationTrackingEntity state = dao.getLocationTracking();
        if (state == null || !state.active || state.tripId <= 0) return;

        long now = System.currentTimeMillis();
        // Falls back to the wall clock when the fix has no time, that is, when getTime() returns
        // 0.
        long capturedAt = location.getTime() > 0L ? location.getTime() : now;
        // Capture time and CAPTURING status are saved even for fixes that the distance filter
        // below discards.
        state.lastCaptureAt = capturedAt;
        state.trackingStatus = "CAPTURING";
        state.lastError = null;

        // Skip positions within 25 m of the last accepted one for up to two minutes.
        if (state.lastAcceptedLatitude != null
                && state.lastAcceptedLongitude != null
                && now - state.lastAcceptedAt < 120_000L) {
            float[] moved = new float[1];
            Location.distanceBetween(
                    state.lastAcceptedLatitude,
                    state.lastAcceptedLongitude,
                    location.getLatitude(),
                    location.getLongitude(),
                    moved);
            // The time check uses now, not the fix time. Example: a fix 10 m away 60 s after the
            // last accepted one is dropped, while the same 10 m after 130 s is accepted.
            if (moved[0] < 25f) {
                dao.saveLocationTracking(state);
                return;
            }
        }

        // A new id marks a new pending position; the upload worker passes this id back to the DAO
        // when it marks the position sent or rejected.
        state.operationId = UUID.randomUUID().toString();
        state.latitude = location.getLatitude();
        state.longitude = location.getLongitude();
        state.accuracyMeters = (double) location.getAccuracy();
        state.capturedAt = isoUtc(capturedAt);
        state.lastAcceptedLatitude = location.getLatitude();
        state.lastAcceptedLongitude = location.getLongitude();
        state.lastAcceptedAt = now;
        state.trackingStatus = "PENDING_SEND";
        dao.saveLocationTracking(state);
        // The upload is queued only after the row is saved, so the worker reads the new position.
        enqueueUpload(context, state.tripId);
    }

    static void enqueueUpload(Context context, int tripId) {
        if (tripId <= 0) return;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest upload = new OneTimeWorkRequest.Builder(VehicleLocationUploadWorker.class)
                .setConstraints(constraints).build();
        // APPEND_OR_REPLACE chains this request after any pending upload for the same trip instead
        // of running two uploads at once.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "vehicle_location_upload_" + tripId,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                upload);
    }

    /**
     * Builds a new formatter on each call, which avoids sharing a SimpleDateFormat across threads.
     * Example: time 0 becomes 1970-01-01T00:00:00.000Z.
     */
    private static String isoUtc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
