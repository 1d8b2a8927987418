package br.com.solrivex.appfrota.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.LocationTrackingEntity;
import br.com.solrivex.appfrota.security.SessionManager;
import br.com.solrivex.appfrota.ui.home.HomeActivity;
import br.com.solrivex.appfrota.ui.trip.TripsActivity;

import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LocationTrackingTest extends FleetTest {
    private static final String WATCHDOG = "vehicle_location_watchdog";
    private static final String LOCATION_601 = "api/mobile/frota/viagens/601/localizacao";

    /** WorkManager is initialized once per test JVM, so work left by an earlier test is cleared. */
    @Before
    public void clearWork() throws Exception {
        // get() blocks until each operation completes, so work counts start from this test's own
        // work; pruneWork also drops finished and cancelled entries that cancelAllWork alone
        // leaves listed.
        WorkManager.getInstance(app).cancelAllWork().getResult().get();
        WorkManager.getInstance(app).pruneWork().getResult().get();
    }

    @Test
    public void sharesFixesOfTheExecutingTrip() throws Exception {
        ServiceController<VehicleLocationService> service =
                Robolectric.buildService(VehicleLocationService.class, startTracking()).create().startCommand(0, 1);
        assertEquals("Localizacao da viagem sendo compartilhada", shadowOf(shadowOf(service.get())
                .getLastForegroundNotification()).getContentText());
        // The two fixes lie more than 10 km apart, so both are taken and the trip's unique work
        // holds two entries.
        deliver(fix(-16.2000, -48.9000), fix(-16.3280, -48.9530));
        assertEquals("PENDING_SEND", state().trackingStatus);
        assertEquals(2, work("vehicle_location_upload_601").size());
        assertEquals(Result.success(), upload());
        // The first server record carries the second fix's latitude, so one upload sends only the
        // latest pending position, then marks SENT and clears the operation id.
        JsonObject sent = server.data().getAsJsonArray("localizacoes").get(0).getAsJsonObject();
        assertEquals(-16.3280, sent.get("latitude").getAsDouble(), 1e-9);
        assertEquals(601, sent.get("idViagem").getAsInt());
        assertEquals("SENT", state().trackingStatus);
        assertNull(state().operationId);
    }

    @Test
    public void watchdogRelaunchesAnExecutingTripAndStopsOneNoLongerExecuting() throws Exception {
        startTracking();
        assertEquals(WorkInfo.State.ENQUEUED, work(WATCHDOG).get(0).getState());
        assertEquals(Result.success(), watchdog());
        assertEquals(601, shadowOf(app).getNextStartedService().getIntExtra(VehicleLocationService.EXTRA_TRIP_ID, 0));

        // Once the trip is no longer EXE on the server, the watchdog deletes the tracking row,
        // stops the service and cancels its own unique work.
        record("viagens", "idviagem", 601).addProperty("situacao", "FE");
        assertEquals(Result.success(), watchdog());
        assertNull(state());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(WorkInfo.State.CANCELLED, work(WATCHDOG).get(0).getState());
    }

    @Test
    public void watchdogRetriesOnErrorsWithoutStopping() {
        startTracking();
        // Three failures in turn must each give retry and leave sharing on: a company id that no
        // longer matches, no server at all, and the session cleared on the phone.
        server.data().getAsJsonArray("usuarios").get(0).getAsJsonObject().addProperty("idEmpresa", 2);
        assertEquals(Result.retry(), watchdog());
        server.stop();
        assertEquals(Result.retry(), watchdog());
        AppDatabase.get(app).dao().clearSession();
        assertEquals(Result.retry(), watchdog());
        assertTrue(state().active);
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void skipsNearFixesForTwoMinutesAndANewTripClearsThePendingFix() throws Exception {
        VehicleLocationService.start(app, 601);
        VehicleLocationCoordinator.accept(app, fix(-16.3000, -48.9));
        String first = state().operationId;
        // 0.0001 degree of latitude is about 11 m, so this fix is skipped within two minutes of
        // the last accepted one: operation id, latitude and work count stay.
        VehicleLocationCoordinator.accept(app, fix(-16.3001, -48.9));
        assertEquals(first, state().operationId);
        assertEquals(-16.3, state().latitude, 0);
        assertEquals(1, work("vehicle_location_upload_601").size());

        LocationTrackingEntity old = state();
        // Backdating the last acceptance by 120 000 ms lets the same near fix through under a new
        // operation id.
        old.lastAcceptedAt -= 120_000L;
        AppDatabase.get(app).dao().saveLocationTracking(old);
        VehicleLocationCoordinator.accept(app, fix(-16.3001, -48.9));
        assertNotEquals(first, state().operationId);
        // 0.0003 degree (about 33 m) is far enough to be taken at once, bringing the work to three
        // entries.
        VehicleLocationCoordinator.accept(app, fix(-16.3004, -48.9));
        assertEquals(-16.3004, state().latitude, 0);
        assertEquals(3, work("vehicle_location_upload_601").size());

        // Starting trip 602 clears the pending operation and coordinates, so a repeat of the last
        // fix counts as new for 602 and gets its own unique work.
        VehicleLocationService.start(app, 602);
        assertNull(state().operationId);
        assertNull(state().latitude);
        VehicleLocationCoordinator.accept(app, fix(-16.3004, -48.9));
        assertEquals("PENDING_SEND", state().trackingStatus);
        assertEquals(1, work("vehicle_location_upload_602").size());
    }

    @Test
    public void uploadDropsRefusedPositionsAndRetriesOtherFailures() {
        loginDriver();
        // Trip 602 is not executing: the server refuses its position with 409.
        VehicleLocationService.start(app, 602);
        VehicleLocationCoordinator.accept(app, fix(-16.0, -48.9));
        // A 409 is final: the worker succeeds instead of retrying, records the status, marks
        // SEND_REJECTED and drops the operation.
        assertEquals(Result.success(), upload());
        assertEquals(Integer.valueOf(409), state().lastHttpStatus);
        assertEquals("SEND_REJECTED", state().trackingStatus);
        assertNull(state().operationId);

        VehicleLocationService.start(app, 601);
        VehicleLocationCoordinator.accept(app, fix(-15.0, -48.9));
        server.failNext(LOCATION_601, 503);
        assertEquals(Result.retry(), upload());
        assertEquals(Integer.valueOf(503), state().lastHttpStatus);
        // With no server there is no HTTP answer, so lastHttpStatus returns to null while the
        // status is SEND_RETRY and the pending latitude is kept.
        server.stop();
        assertEquals(Result.retry(), upload());
        assertNull(state().lastHttpStatus);
        assertEquals("SEND_RETRY", state().trackingStatus);
        assertEquals(-15.0, state().latitude, 0);
    }

    @Test
    public void upload401RetriesWhileTheSessionCanRefreshAndWaitsForLoginOtherwise() {
        // A zero lifetime leaves the access token from login unusable, so the upload meets 401 and
        // retries while the refresh token still exists.
        server.setAccessTokenSeconds(0);
        loginDriver();
        VehicleLocationService.start(app, 601);
        VehicleLocationCoordinator.accept(app, fix(-16.3, -48.9));
        assertEquals(Result.retry(), upload());
        assertEquals("SEND_RETRY", state().trackingStatus);
        assertEquals(Integer.valueOf(401), state().lastHttpStatus);

        // With the server's refresh tokens gone, the worker succeeds so as to stop retrying, marks
        // SESSION_REQUIRED, keeps the operation id and sends nothing.
        server.data().getAsJsonObject("refreshTokens").entrySet().clear();
        assertEquals(Result.success(), upload());
        assertEquals("SESSION_REQUIRED", state().trackingStatus);
        assertFalse(new SessionManager(app).hasUsableSession());
        assertNotNull(state().operationId);
        assertNull(server.data().get("localizacoes"));
    }

    /** Logs the driver in and opens the trips list, which resumes sharing for trip 601 (EXE). */
    private Intent startTracking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        loginDriver();
        open(HomeActivity.class, new Intent(app, HomeActivity.class)).get().findViewById(R.id.trips).performClick();
        follow(TripsActivity.class);
        waitUntil(() -> state() != null);
        return shadowOf(app).getNextStartedService();
    }

    /** Plays the fused provider: fills the update intent the service registered with a result. */
    private void deliver(Location... fixes) throws Exception {
        // FLAG_NO_CREATE returns the PendingIntent only if one with this request code, receiver
        // and action exists, else null and send fails; the extra key is where the fused provider
        // puts its LocationResult.
        PendingIntent.getBroadcast(app, 4104, new Intent(app, VehicleLocationReceiver.class)
                        .setAction("br.com.solrivex.appfrota.location.UPDATE"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Arrays.asList(fixes))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private LocationTrackingEntity state() {
        return AppDatabase.get(app).dao().getLocationTracking();
    }

    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    /** WorkManager runs nothing by itself here, so the test runs the enqueued workers. */
    private WorkerParameters params() {
        // Runnable::run as the task executor runs anything the worker hands off on the calling
        // thread; the random id ties the worker to no enqueued work.
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
    }

    private Result upload() {
        // Result values compare by equality, so tests match them against Result.success() and
        // Result.retry().
        return new VehicleLocationUploadWorker(app, params()).doWork();
    }

    private Result watchdog() {
        return new VehicleLocationWatchdogWorker(app, params()).doWork();
    }
}
