package br.com.solrivex.appfrota.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;

import com.google.gson.JsonObject;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@Config(qualifiers = "w360dp-h2000dp")
public class TripChecklistTest extends FleetTest {
    @Test
    public void departureChecklistWithPhotoAndSignatureIsConfirmedAndLeadsToTheStart() throws Exception {
        loginDriver();
        TripsActivity trips = open(TripsActivity.class, new Intent(app, TripsActivity.class)).get();
        Intent request = tap(trips, R.id.tripNumber, "Viagem 001042", R.id.action);
        TripChecklistItemsActivity items = open(TripChecklistItemsActivity.class, request).get();
        TextView progress = items.findViewById(R.id.progressText);
        waitUntil(() -> progress.length() > 0);
        // Three group headers are not items.
        assertEquals("0 de 4 itens respondidos", progress.getText().toString());
        tap(items, R.id.description, "CRLV", R.id.answerNc);
        for (String item : new String[]{"Freios", "Pneus", "Limpeza"}) tap(items, R.id.description, item, R.id.answerOk);
        assertEquals("4 de 4 itens respondidos", progress.getText().toString());

        tap(items, R.id.description, "Pneus", R.id.addPhoto);
        Dialog manager = ShadowDialog.getLatestDialog();
        manager.findViewById(R.id.dialogAddPhoto).performClick();
        takePhoto(items);
        assertEquals(1, ((RecyclerView) manager.findViewById(R.id.dialogPhotos)).getAdapter().getItemCount());
        manager.dismiss();
        items.findViewById(R.id.next).performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent toSummary = nextStarted();
        assertEquals(1, item("Pneus").getAsJsonArray("fotos").size());
        assertEquals("NC", item("CRLV").get("resposta").getAsString());

        // Back from the summary, the saved photo is viewed and deleted.
        open(TripChecklistSummaryActivity.class, toSummary).get().findViewById(R.id.back).performClick();
        shadowOf(items).receiveResult(toSummary, Activity.RESULT_CANCELED, null);
        tap(items, R.id.description, "Pneus", R.id.addPhoto);
        manager = ShadowDialog.getLatestDialog();
        RecyclerView photos = manager.findViewById(R.id.dialogPhotos);
        waitUntil(() -> photos.getChildCount() == 1);
        photos.getChildAt(0).findViewById(R.id.photo).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) viewer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().startsWith("checklist_"));
        viewer.dismiss();
        photos.getChildAt(0).findViewById(R.id.deletePhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> item("Pneus").getAsJsonArray("fotos").size() == 0);
        manager.dismiss();

        items.findViewById(R.id.next).performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        toSummary = nextStarted();
        TripChecklistSummaryActivity summary = open(TripChecklistSummaryActivity.class, toSummary).get();
        assertEquals("3 conforme(s) • 1 não conforme(s)\n0 foto(s) anexada(s)",
                ((TextView) summary.findViewById(R.id.summary)).getText().toString());
        sign(summary.findViewById(R.id.signature));
        summary.findViewById(R.id.confirm).performClick();
        waitUntil(summary::isFinishing);
        JsonObject execution = server.data().getAsJsonArray("execucoes").get(0).getAsJsonObject();
        assertEquals("CF", execution.get("situacao").getAsString());
        assertTrue(server.data().getAsJsonObject("arquivos").has("assinatura/" + execution.get("idViagemChecklist").getAsInt()));
        returnResult(items, toSummary, summary);
        returnResult(trips, request, items);
        // A medium non-conformity does not block: the start dialog opens.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle);
        assertEquals("Executar viagem 001042", title.getText().toString());
    }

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
        shadowOf(items).receiveResult(toSummary, Activity.RESULT_CANCELED, null);

        tap(items, R.id.description, "Freios", R.id.answerNc);
        items.findViewById(R.id.next).performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        toSummary = nextStarted();
        assertEquals("NC", item("Freios").get("resposta").getAsString());
        TripChecklistSummaryActivity summary = open(TripChecklistSummaryActivity.class, toSummary).get();
        assertTrue(((TextView) summary.findViewById(R.id.warning)).getText().toString().startsWith("Há 1 não conformidade(s) de severidade alta"));
        summary.findViewById(R.id.confirm).performClick();
        waitUntil(summary::isFinishing);
        returnResult(items, toSummary, summary);
        returnResult(trips, request, items);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("não pode ser movimentada"));

        // Opened again, the confirmed return checklist blocks while its high non-conformity stays.
        assertTrue(reopened(trips).getBooleanExtra(TripChecklistItemsActivity.EXTRA_BLOCKED, false));
        item("Freios").addProperty("resposta", "OK");
        item("CRLV").addProperty("resposta", "NC");
        assertFalse(reopened(trips).getBooleanExtra(TripChecklistItemsActivity.EXTRA_BLOCKED, true));
    }

    private Intent reopened(TripsActivity trips) {
        Dialog before = ShadowDialog.getLatestDialog();
        TripChecklistItemsActivity items = open(TripChecklistItemsActivity.class,
                tap(trips, R.id.tripNumber, "Viagem 001041", R.id.action)).get();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(items::isFinishing);
        return shadowOf(items).getResultIntent();
    }

    private JsonObject item(String description) {
        for (com.google.gson.JsonElement e : server.data().getAsJsonArray("execucoes").get(0).getAsJsonObject().getAsJsonArray("itens")) {
            if (e.getAsJsonObject().get("descricao").getAsString().startsWith(description)) return e.getAsJsonObject();
        }
        throw new AssertionError(description);
    }

    /** Taps the view {@code target} in the list row whose {@code label} starts with text; returns what it started. */
    public static Intent tap(Activity activity, int label, String text, int target) {
        View[] row = new View[1];
        waitUntil(() -> (row[0] = row(activity.getWindow().getDecorView(), label, text)) != null);
        // View.NO_ID taps the row itself.
        (target == View.NO_ID ? row[0] : row[0].findViewById(target)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private static View row(View view, int label, String text) {
        if (view.getParent() instanceof RecyclerView) {
            TextView found = view.findViewById(label);
            return found != null && found.getText().toString().startsWith(text) ? view : null;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), label, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Plays the camera app: the last dialog offered "take a photo"; a JPEG is written to EXTRA_OUTPUT. */
    static void takePhoto(Activity activity) throws Exception {
        Application app = activity.getApplication();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider(app.getPackageName() + ".fileprovider", PackageManager.GET_META_DATA));
        Dialog choice = ShadowDialog.getLatestDialog();
        if (choice instanceof AlertDialog) ((AlertDialog) choice).getListView().performItemClick(null, 0, 0);
        else shadowOf((android.app.AlertDialog) choice).clickOnItem(0);
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static void returnResult(Activity caller, Intent request, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 140, 40, 0));
    }
}
