/*
 * Keeps the session's access and refresh tokens encrypted through TokenCrypto in the record
 * returned by AppDao.getSession, and hands callers a usable access token. validAccessToken and
 * refreshAfterUnauthorized both hold a static lock while calling refreshLocked. refreshLocked
 * posts the refresh token to the mobile auth refresh endpoint and stores the returned pair. When
 * the refresh token is missing or expired, or the server answers 400, 401 or 403,
 * markLoginRequired blanks the credentials, records telemetry and posts a notification that opens
 * the login screen. Expiry times come from the server's offset timestamps, and for the access
 * token they fall back to the JWT exp claim.
 */
package br.com.solrivex.appfrota.security;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import br.com.solrivex.appfrota.api.ApiClient;
import br.com.solrivex.appfrota.data.AppDao;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.SessionEntity;
import br.com.solrivex.appfrota.location.LocationTrackingTelemetry;
import br.com.solrivex.appfrota.model.LoginResult;
import br.com.solrivex.appfrota.model.MobileRefreshRequest;
import br.com.solrivex.appfrota.ui.login.LoginActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class SessionManager {
    private static final String CHANNEL_ID = "mobile_session";
    /**
     * A fixed id means a repeated expiry notice replaces the earlier one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 4103;
    /**
     * Ten minutes in milliseconds. A token expiring in five minutes triggers a refresh attempt,
     * while one expiring in twenty is returned as is.
     */
    private static final long REFRESH_AHEAD_MILLIS = 10 * 60_000L;
    /**
     * Static so callers in different SessionManager instances refresh one at a time, and later
     * ones read what the first stored.
     */
    private static final Object REFRESH_LOCK = new Object();
    private final Context context;
    private final AppDao dao;

    public SessionManager(Context context) {
        // The application context is kept, so holding it does not tie the manager to the lifetime
        // of an activity that was passed in.
        this.context = context.getApplicationContext();
        dao = AppDatabase.get(this.context).dao();
    }

    /**
     * Checks only stored values, with no network or refresh. Either an unexpired access token or
     * an unexpired refresh token is enough.
     */
    public boolean hasUsableSession() {
        SessionEntity session = dao.getSession();
        if (session == null) return false;
        long now = System.currentTimeMillis();
        boolean accessValid = readAccessToken(session) != null && accessExpiresAt(session) > now;
        boolean refreshValid = readRefreshToken(session) != null && session.refreshTokenExpiresAt > now;
        return accessValid || refreshValid;
    }

    public String validAccessToken() {
        synchronized (REFRESH_LOCK) {
            SessionEntity session = dao.getSession();
            if (session == null) return null;
            String access = readAccessToken(session);
            long now = System.currentTimeMillis();
            if (access != null && accessExpiresAt(session) > now + REFRESH_AHEAD_MILLIS) return access;
            // Reached when the token is missing, expired or within the ten-minute window.
            String refreshed = refreshLocked(session);
            if (refreshed != null) return refreshed;
            // If the refresh failed, a token that has not yet expired is still returned; otherwise
            // the result is null.
            return access != null && accessExpiresAt(session) > now ? access : null;
        }
    }

    /**
     * Returns the newer stored token when one exists. When failedToken is null or equals the
     * stored token, it forces a refresh whatever the access expiry, though refreshLocked still
     * rejects an expired refresh token.
     */
    public String refreshAfterUnauthorized(String failedToken) {
        synchronized (REFRESH_LOCK) {
            SessionEntity session = dao.getSession();
            if (session == null) return null;
            String current = readAccessToken(session);
            // Another caller already refreshed the token while this request was failing
            if (current != null && failedToken != null && !current.equals(failedToken)) return current;
            return refreshLocked(session);
        }
    }

    public void saveLogin(SessionEntity session, LoginResult result) {
        try {
            session.token = null;
            session.tokenEncrypted = TokenCrypto.encrypt(result.token);
            // Access expiry uses tokenExpiraEm and falls back to the JWT exp. An unparseable
            // refresh expiry becomes 0, so that refresh token counts as already expired.
            session.tokenExpiresAt = parseDate(result.tokenExpiraEm, jwtExpiresAt(result.token));
            session.refreshTokenEncrypted = TokenCrypto.encrypt(result.refreshToken);
            session.refreshTokenExpiresAt = parseDate(result.refreshTokenExpiraEm, 0);
            dao.saveSession(session);
        } catch (Exception e) {
            // Any failure, including in encryption, surfaces as IllegalStateException with a
            // user-facing message.
            throw new IllegalStateException("Nao foi possivel proteger a sessao no aparelho.", e);
        }
    }

    public String currentRefreshToken() {
        return readRefreshToken(dao.getSession());
    }

    /**
     * Keeps the session record but blanks tokens and expiries, after which hasUsableSession
     * returns false. Does nothing when there is no session.
     */
    public void clearCredentials() {
        SessionEntity session = dao.getSession();
        if (session == null) return;
        session.token = null;
        session.tokenEncrypted = null;
        session.tokenExpiresAt = 0;
        session.refreshTokenEncrypted = null;
        session.refreshTokenExpiresAt = 0;
        dao.saveSession(session);
    }

    /**
     * Caller must hold REFRESH_LOCK. Returns the new access token, or null on any failure.
     */
    private String refreshLocked(SessionEntity session) {
        String refreshToken = readRefreshToken(session);
        if (refreshToken == null || session.refreshTokenExpiresAt <= System.currentTimeMillis()) {
            markLoginRequired(session, "refresh_token_expirado");
            return null;
        }
        try {
            // A new client is built for each call, with OkHttp's default timeouts.
            OkHttpClient http = new OkHttpClient.Builder().build();
            String body = new Gson().toJson(new MobileRefreshRequest(refreshToken));
            try (Response response = http.newCall(new Request.Builder()
                    .url(ApiClient.baseUrl() + "api/mobile/auth/refresh")
                    .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
                    .header("Accept", "application/json")
                    .build()).execute()) {
                String responseBody = response.body() == null ? "" : response.body().string();
                // A refused refresh is not parsed, so a body that is not JSON still reaches the
                // status check. An empty body parses to a null envelope, which takes this failure
                // branch.
                RefreshEnvelope envelope = response.isSuccessful() ? new Gson().fromJson(responseBody, RefreshEnvelope.class) : null;
                if (!response.isSuccessful() || envelope == null || !envelope.sucesso || envelope.dados == null) {
                    // Only these statuses end the session. Server errors, malformed success bodies
                    // and network failures return null and keep the credentials, so a later call
                    // can retry.
                    if (response.code() == 400 || response.code() == 401 || response.code() == 403) {
                        markLoginRequired(session, "refresh_http_" + response.code());
                    }
                    return null;
                }
                LoginResult login = envelope.dados;
                // Stores the new pair with the same steps as saveLogin, replacing the refresh
                // token as well.
                session.token = null;
                session.tokenEncrypted = TokenCrypto.encrypt(login.token);
                session.tokenExpiresAt = parseDate(login.tokenExpiraEm, jwtExpiresAt(login.token));
                session.refreshTokenEncrypted = TokenCrypto.encrypt(login.refreshToken);
                session.refreshTokenExpiresAt = parseDate(login.refreshTokenExpiraEm, 0);
                dao.saveSession(session);
                return login.token;
            }
        } catch (Exception ignored) {
            // Network, parsing and encryption errors all land here without clearing credentials.
            return null;
        }
    }

    /**
     * Tapping the notification opens LoginActivity in a new task that replaces the existing one,
     * and the notification dismisses itself.
     */
    private void markLoginRequired(SessionEntity session, String reason) {
        clearCredentials();
        LocationTrackingTelemetry.record(context, 0, "session_expired", reason, null);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Registering an existing channel id again is harmless, so the channel is created on every
        // call.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Sessao do SysFrota", NotificationManager.IMPORTANCE_HIGH));
        Intent intent = new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pending = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Sessao expirada")
                .setContentText("Entre novamente para continuar o rastreamento da viagem.")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Prefers the decrypted value and falls back to the plain token column when decryption yields
     * blank or throws.
     */
    private String readAccessToken(SessionEntity session) {
        if (session == null) return null;
        try {
            String value = TokenCrypto.decrypt(session.tokenEncrypted);
            return value == null || value.trim().isEmpty() ? session.token : value;
        } catch (Exception e) {
            return session.token;
        }
    }

    /**
     * Has no plain-text fallback, so a decryption failure reads as having no refresh token and
     * leads to the login-required path.
     */
    private String readRefreshToken(SessionEntity session) {
        if (session == null) return null;
        try {
            return TokenCrypto.decrypt(session.refreshTokenEncrypted);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A positive stored expiry wins; otherwise the JWT exp is used, and 0 means already expired.
     */
    private long accessExpiresAt(SessionEntity session) {
        return session.tokenExpiresAt > 0 ? session.tokenExpiresAt : jwtExpiresAt(readAccessToken(session));
    }

    /**
     * Decodes the second dot-separated segment as base64url JSON and converts exp from seconds to
     * milliseconds, so exp 1000 gives 1000000. A null token, malformed payload or missing exp
     * returns 0.
     */
    private static long jwtExpiresAt(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) return 0;
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            JsonObject json = new Gson().fromJson(new String(payload, StandardCharsets.UTF_8), JsonObject.class);
            return json.get("exp").getAsLong() * 1000L;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Accepts ISO-8601 text with an offset. Null or any other format returns the fallback.
     */
    private static long parseDate(String value, long fallback) {
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Filled by Gson from the refresh response's sucesso flag and dados payload.
     */
    private static final class RefreshEnvelope {
        boolean sucesso;
        LoginResult dados;
    }
}
