/*
 * Covers login in two cases. A successful driver login must store a session that keeps the token
 * only in encrypted form, along with the driver id and vehicle. Any later `LoginActivity` start
 * must then skip the form and go straight to `HomeActivity`. A wrong password must show the
 * server's message, store no session and leave the form usable.
 */
package br.com.solrivex.appfrota.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.SessionEntity;
import br.com.solrivex.appfrota.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends FleetTest {
    @Test
    public void loginStoresEncryptedSessionAndLaterStartsSkipTheForm() {
        loginDriver();
        SessionEntity session = AppDatabase.get(app).dao().getSession();
        assertEquals("motorista", session.login);
        assertEquals(Integer.valueOf(201), session.idMotorista);
        // The token is kept only in its encrypted field; the plain field must stay null.
        assertTrue(session.tokenEncrypted != null && session.token == null);
        // The encrypted value must contain no '.' character.
        assertFalse(session.tokenEncrypted.contains("."));
        assertEquals(301, AppDatabase.get(app).dao().getVehicle().idVeiculo);

        // With a stored session, a fresh `LoginActivity` finishes itself during setup and forwards
        // to `HomeActivity`.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStoresNothing() {
        LoginActivity activity = typeLogin("motorista", "errada");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Usuário ou senha inválidos.", dialogMessage());
        assertFalse(activity.isFinishing());
        assertEquals(null, AppDatabase.get(app).dao().getSession());
        // The enter button is enabled again after the failure, so the driver can retry.
        assertTrue(activity.findViewById(R.id.enter).isEnabled());
    }
}
