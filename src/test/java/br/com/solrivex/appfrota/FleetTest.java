package br.com.solrivex.appfrota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import br.com.solrivex.appfrota.ui.home.HomeActivity;
import br.com.solrivex.appfrota.ui.login.LoginActivity;
import br.com.solrivex.appfrota.ui.supplier.SupplierPickerActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreStandIn;
import stubs.FleetServer;

/**
 * Starts each test as the phone would: the fleet server replacement on 127.0.0.1 with the app
 * pointed at it, the keystore stand-in, and androidx.startup's provider.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FleetTest {
    protected FleetServer server;
    protected Application app;

    @Before
    public void startFleet() {
        server = FleetServer.start(0);
        System.setProperty("appfrota.api.url", server.baseUrl());
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class,
                app.getPackageName() + ".androidx-startup");
    }

    /** Each test gets new app folders, but FileProvider keeps the first test's in a static cache. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopFleet() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The message of the dialog shown last; empty when it shows none. */
    protected static String dialogMessage() {
        View message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : text(message);
    }

    /** Types the login into the login screen and taps "Entrar"; gives the login screen. */
    protected static LoginActivity typeLogin(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.enter).performClick();
        return activity;
    }

    /** Logs the driver in through the login screen and waits for Home to be opened. */
    protected void loginDriver() {
        LoginActivity activity = typeLogin("motorista", "1234");
        waitUntil(activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts a screen with the intent given and runs it to resumed. */
    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the screen that the last started intent names, as Android would. */
    protected <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent).get();
    }

    /** The record of the fleet server's list whose idKey holds id. */
    protected JsonObject record(String list, String idKey, int id) {
        for (JsonElement e : server.data().getAsJsonArray(list))
            if (e.getAsJsonObject().get(idKey).getAsInt() == id) return e.getAsJsonObject();
        throw new AssertionError("no " + idKey + " " + id);
    }

    /** Scrolls the list to the position and gives its row. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the view {@code target} in the list row whose {@code label} starts with text; returns what it started. */
    protected static Intent tap(Activity activity, int label, String text, int target) {
        View[] row = new View[1];
        waitUntil(() -> (row[0] = row(activity.getWindow().getDecorView(), label, text)) != null);
        // View.NO_ID taps the row itself.
        (target == View.NO_ID ? row[0] : row[0].findViewById(target)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Hands the finished screen's result back to the screen that started it. */
    protected static void returnResult(Activity caller, Intent request, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the list dialog shown last and returns the intent it started for a result. */
    protected static Intent choose(Activity activity, int which) {
        Dialog choice = ShadowDialog.getLatestDialog();
        if (choice instanceof AlertDialog) ((AlertDialog) choice).getListView().performItemClick(null, which, which);
        else shadowOf((android.app.AlertDialog) choice).clickOnItem(which);
        // Taken off both lists of started activities, so that the next screen is the next one read.
        shadowOf(activity.getApplication()).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Plays the camera app picked in the photo source dialog: a capture taken (RESULT_OK) writes a 40 x 30 JPEG to EXTRA_OUTPUT. */
    protected void takePhoto(Activity activity, int result) throws Exception {
        shadowOf(activity).receiveResult(capture(activity, result), result, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app's part of takePhoto before it returns; gives the capture intent. */
    protected Intent capture(Activity activity, int result) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider(app.getPackageName() + ".fileprovider", PackageManager.GET_META_DATA));
        Intent capture = choose(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        if (result == Activity.RESULT_OK) {
            try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return capture;
    }

    /** Taps the supplier card of the screen, types the query in the picker and hands back the given row of the results. */
    protected SupplierPickerActivity pickSupplier(Activity screen, String query, int row) {
        screen.findViewById(R.id.supplierSelectionCard).performClick();
        Intent pick = nextStarted();
        SupplierPickerActivity picker = open(SupplierPickerActivity.class, pick).get();
        ((EditText) picker.findViewById(R.id.supplierSearchQuery)).setText(query);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView rows = picker.findViewById(R.id.supplierSearchResults);
        waitUntil(() -> rows.getChildCount() > row);
        rows.getChildAt(row).performClick();
        returnResult(screen, pick, picker);
        return picker;
    }
}
