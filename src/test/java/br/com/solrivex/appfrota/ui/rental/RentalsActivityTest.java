/*
 * Drives one rental through exit and return. The rental's action button starts a checklist, and
 * the checklist screens are opened and answered by hand. Their results are then handed back up the
 * chain. The form dialog that follows takes date, time and KM and updates the fake server's rental
 * record. The test assigns the `rentals` and `list` fields, and `checklist` reads them, so it may
 * only run after they are set.
 */
package br.com.solrivex.appfrota.ui.rental;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.ui.home.HomeActivity;
import br.com.solrivex.appfrota.ui.trip.TripChecklistItemsActivity;
import br.com.solrivex.appfrota.ui.trip.TripChecklistSummaryActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@Config(qualifiers = "w360dp-h2000dp")
public class RentalsActivityTest extends FleetTest {
    /**
     * These two fields are assigned by the test method and used by `checklist` to click the row
     * and return results.
     */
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

        // Moment SAI is the exit, and its form comes prefilled with today's date and 08:00.
        AlertDialog start = checklist("SAI");
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(start.findViewById(R.id.startDate)));
        assertEquals("08:00", text(start.findViewById(R.id.startTime)));
        ((EditText) start.findViewById(R.id.startKm)).setText("50000");
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the exit is saved, the row's action turns into the return action.
        waitUntil(() -> "Registrar retorno".equals(text(list.getChildAt(0).findViewById(R.id.action))));
        // The return assertions below read this same object again without a new lookup.
        JsonObject rental = record("locacoes", "idLocacao", 1201);
        assertEquals("EXE", rental.get("situacao").getAsString());
        assertEquals(50000, rental.get("kmInicial").getAsInt());
        assertEquals(LocalDate.now().toString(), rental.get("dataSaida").getAsString());

        AlertDialog back = checklist("RET");
        EditText km = back.findViewById(R.id.closeKm);
        // The return KM is prefilled with the initial KM of 50000.
        assertEquals("50000", text(km));
        // 49990 is below the initial 50000, so saving is refused with a message and the dialog
        // stays open.
        km.setText("49990");
        back.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Informe data, hora e KM de retorno válidos. O KM não pode ser menor que o KM inicial.", dialogMessage());
        // 50250 is at least 50000, so it is accepted and the dialog closes.
        km.setText("50250");
        back.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !back.isShowing());
        assertEquals(50250, rental.get("kmFinal").getAsInt());
        assertEquals(LocalDate.now().toString(), rental.get("dataRetorno").getAsString());
    }

    /** Runs the rental checklist through its screens and hands their results back; gives the dialog then shown. */
    private AlertDialog checklist(String moment) {
        // Clicking the row's action starts the checklist, and `nextStarted` takes that request so
        // its moment can be checked.
        list.getChildAt(0).findViewById(R.id.action).performClick();
        Intent request = nextStarted();
        assertEquals(moment, request.getStringExtra("moment"));
        // Started activities are not launched by Robolectric, so the checklist screen is built
        // here from the captured request.
        TripChecklistItemsActivity items = open(TripChecklistItemsActivity.class, request).get();
        // Each of the three items, found by its description, is answered OK.
        for (String item : new String[]{"Lataria", "Extintor", "Nível"}) tap(items, R.id.description, item, R.id.answerOk);
        items.findViewById(R.id.next).performClick();
        // The summary screen is started asynchronously after "next", so the test waits for it.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent toSummary = nextStarted();
        TripChecklistSummaryActivity summary = open(TripChecklistSummaryActivity.class, toSummary).get();
        summary.findViewById(R.id.confirm).performClick();
        waitUntil(summary::isFinishing);
        // Results go back innermost first: summary to items, then items to the rentals list, which
        // then shows the form.
        returnResult(items, toSummary, summary);
        returnResult(rentals, request, items);
        // The newest execution on the server is checked as a rental (LOC) for this moment with
        // situation CF.
        JsonArray executions = server.data().getAsJsonArray("execucoes");
        JsonObject execution = executions.get(executions.size() - 1).getAsJsonObject();
        assertEquals("LOC", execution.get("tipo").getAsString());
        assertEquals(moment, execution.get("momento").getAsString());
        assertEquals("CF", execution.get("situacao").getAsString());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
