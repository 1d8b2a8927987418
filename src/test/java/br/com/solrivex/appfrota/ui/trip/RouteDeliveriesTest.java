/*
 * Tests a route's delivery stops for trip 001041, reached through the trips screen. It covers the
 * call action, confirming an out-of-sequence stop and navigation. A confirmation needs a result, a
 * note for a partial delivery, an optional photo and a GPS fix, and it is only sent to the fake
 * server once the fix arrives. Backing out while the fix is awaited sends nothing. Navigation uses
 * coordinates when both are present, falls back to the address, and warns when neither is usable.
 */
package br.com.solrivex.appfrota.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@Config(qualifiers = "w360dp-h2000dp")
public class RouteDeliveriesTest extends FleetTest {
    @Test
    public void stopIsConfirmedWithResultNotePhotoAndGpsAndCallDials() throws Exception {
        RouteDeliveriesActivity deliveries = openDeliveries();
        TextView summary = deliveries.findViewById(R.id.summary);
        // The seeded route 318 has three stops, and none is done yet.
        assertEquals("Rota 318 • 0 de 3 concluídas • 3 pendente(s)", text(summary));
        tap(deliveries, R.id.recipient, "Mercado", View.NO_ID);
        // The dialog for the Mercado stop dials from its negative button, starting `ACTION_DIAL`
        // with the stop's number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:6233241100", dial.getDataString());

        // Permission and an enabled GPS provider are set first, so confirming waits for a real
        // fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fresh fix with 8 m accuracy and the current time, delivered later by the simulation
        // calls.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-16.3266);
        fix.setLongitude(-48.9522);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // Backing out while the GPS is awaited sends nothing.
        AlertDialog backedOut = confirmOutOfSequence(deliveries, "Restaurante");
        // Accepting the form starts the wait for GPS; pressing back then dismisses it before the
        // fix is simulated.
        backedOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        backedOut.onBackPressed();
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The dismissed form still shows the waiting status, showing that the late fix was not
        // used.
        assertEquals("Obtendo localização do aparelho...", text(backedOut.findViewById(R.id.gpsStatus)));

        AlertDialog form = confirmOutOfSequence(deliveries, "Farmácia");
        // Choosing a partial result without a note is refused with a message.
        form.findViewById(R.id.partial).performClick();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Informe a justificativa para entrega parcial ou não realizada.", dialogMessage());
        // Only the error dialog is dismissed; the form stays open to be completed.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) form.findViewById(R.id.observation)).setText("Cliente recebeu metade");
        form.findViewById(R.id.addPhoto).performClick();
        // The photo is taken through the activity, and the form's counter shows one.
        takePhoto(deliveries, Activity.RESULT_OK);
        assertEquals("1 foto(s) adicionada(s)", text(form.findViewById(R.id.photoCount)));

        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation is sent once the fix arrives, and the summary then reaches 1 of 3.
        shadowOf(locations).simulateLocation(fix);
        waitUntil(() -> text(summary).contains("1 de 3"));
        // Stop index 1 is the Farmácia stop.
        JsonObject stop = server.data().getAsJsonArray("rotas").get(0).getAsJsonObject()
                .getAsJsonArray("paradas").get(1).getAsJsonObject();
        // Saved as partial (PA) with the GPS position and one photo; it is out of sequence because
        // Mercado was still pending before it.
        assertEquals("PA", stop.get("situacao").getAsString());
        assertEquals("Cliente recebeu metade", stop.get("observacaoConfirmacao").getAsString());
        assertEquals("CAPTURADO", stop.get("statusGps").getAsString());
        assertEquals(-16.3266, stop.get("latitude").getAsDouble(), 1e-6);
        assertEquals(1, stop.get("quantidadeFotos").getAsInt());
        assertTrue(stop.get("foraSequencia").getAsBoolean());
    }

    @Test
    @Config(qualifiers = "pt-rBR-w360dp-h2000dp")
    public void navigateSendsCoordinatesElseTheAddressElseWarns() {
        // Seeded stops are edited before the screen opens. Stop 1 loses its latitude. Stop 2 loses
        // its longitude and gets a blank address.
        com.google.gson.JsonArray stops = server.data().getAsJsonArray("rotas").get(0).getAsJsonObject().getAsJsonArray("paradas");
        stops.get(1).getAsJsonObject().remove("latitudeDestino");
        stops.get(2).getAsJsonObject().remove("longitudeDestino");
        stops.get(2).getAsJsonObject().addProperty("enderecoNavegacao", " ");
        RouteDeliveriesActivity deliveries = openDeliveries();
        Intent maps = tap(deliveries, R.id.recipient, "Mercado", R.id.navigate);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // Even under the pt-BR locale, coordinates are written with a dot and six decimals.
        assertEquals("-16.328100,-48.953400", maps.getData().getQueryParameter("destination"));
        maps = tap(deliveries, R.id.recipient, "Farmácia", R.id.navigate);
        // With its latitude missing, the Farmácia stop falls back to its address.
        assertEquals("Rua Barão do Rio Branco, 85, Anápolis, GO", maps.getData().getQueryParameter("destination"));
        // Restaurante has neither a full coordinate pair nor a non-blank address, so no intent is
        // started and a warning is shown.
        assertNull(tap(deliveries, R.id.recipient, "Restaurante", R.id.navigate));
        assertEquals("Esta entrega não possui endereço válido.", dialogMessage());
    }

    /** The stop is out of sequence: a warning, then the form, which this gives. */
    private static AlertDialog confirmOutOfSequence(RouteDeliveriesActivity deliveries, String recipient) {
        // The first positive button accepts the out-of-sequence warning; the wait then holds until
        // the form with its result field is shown.
        tap(deliveries, R.id.recipient, recipient, R.id.confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.result) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private RouteDeliveriesActivity openDeliveries() {
        // Logs in, opens trips, follows trip 001041's deliveries button into the deliveries
        // screen, and waits until the summary shows the route.
        loginDriver();
        TripsActivity trips = open(TripsActivity.class, new Intent(app, TripsActivity.class)).get();
        RouteDeliveriesActivity deliveries = open(RouteDeliveriesActivity.class,
                tap(trips, R.id.tripNumber, "Viagem 001041", R.id.deliveries)).get();
        waitUntil(() -> text(deliveries.findViewById(R.id.summary)).startsWith("Rota"));
        return deliveries;
    }
}
