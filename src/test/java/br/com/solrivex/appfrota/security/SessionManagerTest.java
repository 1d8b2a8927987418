package br.com.solrivex.appfrota.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.data.AppDao;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.SessionEntity;
import br.com.solrivex.appfrota.model.LoginResult;
import br.com.solrivex.appfrota.ui.home.HomeActivity;
import br.com.solrivex.appfrota.ui.login.LoginActivity;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SessionManagerTest extends FleetTest {
    private AppDao dao;
    private SessionManager sessions;

    private void start(long accessSeconds) {
        server.setAccessTokenSeconds(accessSeconds);
        loginDriver();
        server.setAccessTokenSeconds(3600);
        dao = AppDatabase.get(app).dao();
        sessions = new SessionManager(app);
    }

    @Test
    public void homeRefreshesAheadOfExpiryAndAfterA401ElseNotifiesTheExpiredSession() throws Exception {
        // a token with five minutes left is renewed before Home's first call
        start(300);
        String first = sessions.currentRefreshToken();
        assertEquals("CNH a vencer", homeAlert());
        String second = sessions.currentRefreshToken();
        assertNotEquals(first, second);
        assertFalse(refreshTokens().has(first));

        // the server no longer takes the stored token: one refresh, and the call is sent again
        storeAccessToken("revogado.x.y");
        assertEquals("CNH a vencer", homeAlert());
        assertNotEquals(second, sessions.currentRefreshToken());

        // the refresh token is revoked too: the 401 reaches the screen and the session ends
        refreshTokens().remove(sessions.currentRefreshToken());
        storeAccessToken("revogado.x.y");
        assertEquals("Atenção", homeAlert());
        assertNull(dao.getSession().refreshTokenEncrypted);
        assertFalse(sessions.hasUsableSession());
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4103);
        assertEquals("Sessao expirada", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refreshesOnlyWithinTenMinutesOfExpiryAndOnceForCallersOfAStaleToken() throws Exception {
        start(3600);
        String refresh = sessions.currentRefreshToken();
        SessionEntity s = dao.getSession();
        String access = TokenCrypto.decrypt(s.tokenEncrypted);
        s.tokenExpiresAt = System.currentTimeMillis() + 11 * 60_000;
        dao.saveSession(s);
        assertEquals(access, sessions.validAccessToken());
        assertEquals(refresh, sessions.currentRefreshToken());

        s.tokenExpiresAt = System.currentTimeMillis() + 9 * 60_000;
        dao.saveSession(s);
        String renewed = sessions.validAccessToken();
        assertNotEquals(access, renewed);
        refresh = sessions.currentRefreshToken();
        assertEquals(renewed, sessions.refreshAfterUnauthorized(access));
        assertEquals(refresh, sessions.currentRefreshToken());
        assertNotEquals(renewed, sessions.refreshAfterUnauthorized(renewed));
    }

    @Test
    public void refreshRefusedByTheServerOrExpiredEndsTheSessionOtherFailuresKeepIt() throws Exception {
        start(3600);
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        SessionEntity saved = dao.getSession();
        String access = TokenCrypto.decrypt(saved.tokenEncrypted);
        // -1: the refresh token has expired on the phone; 0: no connection; 401: the server no longer knows it
        for (int status : new int[]{-1, 500, 0, 401}) {
            boolean ends = status == -1 || status == 401;
            if (status == 500) server.failNext("api/mobile/auth/refresh", status);
            if (status == 401) refreshTokens().remove(sessions.currentRefreshToken());
            System.setProperty("appfrota.api.url", status == 0 ? "http://127.0.0.1:1/" : server.baseUrl());
            saved.refreshTokenExpiresAt = status == -1 ? System.currentTimeMillis() : Long.MAX_VALUE;
            saved.tokenExpiresAt = System.currentTimeMillis() + 60_000;
            dao.saveSession(saved);
            assertEquals(access, sessions.validAccessToken());
            assertEquals("HTTP " + status, ends, sessions.currentRefreshToken() == null);
            assertEquals("HTTP " + status, ends, shadowOf(notices).size() == 1);
            notices.cancelAll();
        }
        server.failNext("api/mobile/auth/refresh", 500);
        saved.tokenExpiresAt = System.currentTimeMillis() - 1;
        dao.saveSession(saved);
        assertNull(sessions.validAccessToken());
        assertTrue(sessions.currentRefreshToken() != null && shadowOf(notices).size() == 0);
    }

    @Test
    public void expiriesComeFromOffsetDatesElseFromTheJwtExp() throws Exception {
        sessions = new SessionManager(app);
        dao = AppDatabase.get(app).dao();
        long exp = System.currentTimeMillis() / 1000 + 3600;
        LoginResult login = new LoginResult();
        login.token = "e30." + Base64.encodeToString(("{\"exp\":" + exp + ",\"n\":\"~~~\"}")
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".sig";
        login.refreshToken = "r";
        login.tokenExpiraEm = "2030-01-01T10:00:00";
        login.refreshTokenExpiraEm = "2030-01-01T10:00:00-03:00";
        sessions.saveLogin(new SessionEntity(), login);
        assertEquals(exp * 1000, dao.getSession().tokenExpiresAt);
        assertEquals(1893502800000L, dao.getSession().refreshTokenExpiresAt);

        login.tokenExpiraEm = "2030-01-01T10:00:00-03:00";
        login.refreshTokenExpiraEm = "2030-01-01";
        sessions.saveLogin(new SessionEntity(), login);
        assertEquals(1893502800000L, dao.getSession().tokenExpiresAt);
        assertEquals(0, dao.getSession().refreshTokenExpiresAt);

        login.tokenExpiraEm = null;
        sessions.saveLogin(new SessionEntity(), login);
        assertTrue(sessions.hasUsableSession());
        SessionEntity s = dao.getSession();
        s.tokenExpiresAt = 0;
        dao.saveSession(s);
        assertTrue(sessions.hasUsableSession());
        s.tokenEncrypted = TokenCrypto.encrypt("opaco");
        dao.saveSession(s);
        assertFalse(sessions.hasUsableSession());
    }

    @Test
    public void tokenCryptoRoundTripsAndRejectsTamperedValues() throws Exception {
        String sealed = TokenCrypto.encrypt("abc.def.ghi");
        assertEquals("abc.def.ghi", TokenCrypto.decrypt(sealed));
        assertNotEquals(sealed, TokenCrypto.encrypt("abc.def.ghi"));
        byte[] raw = Base64.decode(sealed, Base64.NO_WRAP);
        raw[raw.length - 1] ^= 1;
        try {
            TokenCrypto.decrypt(Base64.encodeToString(raw, Base64.NO_WRAP));
            fail();
        } catch (AEADBadTagException expected) {
        }
        raw[0] = 40;
        assertNull(TokenCrypto.decrypt(Base64.encodeToString(raw, Base64.NO_WRAP)));

        start(3600);
        SessionEntity s = dao.getSession();
        s.refreshTokenEncrypted = Base64.encodeToString(raw, Base64.NO_WRAP);
        s.tokenExpiresAt = System.currentTimeMillis() - 1;
        dao.saveSession(s);
        assertNull(sessions.currentRefreshToken());
        assertFalse(sessions.hasUsableSession());
    }

    private String homeAlert() {
        open(HomeActivity.class, new Intent(app, HomeActivity.class));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void storeAccessToken(String token) throws Exception {
        SessionEntity s = dao.getSession();
        s.tokenEncrypted = TokenCrypto.encrypt(token);
        dao.saveSession(s);
    }

    private JsonObject refreshTokens() {
        return server.data().getAsJsonObject("refreshTokens");
    }
}
