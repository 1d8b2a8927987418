package br.com.solrivex.appfrota.ui.rental;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.ui.home.HomeActivity;
import br.com.solrivex.appfrota.ui.trip.TripChecklistItemsActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RentalsActivityTest extends FleetTest {
    private RentalsActivity rentals;
    private RecyclerView list;

    @Test
    public void executeAndReturnEachAfterItsChecklist() {
        loginDriver();
        open(HomeActivity.class, new Intent(app, HomeActivity.class)).get().findViewById(R.id.rentals).performClick();
        rentals = follow(RentalsActivity.class);
        list = rentals.findViewById(R.id.trips);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Locação 000350", text(list.getChildAt(0).findViewById(R.id.rentalNumber)));

        // A checklist with a high-severity nonconformity opens no movement.
        checklist("SAI", true);
        assertEquals("O checklist possui item não conforme de severidade alta. "
                + "A locação não pode ser movimentada até o tratamento da pendência.", dialogMessage());

        AlertDialog start = checklist("SAI", false);
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(start.findViewById(R.id.startDate)));
        assertEquals("08:00", text(start.findViewById(R.id.startTime)));
        ((EditText) start.findViewById(R.id.startKm)).setText("50000");
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Registrar retorno".equals(text(list.getChildAt(0).findViewById(R.id.action))));
        assertEquals("EXE", rental().get("situacao").getAsString());
        assertEquals(50000, rental().get("kmInicial").getAsInt());
        assertEquals(LocalDate.now().toString(), rental().get("dataSaida").getAsString());

        AlertDialog back = checklist("RET", false);
        EditText km = back.findViewById(R.id.closeKm);
        assertEquals("50000", text(km));
        km.setText("49990");
        back.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Informe data, hora e KM de retorno válidos. O KM não pode ser menor que o KM inicial.", dialogMessage());
        km.setText("50250");
        back.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !back.isShowing());
        assertEquals(50250, rental().get("kmFinal").getAsInt());
        assertEquals(LocalDate.now().toString(), rental().get("dataRetorno").getAsString());
    }

    /** Taps the rental's button and answers the checklist screen as it returns; gives the dialog then shown. */
    private AlertDialog checklist(String moment, boolean blocked) {
        list.getChildAt(0).findViewById(R.id.action).performClick();
        Intent started = shadowOf(rentals).getNextStartedActivityForResult().intent;
        assertEquals(TripChecklistItemsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1201, started.getIntExtra("movementId", 0));
        assertEquals("LOC", started.getStringExtra("movementType"));
        assertEquals(moment, started.getStringExtra("moment"));
        shadowOf(rentals).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("blocked", blocked));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private JsonObject rental() {
        for (JsonElement rental : server.data().getAsJsonArray("locacoes")) {
            if (rental.getAsJsonObject().get("idLocacao").getAsInt() == 1201) return rental.getAsJsonObject();
        }
        return null;
    }

}
