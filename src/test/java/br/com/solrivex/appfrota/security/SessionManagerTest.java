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

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.data.AppDao;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.SessionEntity;
import br.com.solrivex.appfrota.model.LoginResult;
import br.com.solrivex.appfrota.ui.home.HomeActivity;
import br.com.solrivex.appfrota.ui.login.LoginActivity;

import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SessionManagerTest extends FleetTest {
    private AppDao dao;
    private SessionManager sessions;

    private void start() {
        loginDriver();
        dao = AppDatabase.get(app).dao();
        sessions = new SessionManager(app);
    }

    @Test
    public void homeRefreshesAfterA401ElseNotifiesTheExpiredSession() throws Exception {
        // the server no longer takes the stored token: one refresh, and the call is sent again
        start();
        String first = sessions.currentRefreshToken();
        storeAccessToken("revogado.x.y");
        // The title "CNH a vencer" shows that Home's call succeeded after one refresh, and the
        // changed refresh token shows the refresh took place.
        assertEquals("CNH a vencer", homeAlert());
        assertNotEquals(first, sessions.currentRefreshToken());

        // the refresh token is revoked too: the 401 reaches the screen and the session ends
        server.data().getAsJsonObject("refreshTokens").remove(sessions.currentRefreshToken());
        storeAccessToken("revogado.x.y");
        // Refresh now fails, so Home shows "Atenção", the stored refresh token is cleared and
        // notification 4103 leads back to the login screen.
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
        start();
        String refresh = sessions.currentRefreshToken();
        SessionEntity s = dao.getSession();
        String access = TokenCrypto.decrypt(s.tokenEncrypted);
        // Eleven minutes left is outside the ten-minute window, so the stored token returns
        // unchanged with no refresh; nine minutes below is inside and triggers one.
        s.tokenExpiresAt = System.currentTimeMillis() + 11 * 60_000;
        dao.saveSession(s);
        assertEquals(access, sessions.validAccessToken());
        assertEquals(refresh, sessions.currentRefreshToken());

        s.tokenExpiresAt = System.currentTimeMillis() + 9 * 60_000;
        dao.saveSession(s);
        String renewed = sessions.validAccessToken();
        assertNotEquals(access, renewed);
        refresh = sessions.currentRefreshToken();
        // A caller still holding the old token gets the renewed one without a second refresh, as
        // the unchanged refresh token shows.
        assertEquals(renewed, sessions.refreshAfterUnauthorized(access));
        assertEquals(refresh, sessions.currentRefreshToken());
    }

    @Test
    public void refreshTokenExpiredOnThePhoneEndsTheSessionOtherFailuresKeepIt() throws Exception {
        start();
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        SessionEntity saved = dao.getSession();
        String access = TokenCrypto.decrypt(saved.tokenEncrypted);
        // -1: the refresh token has expired on the phone; 0: no connection. A refusal (400 to 403)
        // ends the session as in homeRefreshesAfterA401ElseNotifiesTheExpiredSession.
        for (int status : new int[]{-1, 500, 0}) {
            boolean ends = status == -1;
            if (status == 500) server.failNext("api/mobile/auth/refresh", status);
            System.setProperty("appfrota.api.url", status == 0 ? "http://127.0.0.1:1/" : server.baseUrl());
            // -1 sets the refresh expiry to now; Long.MAX_VALUE keeps the other cases from
            // expiring it.
            saved.refreshTokenExpiresAt = status == -1 ? System.currentTimeMillis() : Long.MAX_VALUE;
            // With a minute left, each case tries a refresh, yet the still valid access token is
            // returned whatever the outcome.
            saved.tokenExpiresAt = System.currentTimeMillis() + 60_000;
            dao.saveSession(saved);
            assertEquals(access, sessions.validAccessToken());
            assertEquals("HTTP " + status, ends, sessions.currentRefreshToken() == null);
            assertEquals("HTTP " + status, ends, shadowOf(notices).size() == 1);
            notices.cancelAll();
        }
        server.failNext("api/mobile/auth/refresh", 500);
        // Once the access token has expired, a failed refresh leaves nothing to return, yet the
        // refresh token stays and no notification is posted.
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
        // The token date has no offset and is not used, so the JWT exp (in seconds, hence × 1000)
        // sets the expiry; the refresh date at -03:00 turns 10:00 into 13:00 UTC, the milliseconds
        // asserted.
        assertEquals(exp * 1000, dao.getSession().tokenExpiresAt);
        assertEquals(1893502800000L, dao.getSession().refreshTokenExpiresAt);

        login.tokenExpiraEm = "2030-01-01T10:00:00-03:00";
        login.refreshTokenExpiraEm = "2030-01-01";
        sessions.saveLogin(new SessionEntity(), login);
        // With an offset the access date is used; a date without time leaves the refresh expiry at
        // 0.
        assertEquals(1893502800000L, dao.getSession().tokenExpiresAt);
        assertEquals(0, dao.getSession().refreshTokenExpiresAt);

        SessionEntity s = dao.getSession();
        // With no stored expiry a JWT access token still counts as usable; the opaque token below
        // does not.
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
        // Flipping a bit in the last byte breaks the authentication tag, so decrypt throws
        // AEADBadTagException.
        raw[raw.length - 1] ^= 1;
        String tampered = Base64.encodeToString(raw, Base64.NO_WRAP);
        try {
            TokenCrypto.decrypt(tampered);
            fail();
        } catch (AEADBadTagException expected) {
        }
        // Changing the first byte instead makes decrypt give null rather than throw.
        raw[0] = 40;
        assertNull(TokenCrypto.decrypt(Base64.encodeToString(raw, Base64.NO_WRAP)));

        start();
        SessionEntity s = dao.getSession();
        // An expired access token plus an unreadable refresh token: currentRefreshToken is null
        // and the session is unusable.
        s.refreshTokenEncrypted = tampered;
        s.tokenExpiresAt = System.currentTimeMillis() - 1;
        dao.saveSession(s);
        assertNull(sessions.currentRefreshToken());
        assertFalse(sessions.hasUsableSession());
    }

    private String homeAlert() {
        open(HomeActivity.class, new Intent(app, HomeActivity.class));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Once dismissed, the dialog no longer shows, so the next homeAlert call waits for a new
        // one.
        dialog.dismiss();
        return text(dialog.findViewById(androidx.appcompat.R.id.alertTitle));
    }

    private void storeAccessToken(String token) throws Exception {
        SessionEntity s = dao.getSession();
        s.tokenEncrypted = TokenCrypto.encrypt(token);
        dao.saveSession(s);
    }
}
