/*
 * Manages the lifecycle of trip location sharing. The static entry points start, restore and stop
 * update the single tracking row, keep a 15-minute watchdog scheduled, and launch or stop a
 * foreground service. The running service checks the trip, permission and location settings again
 * and shows an ongoing notification. It then registers fused-location updates, which are delivered
 * by broadcast to VehicleLocationReceiver rather than to this instance. Stopping clears the row,
 * cancels the watchdog and unregisters updates through an equal pending intent.
 */
package br.com.solrivex.appfrota.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import br.com.solrivex.appfrota.data.AppDao;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.LocationTrackingEntity;
import br.com.solrivex.appfrota.ui.home.HomeActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.concurrent.TimeUnit;

public class VehicleLocationService extends Service {
    /**
     * Intent action and extra read by onStartCommand; ACTION_STOP stops the service but leaves the
     * stored trip active.
     */
    public static final String ACTION_START = "br.com.solrivex.appfrota.location.START";
    public static final String ACTION_STOP = "br.com.solrivex.appfrota.location.STOP";
    public static final String EXTRA_TRIP_ID = "trip_id";
    private static final String CHANNEL_ID = "vehicle_location";
    private static final int NOTIFICATION_ID = 4102;
    /**
     * Unique name of the periodic watchdog. start and restore enqueue it with KEEP, and stop
     * cancels it by this name.
     */
    private static final String WATCHDOG_WORK = "vehicle_location_watchdog";

    private FusedLocationProviderClient fusedLocation;
    private AppDao dao;
    /**
     * Trip handled by this instance, set in onStartCommand and 0 until then; it is used in
     * telemetry and for the upload queued at start.
     */
    private int tripId;

    @Override
    public void onCreate() {
        super.onCreate();
        dao = AppDatabase.get(this).dao();
        fusedLocation = LocationServices.getFusedLocationProviderClient(this);
        createChannel();
    }

    /**
     * The row is saved and the watchdog scheduled even when permission or location settings block
     * the launch, so the watchdog can launch the service later through restore.
     */
    public static void start(Context context, int tripId) {
        if (tripId <= 0) return;
        AppDao dao = AppDatabase.get(context).dao();
        LocationTrackingEntity previous = dao.getLocationTracking();
        // True when tracking was off or is switching trips, so calling start again for the same
        // active trip records no second activation event.
        boolean newlyActivated = previous == null
                || !previous.active
                || previous.tripId != tripId;
        LocationTrackingEntity state = previous == null
                ? new LocationTrackingEntity() : previous;
        // Switching trips drops the previous trip's pending position, distance anchor and send
        // results, so no stale point is uploaded under the new trip id.
        if (state.tripId != tripId) clearPending(state);
        state.tripId = tripId;
        state.active = true;
        dao.saveLocationTracking(state);
        scheduleWatchdog(context);
        if (newlyActivated) {
            LocationTrackingTelemetry.record(
                    context, tripId, "trip_activated", "trip_started", null);
        }
        launchService(context, tripId);
    }

