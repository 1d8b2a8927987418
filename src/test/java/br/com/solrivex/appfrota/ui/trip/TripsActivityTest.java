/*
 * Covers the trip list reached from Home: which trips it shows, creating a trip from the form, and
 * starting and closing trips with the matching changes to location tracking in the local database.
 * The openTrips helper logs in, opens the list, fills the shared list field and waits until the
 * rows are final, so every test calls it first. The answerChecklist helper plays the checklist
 * screen: it checks the moment the screen was opened with and returns RESULT_OK with blocked
 * false. The start or close dialog therefore opens without the real checklist running.
 */
package br.com.solrivex.appfrota.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.LocationTrackingEntity;
import br.com.solrivex.appfrota.location.VehicleLocationService;
import br.com.solrivex.appfrota.ui.home.HomeActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TripsActivityTest extends FleetTest {
    /**
     * Set by openTrips and read by the tests through row(list, n).
     */
    private RecyclerView list;

    @Test
    public void listShowsOpenAndRunningTripsOfVehicleAndDriverAndResumesSharing() {
        // Trip 603 belongs to vehicle 302, not to the logged-in vehicle 301, so the list still
        // shows only the two seeded trips.
        server.data().getAsJsonArray("viagens").add(JsonParser.parseString(
                "{\"idviagem\":603,\"codviagem\":1043,\"idveiculo\":302,\"situacao\":\"AB\",\"idmotorista_prev\":201}"));
        TripsActivity trips = openTrips(2);
        assertEquals("Viagem 001041", text(row(list, 0).findViewById(R.id.tripNumber)));
        // A running trip offers Fechar viagem, and an open trip offers Executar viagem.
        assertEquals("Fechar viagem", text(row(list, 0).findViewById(R.id.action)));
        assertEquals("Viagem 001042", text(row(list, 1).findViewById(R.id.tripNumber)));
        assertEquals("Rio Verde - Cooperativa", text(row(list, 1).findViewById(R.id.destination)));
        assertEquals("Executar viagem", text(row(list, 1).findViewById(R.id.action)));
        // Opening the list resumes sharing for the running trip 601.
        assertTracking(601);
    }

    @Test
    public void createTripStoresFormDataForVehicleAndDriver() {
        TripsActivity trips = openTrips(2);
        trips.findViewById(R.id.createTrip).performClick();
        TripFormActivity form = follow(TripFormActivity.class);
        waitUntil(() -> form.findViewById(R.id.save).isEnabled());
        // The form preselects the cost center at position 1, which is stored as idccusto 10.
        assertEquals(1, ((Spinner) form.findViewById(R.id.costCenter)).getSelectedItemPosition());
        ((Spinner) form.findViewById(R.id.purpose)).setSelection(1);
        ((EditText) form.findViewById(R.id.destination)).setText("Catalão - Porto seco");
        form.findViewById(R.id.save).performClick();
        waitUntil(form::isFinishing);

        JsonArray all = server.data().getAsJsonArray("viagens");
        // The new trip is appended last: two seeded trips plus one gives 3.
        JsonObject created = all.get(all.size() - 1).getAsJsonObject();
        assertEquals(3, all.size());
        assertEquals("Catalão - Porto seco", created.get("destino").getAsString());
        assertEquals("VG", created.get("finalidade").getAsString());
        assertEquals(301, created.get("idveiculo").getAsInt());
        assertEquals(201, created.get("idmotorista_prev").getAsInt());
        assertEquals(10, created.get("idccusto").getAsInt());
        assertEquals(1, created.get("idfilial").getAsInt());
        // LocalDate.toString gives today's date in yyyy-MM-dd form.
        assertEquals(LocalDate.now().toString(), created.get("dtsaida_prev").getAsString());
    }

    @Test
    public void startTripAfterDepartureChecklistStartsLocationSharing() {
        // With trip 601 set to FE, only trip 602 is left, hence one row.
        record("viagens", "idviagem", 601).addProperty("situacao", "FE");
        // Fine location permission is granted so that starting the trip can also start the
        // location service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TripsActivity trips = openTrips(1);
        row(list, 0).findViewById(R.id.action).performClick();
        answerChecklist(trips, "SAI");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.startKm)).setText("49300");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !dialog.isShowing());

        assertEquals("EXE", record("viagens", "idviagem", 602).get("situacao").getAsString());
        assertEquals(49300, record("viagens", "idviagem", 602).get("kmsaida").getAsInt());
        assertEquals(201, record("viagens", "idviagem", 602).get("idmotorista").getAsInt());
        assertTracking(602);
        assertEquals("Compartilhamento de localizacao iniciado.", ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(VehicleLocationService.class.getName(), service.getComponent().getClassName());
        // The service is told which trip to track through EXTRA_TRIP_ID.
        assertEquals(602, service.getIntExtra(VehicleLocationService.EXTRA_TRIP_ID, 0));
    }

    @Test
    public void closeTripAfterReturnChecklistWithWeighingStopsLocationSharing() {
        TripsActivity trips = openTrips(2);
        assertTracking(601);
        row(list, 0).findViewById(R.id.action).performClick();
        answerChecklist(trips, "RET");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText km = dialog.findViewById(R.id.closeKm);
        // The close dialog arrives with 49100 km filled in, which the test replaces with 49350.
        assertEquals("49100", text(km));
        km.setText("49350");
        ((CheckBox) dialog.findViewById(R.id.weighing)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.ticket)).setText("T-778");
        ((EditText) dialog.findViewById(R.id.grossWeight)).setText("32000");
        ((EditText) dialog.findViewById(R.id.tonValue)).setText("12,50");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !dialog.isShowing());

        JsonObject closed = record("viagens", "idviagem", 601);
        assertEquals("FE", closed.get("situacao").getAsString());
        assertEquals(49350, closed.get("kmretorno").getAsInt());
        JsonObject weighing = closed.getAsJsonObject("movimentoLoc");
        assertEquals("T-778", weighing.get("numeroTicket").getAsString());
        assertEquals(32000, weighing.get("pesoBruto").getAsInt());
        assertEquals(12.5, weighing.get("valorTonelada").getAsDouble(), 0.001);
        // Closing the trip removes the tracking row altogether.
        assertNull(AppDatabase.get(app).dao().getLocationTracking());
    }

    /** Logs the driver in, opens the trip list from Home and waits for the rows. */
    private TripsActivity openTrips(int rows) {
        loginDriver();
        open(HomeActivity.class, new Intent(app, HomeActivity.class)).get().findViewById(R.id.trips).performClick();
        TripsActivity trips = follow(TripsActivity.class);
        list = trips.findViewById(R.id.trips);
        // Both conditions are awaited so the row count is read only after loading has finished.
        waitUntil(() -> list.getAdapter().getItemCount() == rows && trips.findViewById(R.id.loading).getVisibility() == View.GONE);
        return trips;
    }

    /** Plays the checklist screen: checks what it was opened for and hands back its result. */
    private void answerChecklist(Activity trips, String moment) {
        // Takes the pending start-for-result that the action button issued.
        Intent checklist = shadowOf(trips).getNextStartedActivityForResult().intent;
        assertEquals(TripChecklistItemsActivity.class.getName(), checklist.getComponent().getClassName());
        assertEquals(moment, checklist.getStringExtra("moment"));
        // The result is delivered by hand with blocked false, so the trip list goes on to its
        // start or close dialog.
        shadowOf(trips).receiveResult(checklist, Activity.RESULT_OK, new Intent().putExtra("blocked", false));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Throws a NullPointerException if there is no tracking row at all.
     */
    private void assertTracking(int tripId) {
        LocationTrackingEntity tracking = AppDatabase.get(app).dao().getLocationTracking();
        assertTrue(tracking.active);
        assertEquals(tripId, tracking.tripId);
    }
}
