/*
 * Checks that the home screen shows the logged-in driver's name and vehicle and raises the
 * CNH-expiry alert once data loads. It also checks logout from start to end. Logout must remove
 * the login's refresh tokens from the fake server and clear the stored session. It must then
 * finish home and start `LoginActivity`.
 */
package br.com.solrivex.appfrota.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeActivityTest extends FleetTest {
    @Test
    public void showsDriverVehicleCnhAlertAndLogsOut() {
        server.setAccessTokenSeconds(300); // within the client's refresh margin, so calls rotate the refresh token
        loginDriver();
        HomeActivity home = open(HomeActivity.class, new Intent(app, HomeActivity.class)).get();
        assertEquals("Carlos Henrique Souza", text(home.findViewById(R.id.user)));
        assertEquals("Caminhão Volvo VM 270", text(home.findViewById(R.id.vehicle)));
        // The CNH alert is shown asynchronously after the screen loads, so the test waits for a
        // dialog to exist.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog cnh = ShadowDialog.getLatestDialog();
        assertEquals("CNH a vencer", text(cnh.findViewById(androidx.appcompat.R.id.alertTitle)));
        assertTrue(text(cnh.findViewById(android.R.id.message)).startsWith("Sua CNH vence em 20 dia(s)"));

        // This precondition makes the later count of zero prove that logout revoked the tokens,
        // not that none were ever issued.
        assertTrue(refreshTokensOf("motorista") > 0);
        home.findViewById(R.id.logout).performClick();
        waitUntil(home::isFinishing);
        assertEquals(0, refreshTokensOf("motorista"));
        assertNull(AppDatabase.get(app).dao().getSession());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Counts the entries of the fake server's `refreshTokens` object whose value has a `login`
     * field equal to the argument; the entry keys play no part.
     */
    private long refreshTokensOf(String login) {
        return server.data().getAsJsonObject("refreshTokens").entrySet().stream()
                .filter(e -> login.equals(e.getValue().getAsJsonObject().get("login").getAsString())).count();
    }
}
