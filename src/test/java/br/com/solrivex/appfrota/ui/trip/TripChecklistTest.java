/*
 * Drives the trip checklist end to end under Robolectric. The trip list opens the checklist items
 * screen, the items are answered and the summary screen confirms them, and each result is handed
 * back to the screen that started it. Assertions read the JSON the test server keeps. The item
 * helper reads only the first entry of execucoes, so each test relies on its checklist being that
 * first execution. The first test covers a departure checklist with a photo and a signature. The
 * second covers a return checklist whose answer changes after a first send, and the blocking that
 * follows from a high non-conformity.
 */
package br.com.solrivex.appfrota.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs every test on a 360dp by 2000dp screen.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class TripChecklistTest extends FleetTest {
    @Test
    public void departureChecklistWithPhotoAndSignatureIsConfirmedAndLeadsToTheStart() throws Exception {
        loginDriver();
        TripsActivity trips = open(TripsActivity.class, new Intent(app, TripsActivity.class)).get();
        Intent request = tap(trips, R.id.tripNumber, "Viagem 001042", R.id.action);
        TripChecklistItemsActivity items = open(TripChecklistItemsActivity.class, request).get();
        TextView progress = items.findViewById(R.id.progressText);
        // Items load asynchronously, so the progress text is empty until they arrive and asserting
        // earlier would see "".
        waitUntil(() -> progress.length() > 0);
        // Three group headers are not items.
        assertEquals("0 de 4 itens respondidos", text(progress));
        // One NC answer and three OK answers cover all four items, which gives 4 of 4.
        tap(items, R.id.description, "CRLV", R.id.answerNc);
        for (String item : new String[]{"Freios", "Pneus", "Limpeza"}) tap(items, R.id.description, item, R.id.answerOk);
        assertEquals("4 de 4 itens respondidos", text(progress));

        tap(items, R.id.description, "Pneus", R.id.addPhoto);
        // The addPhoto button opens a photo manager dialog, which is the newest dialog at this
        // point.
        Dialog manager = ShadowDialog.getLatestDialog();
        manager.findViewById(R.id.dialogAddPhoto).performClick();
        // A RESULT_OK camera result adds exactly one photo to the dialog's list.
        takePhoto(items, Activity.RESULT_OK);
        assertEquals(1, ((RecyclerView) manager.findViewById(R.id.dialogPhotos)).getAdapter().getItemCount());
        manager.dismiss();
        items.findViewById(R.id.next).performClick();
        // The summary is started asynchronously, so the test waits before taking the started
        // intent.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent toSummary = nextStarted();
        // The server already holds the photo and the NC answer once the summary has started, so
        // answers are sent before the summary opens.
        assertEquals(1, item("Pneus").getAsJsonArray("fotos").size());
        assertEquals("NC", item("CRLV").get("resposta").getAsString());

        // Back from the summary, the saved photo is viewed and deleted.
        open(TripChecklistSummaryActivity.class, toSummary).get().findViewById(R.id.back).performClick();
        // Robolectric does not hand the summary's result back by itself, so the cancel that the
        // back button produces is delivered to the items screen by hand.
        shadowOf(items).receiveResult(toSummary, Activity.RESULT_CANCELED, null);
        tap(items, R.id.description, "Pneus", R.id.addPhoto);
        manager = ShadowDialog.getLatestDialog();
        RecyclerView photos = manager.findViewById(R.id.dialogPhotos);
        // On reopening, the photo row comes from saved data and appears only after it is loaded.
        waitUntil(() -> photos.getChildCount() == 1);
        photos.getChildAt(0).findViewById(R.id.photo).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The viewer dialog titles itself with a name that begins with checklist_.
        assertTrue(text(viewer.findViewById(androidx.appcompat.R.id.alertTitle)).startsWith("checklist_"));
        viewer.dismiss();
        photos.getChildAt(0).findViewById(R.id.deletePhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion reaches the server asynchronously, so the test waits until Pneus has no
        // photos left.
        waitUntil(() -> item("Pneus").getAsJsonArray("fotos").size() == 0);
        manager.dismiss();

        items.findViewById(R.id.next).performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        toSummary = nextStarted();
        TripChecklistSummaryActivity summary = open(TripChecklistSummaryActivity.class, toSummary).get();
        // Three OK answers and one NC answer, with zero photos because the only photo was deleted
        // above.
        assertEquals("3 conforme(s) • 1 não conforme(s)\n0 foto(s) anexada(s)",
                text(summary.findViewById(R.id.summary)));
        // A signature is drawn before confirming, and the server then holds it under "assinatura/"
        // plus the checklist id.
        sign(summary.findViewById(R.id.signature));
        summary.findViewById(R.id.confirm).performClick();
        waitUntil(summary::isFinishing);
        JsonObject execution = server.data().getAsJsonArray("execucoes").get(0).getAsJsonObject();
        assertEquals("CF", execution.get("situacao").getAsString());
        assertTrue(server.data().getAsJsonObject("arquivos").has("assinatura/" + execution.get("idViagemChecklist").getAsInt()));
        // Results travel up in order: from the summary to the items screen, then from the items
        // screen to the trip list.
        returnResult(items, toSummary, summary);
        returnResult(trips, request, items);
        // A medium non-conformity does not block: the start dialog opens.
        assertEquals("Executar viagem 001042", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)));
    }

    /**
     * The return checklist of trip 001041 is first sent with all OK, then changed to NC on Freios
     * and sent again.
     */
    @Test
    public void returnAnswerChangedAfterTheSummaryIsSentAndAHighNonConformityBlocks() {
        loginDriver();
        TripsActivity trips = open(TripsActivity.class, new Intent(app, TripsActivity.class)).get();
        Intent request = tap(trips, R.id.tripNumber, "Viagem 001041", R.id.action);
        TripChecklistItemsActivity items = open(TripChecklistItemsActivity.class, request).get();
        for (String item : new String[]{"CRLV", "Freios", "Pneus", "Limpeza"}) tap(items, R.id.description, item, R.id.answerOk);
        items.findViewById(R.id.next).performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent toSummary = nextStarted();
        open(TripChecklistSummaryActivity.class, toSummary).get().findViewById(R.id.back).performClick();
        // Same manual delivery of the back result as in the first test.
        shadowOf(items).receiveResult(toSummary, Activity.RESULT_CANCELED, null);

        tap(items, R.id.description, "Freios", R.id.answerNc);
        items.findViewById(R.id.next).performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        toSummary = nextStarted();
        // The second send replaced the earlier OK answer with NC.
        assertEquals("NC", item("Freios").get("resposta").getAsString());
        TripChecklistSummaryActivity summary = open(TripChecklistSummaryActivity.class, toSummary).get();
        assertTrue(text(summary.findViewById(R.id.warning)).startsWith("Há 1 não conformidade(s) de severidade alta"));
        // This confirm goes ahead without a drawn signature.
        summary.findViewById(R.id.confirm).performClick();
        waitUntil(summary::isFinishing);
        returnResult(items, toSummary, summary);
        returnResult(trips, request, items);
        // Once the items result reaches the trip list, it shows a message that the vehicle cannot
        // move.
        assertTrue(dialogMessage().contains("não pode ser movimentada"));

        // Opened again, the confirmed return checklist blocks while its high non-conformity stays.
        assertTrue(reopened(trips).getBooleanExtra(TripChecklistItemsActivity.EXTRA_BLOCKED, false));
        // Editing the server data directly clears the high non-conformity on Freios and adds an NC
        // on CRLV instead.
        item("Freios").addProperty("resposta", "OK");
        item("CRLV").addProperty("resposta", "NC");
        // With a default of true, passing means the extra was explicitly false: an NC on CRLV
        // alone does not block.
        assertFalse(reopened(trips).getBooleanExtra(TripChecklistItemsActivity.EXTRA_BLOCKED, true));
    }

    /**
     * Taps trip 001041 again, confirms the dialog the checklist screen shows for an already
     * confirmed checklist, and returns the result intent the screen finishes with.
     */
    private Intent reopened(TripsActivity trips) {
        // The latest dialog is remembered so the wait below can tell when a new one appears,
        // because getLatestDialog keeps returning the old one until then.
        Dialog before = ShadowDialog.getLatestDialog();
        TripChecklistItemsActivity items = open(TripChecklistItemsActivity.class,
                tap(trips, R.id.tripNumber, "Viagem 001041", R.id.action)).get();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(items::isFinishing);
        return shadowOf(items).getResultIntent();
    }

    /**
     * Finds an item of the first execution whose description starts with the given text, so a
     * short label also matches a longer description.
     */
    private JsonObject item(String description) {
        for (com.google.gson.JsonElement e : server.data().getAsJsonArray("execucoes").get(0).getAsJsonObject().getAsJsonArray("itens")) {
            if (e.getAsJsonObject().get("descricao").getAsString().startsWith(description)) return e.getAsJsonObject();
        }
        // A missing item fails the test with the label it looked for.
        throw new AssertionError(description);
    }

    /**
     * Sends one stroke to the signature pad: down at (20,20), a move to (80,60) after 10 ms, and
     * up at (140,40) after 20 ms.
     */
    private static void sign(View pad) {
        // All three events share the same down time t, so the view sees them as a single gesture.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 140, 40, 0));
    }
}
