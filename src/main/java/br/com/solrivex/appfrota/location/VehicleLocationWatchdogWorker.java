/*
 * Runs every 15 minutes while a trip is active to keep local tracking in line with the server. It
 * does nothing when tracking is off, the session is missing, permission is missing or location is
 * disabled. Otherwise it fetches the trips for the session's company and driver ids, passing EXE.
 * If the stored trip comes back with an EXE status, it relaunches tracking through
 * VehicleLocationService.restore; if not, it stops tracking for that trip. Failed or unreadable
 * responses retry and never stop tracking.
 */
package br.com.solrivex.appfrota.location;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.solrivex.appfrota.api.ApiClient;
import br.com.solrivex.appfrota.api.ApiResponse;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.LocationTrackingEntity;
import br.com.solrivex.appfrota.data.SessionEntity;
import br.com.solrivex.appfrota.model.Viagem;
import br.com.solrivex.appfrota.security.SessionManager;

import java.util.List;

import retrofit2.Response;

public class VehicleLocationWatchdogWorker extends Worker {
    public VehicleLocationWatchdogWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        LocationTrackingEntity state = AppDatabase.get(context)
                .dao().getLocationTracking();
        SessionEntity session = AppDatabase.get(context)
                .dao().getSession();
        // With no active trip there is nothing to check; success keeps the periodic schedule as it
        // is, since only stop cancels it.
        if (state == null || !state.active || state.tripId <= 0) {
            return Result.success();
        }
        // A missing login retries instead of stopping, so tracking is not ended until a session is
        // available to check the trip.
        if (session == null || !new SessionManager(context).hasUsableSession()) {
            LocationTrackingTelemetry.record(context, state.tripId, "watchdog_skipped",
                    "missing_session", null);
            return Result.retry();
        }
        if (!VehicleLocationService.hasLocationPermission(context)) {
            // Preserve the active trip instead of clearing it.
            LocationTrackingTelemetry.record(context, state.tripId, "watchdog_skipped",
                    "location_permission_missing", null);
            return Result.success();
        }
        if (!VehicleLocationService.isLocationEnabled(context)) {
            LocationTrackingTelemetry.record(context, state.tripId, "watchdog_skipped",
                    "location_disabled", null);
            return Result.success();
        }

        if (session.idEmpresa <= 0 || session.idMotorista == null || session.idMotorista <= 0) {
            // Without company and driver ids the trip cannot be verified.
            return Result.success();
        }
        try {
            Response<ApiResponse<List<Viagem>>> response = ApiClient.create(context)
                    .viagens(session.idEmpresa, "EXE", null, session.idMotorista).execute();
            ApiResponse<List<Viagem>> body = response.body();
            if (response.isSuccessful() && body != null && body.ok()) {
                boolean stillActive = false;
                if (body.dados != null) {
                    // A trip matches only with the stored id and an EXE status, compared
                    // case-insensitively; a returned entry with any other status counts as not
                    // executing.
                    for (Viagem trip : body.dados) {
                        if (trip != null
                                && trip.resolvedId() == state.tripId
                                && "EXE".equalsIgnoreCase(trip.resolvedSituacao())) {
                            stillActive = true;
                            break;
                        }
                    }
                }
                if (stillActive) {
                    // restore relaunches the service if it died; a service that is already running
                    // just receives another start command.
                    VehicleLocationService.restore(context);
                    return Result.success();
                }
                LocationTrackingTelemetry.record(context, state.tripId,
                        "watchdog_stop", "trip_not_executing", null);
                // The stored trip id is passed, so stop's guard ignores the call if tracking has
                // moved to another trip meanwhile.
                VehicleLocationService.stop(context, state.tripId);
                return Result.success();
            }
            // A failed HTTP status, a null body, or ok() being false leads to a retry, so a server
            // error never stops tracking.
            return Result.retry();
        } catch (Exception e) {
            LocationTrackingTelemetry.record(context, state.tripId,
                    "watchdog_verify_failed", e.getClass().getSimpleName(), e.getMessage());
            return Result.retry();
        }
    }
}
