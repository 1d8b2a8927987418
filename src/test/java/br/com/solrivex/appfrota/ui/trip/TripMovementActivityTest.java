/*
 * Tests the quick start and return buttons on Home, which both open the trip movement screen. The
 * choose helper loads the trips for that screen, picks one by position and returns the movement
 * dialog. Starting trip 602 with 49300 km puts it in situacao EXE and creates a location tracking
 * row for it. Returning it without editing the dialog gives situacao FE with kmretorno 49300,
 * removes the tracking row and stops VehicleLocationService.
 */
package br.com.solrivex.appfrota.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.AppDao;
import br.com.solrivex.appfrota.location.VehicleLocationService;
import br.com.solrivex.appfrota.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TripMovementActivityTest extends FleetTest {

    @Test
    public void quickStartAndReturnFromHomeMoveTheTripAndItsSharing() {
        loginDriver();
        HomeActivity home = open(HomeActivity.class, new Intent(app, HomeActivity.class)).get();
        AppDao dao = AppDatabase.get(app).dao();

        home.findViewById(R.id.startTrip).performClick();
        AlertDialog start = choose(follow(TripMovementActivity.class), "Iniciar viagem", 0);
        ((EditText) ((ViewGroup) shadowOf(start).getView()).getChildAt(3)).setText("49300");
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "EXE".equals(record("viagens", "idviagem", 602).get("situacao").getAsString()));
        assertEquals(49300, record("viagens", "idviagem", 602).get("kmsaida").getAsInt());
        // Tracking is written asynchronously after the start reaches the server.
        waitUntil(() -> dao.getLocationTracking() != null);
        assertEquals(602, dao.getLocationTracking().tripId);

        home.findViewById(R.id.returnTrip).performClick();
        // Picks the second trip in the return list.
        AlertDialog close = choose(follow(TripMovementActivity.class), "Retorno de viagem", 1);
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "FE".equals(record("viagens", "idviagem", 602).get("situacao").getAsString()));
        // No km was typed into the return dialog, so the stored 49300 is the value the dialog
        // already held.
        assertEquals(49300, record("viagens", "idviagem", 602).get("kmretorno").getAsInt());
        waitUntil(() -> dao.getLocationTracking() == null);
        assertEquals(VehicleLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Fetches the trips of the screen's status and picks one; returns the movement dialog. */
    private AlertDialog choose(TripMovementActivity screen, String title, int index) {
        assertEquals(title, text(screen.findViewById(R.id.title)));
        // The earlier dialog is remembered so the wait below notices when the trip list dialog
        // replaces it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.load).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // The item click opens the movement dialog asynchronously, so the test waits until it is
        // showing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

}
