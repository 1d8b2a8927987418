/*
 * Sends the single pending trip position to the API and records the outcome in the tracking row.
 * It runs as unique per-trip work enqueued by the coordinator and the service, and it reads the
 * row when it runs rather than from input data. Each outcome maps to success or retry. Sent,
 * rejected and login-required outcomes succeed. Other HTTP failures, exceptions, and a 401 while
 * the session is still usable all retry.
 */
package br.com.solrivex.appfrota.location;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.solrivex.appfrota.api.ApiClient;
import br.com.solrivex.appfrota.api.ApiResponse;
import br.com.solrivex.appfrota.data.AppDao;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.LocationTrackingEntity;
import br.com.solrivex.appfrota.model.VehicleLocationRequest;
import br.com.solrivex.appfrota.security.SessionManager;

import retrofit2.Response;

public class VehicleLocationUploadWorker extends Worker {
    public VehicleLocationUploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        AppDao dao = AppDatabase.get(context).dao();
        LocationTrackingEntity state = dao.getLocationTracking();
        // An inactive trip or no pending position counts as success, so a stale run finishes
        // quietly.
        if (state == null || !state.active || state.tripId <= 0
                || state.operationId == null || state.latitude == null
                || state.longitude == null || state.capturedAt == null) {
            return Result.success();
        }
        SessionManager session = new SessionManager(context);
        if (!session.hasUsableSession()) {
            dao.markLocationError(401, "Sessao expirada. Entre novamente.", "SESSION_REQUIRED");
            return Result.success();
        }

        // Read once before the call and passed to the DAO, so the outcome is recorded against the
        // id that was actually sent even if a newer fix replaces the row meanwhile.
        String operationId = state.operationId;
        VehicleLocationRequest request = new VehicleLocationRequest();
        request.idOperacao = operationId;
        request.latitude = state.latitude;
        request.longitude = state.longitude;
        request.precisaoMetros = state.accuracyMeters;
        request.dataCaptura = state.capturedAt;

        try {
            Response<ApiResponse<Object>> response = ApiClient.create(context)
                    .atualizarLocalizacao(state.tripId, request).execute();
            ApiResponse<Object> body = response.body();
            if (response.isSuccessful() && body != null && body.ok()) {
                dao.markLocationSent(operationId, System.currentTimeMillis(), response.code());
                return Result.success();
            }
            int code = response.code();
            if (code == 401) {
                // A session that is still usable after a 401 may renew later, so the worker
                // retries. Without one, the user must log in again and a retry would not help.
                if (session.hasUsableSession()) {
                    dao.markLocationError(code,
                            "Nao foi possivel renovar a sessao agora.", "SEND_RETRY");
                    return Result.retry();
                }
                dao.markLocationError(code, "Sessao expirada. Entre novamente.", "SESSION_REQUIRED");
                return Result.success();
            }
            // These codes are treated as final: the position is dropped and not sent again.
            if (code == 400 || code == 403 || code == 404 || code == 409) {
                dao.clearPendingLocation(operationId);
                dao.markLocationError(code, "Posicao recusada pela API (HTTP " + code + ").", "SEND_REJECTED");
                return Result.success();
            }
            dao.markLocationError(code, "Falha temporaria no envio (HTTP " + code + ").", "SEND_RETRY");
            return Result.retry();
        } catch (Exception e) {
            dao.markLocationError(null, "Sem conexao para enviar a localizacao.", "SEND_RETRY");
            return Result.retry();
        }
    }
}