    /**
     * Returns silently when permission or location is unavailable, because the callers have
     * already saved or checked the active state.
     */
    private static void launchService(Context context, int tripId) {
        if (!hasLocationPermission(context) || !isLocationEnabled(context)) return;
        Intent intent = new Intent(context, VehicleLocationService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_TRIP_ID, tripId);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException e) {
            LocationTrackingTelemetry.record(
                    context, tripId, "service_launch_failed",
                    e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Relaunches tracking from the stored row without changing it, so a missing or inactive trip
     * leaves everything stopped.
     */
    public static void restore(Context context) {
        AppDao dao = AppDatabase.get(context).dao();
        LocationTrackingEntity state = dao.getLocationTracking();
        if (state == null || !state.active || state.tripId <= 0) return;
        scheduleWatchdog(context);
        launchService(context, state.tripId);
    }

    /**
     * Stops whatever trip is stored; with no row it passes 0, which skips the trip-match guard
     * below.
     */
    public static void stop(Context context) {
        AppDao dao = AppDatabase.get(context).dao();
        LocationTrackingEntity state = dao.getLocationTracking();
        stop(context, state == null ? 0 : state.tripId);
    }

    public static void stop(Context context, int completedTripId) {
        AppDao dao = AppDatabase.get(context).dao();
        LocationTrackingEntity state = dao.getLocationTracking();
        // A positive id that differs from the stored trip leaves the current trip running.
        // Example: with trip 12 stored, completing 9 returns early, while completing 12 or 0
        // proceeds.
        if (state != null && completedTripId > 0 && state.tripId != completedTripId) return;
        int stoppedTripId = state == null ? completedTripId : state.tripId;
        LocationTrackingTelemetry.record(
                context, stoppedTripId, "trip_deactivated", "trip_closed", null);
        // The row is cleared before the service is stopped, so onDestroy finds no state and
        // reports trip_deactivated.
        dao.clearLocationTracking();
        WorkManager.getInstance(context).cancelUniqueWork(WATCHDOG_WORK);
        // Unregisters through a fresh client and the same pending intent, so this works even when
        // no service instance is alive.
        removePendingLocationUpdates(context);
        context.stopService(new Intent(context, VehicleLocationService.class));
    }

    /**
     * The same activity test used by the coordinator, restore and the watchdog: a row exists, the
     * active flag is set and the trip id is positive.
     */
    public static boolean hasActiveTrip(Context context) {
        AppDao dao = AppDatabase.get(context).dao();
        LocationTrackingEntity state = dao.getLocationTracking();
        return state != null && state.active && state.tripId > 0;
    }

    /**
     * Either the fine or the coarse permission counts as granted.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the GPS or the network provider is on; a null LocationManager counts as disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * A null intent means the system recreated this sticky service; the trip id then comes from
     * the stored row.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_STOP.equals(intent == null ? null : intent.getAction())) {
            stopTracking(false, "explicit_stop");
            return START_NOT_STICKY;
        }
        int intentTripId = intent == null ? 0 : intent.getIntExtra(EXTRA_TRIP_ID, 0);
        LocationTrackingEntity state = dao.getLocationTracking();
        tripId = intentTripId > 0 ? intentTripId : state == null ? 0 : state.tripId;
        // The trip and permission are checked before location settings, so the telemetry reason
        // names the first condition that fails.
        if (tripId <= 0 || !hasLocationPermission(this)) {
            LocationTrackingTelemetry.record(this, tripId, "service_not_started",
                    tripId <= 0 ? "missing_trip" : "location_permission_missing", null);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!isLocationEnabled(this)) {
            LocationTrackingTelemetry.record(
                    this, tripId, "service_not_started", "location_disabled", null);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (state == null) state = new LocationTrackingEntity();
        // A trip change drops only the old pending position; unlike clearPending, it keeps the
        // distance anchor and the send status.
        if (state.tripId != tripId) {
            state.operationId = null;
            state.latitude = null;
            state.longitude = null;
            state.accuracyMeters = null;
            state.capturedAt = null;
        }
        state.tripId = tripId;
        state.active = true;
        dao.saveLocationTracking(state);

        // A service launched with startForegroundService must enter the foreground, here using the
        // channel created in onCreate.
        startForeground(NOTIFICATION_ID, notification(
                "Localizacao da viagem sendo compartilhada"));
        LocationTrackingTelemetry.record(
                this, tripId, "service_started",
                intent == null ? "system_restart" : "start_command",
                "flags=" + flags);
        // An upload is queued after updates are registered, so a position left pending before a
        // restart is also sent.
        requestUpdates();
        VehicleLocationCoordinator.enqueueUpload(this, tripId);
        // START_STICKY asks the system to recreate the service after it is killed, which then
        // arrives here with a null intent.
        return START_STICKY;
    }

    private void requestUpdates() {
        if (!hasLocationPermission(this)) return;
        // Requests high-accuracy fixes about every 30 s. A maximum delay equal to the interval
        // means fixes are not held back for batching beyond one interval.
        LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 30_000L)
                .setMaxUpdateDelayMillis(30_000L)
                .build();
        try {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) return;
            fusedLocation.requestLocationUpdates(request, locationPendingIntent(this));
        } catch (SecurityException e) {
            // A revoked permission stops the service but keeps the row active, so the watchdog can
            // resume tracking once permission returns.
            LocationTrackingTelemetry.record(this, tripId, "location_updates_failed",
                    "security_exception", e.getMessage());
            stopTracking(false, "location_permission_revoked");
        }
    }

    /**
     * Both callers pass false, so stopping the service this way keeps the trip active in the
     * database; the notification is removed before stopSelf.
     */
    private void stopTracking(boolean clearState, String reason) {
        if (fusedLocation != null) fusedLocation.removeLocationUpdates(locationPendingIntent(this));
        if (clearState && dao != null) dao.clearLocationTracking();
        LocationTrackingTelemetry.record(this, tripId, "service_stopped", reason,
                clearState ? "state_cleared" : "state_preserved");
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Resets every per-trip field except tripId and active, which start sets right after the call.
     */
    private static void clearPending(LocationTrackingEntity state) {
        state.operationId = null;
        state.latitude = null;
        state.longitude = null;
        state.accuracyMeters = null;
        state.capturedAt = null;
        state.lastAcceptedLatitude = null;
        state.lastAcceptedLongitude = null;
        state.lastAcceptedAt = 0L;
        state.lastCaptureAt = 0L;
        state.lastSendAt = 0L;
        state.lastHttpStatus = null;
        state.lastError = null;
        state.trackingStatus = "STARTING";
    }

    /**
     * KEEP leaves an already scheduled watchdog as it is, so repeated start or restore calls do
     * not reset its 15-minute period.
     */
    private static void scheduleWatchdog(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                VehicleLocationWatchdogWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WATCHDOG_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Each call builds an equal PendingIntent (request code 4104, same receiver and action), so
     * removeLocationUpdates matches the one that was registered.
     */
    private static PendingIntent locationPendingIntent(Context context) {
        // From API 31 the intent must be mutable so that the location client can attach the result
        // extras to the broadcast.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(
                context, 4104,
                new Intent(context, VehicleLocationReceiver.class)
                        .setAction("br.com.solrivex.appfrota.location.UPDATE"), flags);
    }

    private static void removePendingLocationUpdates(Context context) {
        try {
            LocationServices.getFusedLocationProviderClient(context)
                    .removeLocationUpdates(locationPendingIntent(context));
        } catch (RuntimeException e) {
            LocationTrackingTelemetry.record(
                    context, 0, "location_remove_failed",
                    e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Creating a channel whose id already exists does not duplicate it, so this is safe to run on
     * every onCreate. Low importance keeps the ongoing notification silent.
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Localizacao da viagem", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Mantem o compartilhamento da localizacao durante uma viagem em execucao.");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Tapping the notification opens HomeActivity; ongoing and alert-once flags keep it persistent
     * and quiet.
     */
    private Notification notification(String text) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, HomeActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("SysFrota")
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onDestroy() {
        LocationTrackingEntity state = dao == null ? null : dao.getLocationTracking();
        // A missing or inactive row means stop ran first; otherwise the trip is still active, and
        // the destruction is attributed to the process or the system.
        boolean expectedStop = state == null || !state.active;
        LocationTrackingTelemetry.record(this, tripId, "service_destroyed",
                expectedStop ? "trip_deactivated" : "process_or_system", null);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only records the event; no tracking state changes here.
        LocationTrackingTelemetry.record(this, tripId, "task_removed",
                "recent_apps_removed", null);
        super.onTaskRemoved(rootIntent);
    }
}
