/*
 * Tests the service-order screens against the fake server: the list, creating and editing an
 * order, the photo grid, the services view and the image share. `openList` logs in and opens the
 * list from home, and it sets the `list` and `orders` fields that each test starts from. `jpeg`
 * writes a 40×30 gallery picture. `thumbnail` tells a loaded photo from the placeholder, and `day`
 * formats dates relative to today the way the seeded data shows them. Assertions check both the
 * views and the JSON records the server kept.
 */
package br.com.solrivex.appfrota.ui.serviceorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.ui.home.HomeActivity;
import br.com.solrivex.appfrota.ui.supplier.SupplierPickerActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServiceOrderTest extends FleetTest {
    /**
     * Same day/month/year layout the screens print dates in.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private ServiceOrderListActivity list;
    private RecyclerView orders;

    @Test
    public void listShowsOpenAndRunningOrdersAndOnlyOpenOnesEdit() {
        openList();
        // The seeded data has two orders: the first is open and the second is running.
        assertEquals(2, orders.getAdapter().getItemCount());
        View first = row(orders, 0);
        assertEquals("O.S. 002301", text(first.findViewById(R.id.orderNumber)));
        assertEquals("Aberta", text(first.findViewById(R.id.status)));
        assertEquals("Corretiva  •  Externa", text(first.findViewById(R.id.type)));
        // The open order is dated two days ago and has one service.
        assertEquals(day(-2) + "  •  Km 49020  •  1 serviço(s)", text(first.findViewById(R.id.details)));
        View running = row(orders, 1);
        assertEquals("Em execução", text(running.findViewById(R.id.status)));
        // A running order cannot be edited: a message is shown and no screen is started.
        running.findViewById(R.id.edit).performClick();
        assertEquals("Somente uma O.S. em aberto pode ser alterada.", dialogMessage());
        assertNull(nextStarted());
    }

    @Test
    public void newOrderDropsServicesOfOpenOrdersConfirmsWarrantyAndSavesSupplierAndPhoto() throws Exception {
        openList();
        list.findViewById(R.id.add).performClick();
        ServiceOrderActivity os = follow(ServiceOrderActivity.class);
        LinearLayout selected = os.findViewById(R.id.selectedServices);
        // Waits for the new-order screen's initial load, which shows as one child in the
        // selected-services area.
        waitUntil(() -> selected.getChildCount() == 1);
        os.findViewById(R.id.selectServices).performClick();
        // Idling lets the service chooser dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView services = choose.findViewById(R.id.serviceList);
        // Checks list positions 1 and 2; the view argument can be null for this call.
        for (int i = 1; i <= 2; i++) services.performItemClick(null, i, i);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The warranty question comes after the notice of dropped services, so two dialogs end up
        // shown.
        waitUntil(() -> dialogMessage().contains("garantia até"));
        AlertDialog warranty = (AlertDialog) ShadowDialog.getLatestDialog();
        // One bullet a line.
        assertEquals("• Revisão do sistema de freios — garantia até " + day(40) + " (40 dia(s))\n\nDeseja lançar mesmo assim?",
                dialogMessage());
        // The dropped-services notice sits just below the warranty dialog. Alinhamento was dropped
        // because it already belongs to open O.S. 002301 from two days ago.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("Estes serviços já estão em O.S. aberta/em execução e não foram adicionados:\n\n"
                + "• Alinhamento e balanceamento — O.S. 002301 de " + day(-2), text(shown.get(shown.size() - 2).findViewById(android.R.id.message)));
        // Confirming marks the kept service with the warranty re-execution line, and it is later
        // saved as `confirmarReexecucaoGarantia` = true.
        warranty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> text(selected.getChildAt(0).findViewById(R.id.serviceHistory)).endsWith("\nREEXECUÇÃO EM GARANTIA CONFIRMADA"));

        // External execution leads to the supplier pick; the saved order carries `tipoIE` E and
        // supplier 402.
        os.findViewById(R.id.executionExternal).performClick();
        // Searching "diesel" yields a single result, and result 0 is taken.
        SupplierPickerActivity picker = pickSupplier(os, "diesel", 0);
        assertEquals(1, ((RecyclerView) picker.findViewById(R.id.supplierSearchResults)).getChildCount());

        os.findViewById(R.id.camera).performClick();
        // An accepted camera capture attaches the photo saved as foto_os.jpg.
        takePhoto(os, Activity.RESULT_OK);
        ((EditText) os.findViewById(R.id.km)).setText("49500");
        // Quick share targets the WhatsApp package with a text that counts the one remaining
        // service.
        os.findViewById(R.id.share).performClick();
        Intent quick = nextStarted();
        assertEquals("com.whatsapp", quick.getPackage());
        assertTrue(quick.getStringExtra(Intent.EXTRA_TEXT).contains("\nServiços: 1\n"));
        os.findViewById(R.id.save).performClick();
        waitUntil(os::isFinishing);

        // The new order is the last one in the server's list.
        JsonArray all = server.data().getAsJsonArray("ordensServico");
        JsonObject saved = all.get(all.size() - 1).getAsJsonObject();
        assertEquals("E", saved.get("tipoIE").getAsString());
        assertEquals(402, saved.get("idForn").getAsInt());
        assertEquals(49500, saved.get("kmChamado").getAsInt());
        JsonArray items = saved.getAsJsonArray("itens");
        // Only one item is saved because the second chosen service was dropped as already open.
        assertEquals(1, items.size());
        assertEquals(903, items.get(0).getAsJsonObject().get("idServico").getAsInt());
        assertTrue(items.get(0).getAsJsonObject().get("confirmarReexecucaoGarantia").getAsBoolean());
        assertEquals("foto_os.jpg", saved.getAsJsonArray("fotos").get(0).getAsJsonObject().get("nomeArquivo").getAsString());
    }

    @Test
    public void editClearsTheSupplierAndKeepsTheGalleryPhotoWhenACameraCaptureIsCancelled() throws Exception {
        openList();
        // Editing is allowed only on the open order, and it starts `ServiceOrderActivity` for it.
        row(orders, 0).findViewById(R.id.edit).performClick();
        ActivityController<ServiceOrderActivity> editing = open(ServiceOrderActivity.class, nextStarted());
        // A capture survives the screen being recreated while the camera app is in front.
        editing.get().findViewById(R.id.camera).performClick();
        Intent capture = capture(editing.get(), Activity.RESULT_OK);
        ServiceOrderActivity os = editing.recreate().get();
        // Camera results carry no data, so null is passed as the camera would.
        shadowOf(os).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("Foto da câmera anexada à O.S.", ShadowToast.getTextOfLatestToast());
        assertEquals("Editar O.S. 002301", text(os.findViewById(R.id.title)));
        LinearLayout selected = os.findViewById(R.id.selectedServices);
        // The order being edited does not block its own service.
        waitUntil(() -> "49020".equals(text(os.findViewById(R.id.km))) && selected.getChildCount() == 1
                && "Sem execução anterior para este veículo".equals(text(selected.getChildAt(0).findViewById(R.id.serviceHistory))));

        os.findViewById(R.id.camera).performClick();
        // Option 1 of the photo source chooser is the gallery, which uses `ACTION_OPEN_DOCUMENT`.
        Intent gallery = choose(os, 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        // The gallery hands back a file Uri of the 40×30 picture.
        shadowOf(os).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
        os.findViewById(R.id.camera).performClick();
        // A cancelled capture must leave the gallery photo attached.
        takePhoto(os, Activity.RESULT_CANCELED);
        // Clearing the supplier makes the saved order omit `idForn` altogether.
        os.findViewById(R.id.supplierSelectionClear).performClick();
        ((EditText) os.findViewById(R.id.notes)).setText("Ruído e vibração");
        os.findViewById(R.id.save).performClick();
        waitUntil(os::isFinishing);

        JsonObject order = record("ordensServico", "idOs", 1001);
        assertEquals("Ruído e vibração", order.get("observacao").getAsString());
        assertFalse(order.has("idForn"));
        JsonArray photos = order.getAsJsonArray("fotos");
        // Two photos are saved: the order's seeded one plus one new attachment named foto_os.jpg.
        assertEquals(2, photos.size());
        assertEquals("foto_os.jpg", photos.get(1).getAsJsonObject().get("nomeArquivo").getAsString());
        byte[] stored = Base64.getDecoder().decode(server.data().getAsJsonObject("arquivos").get("os/1001/foto_os.jpg").getAsString());
        // The stored file decodes 40 pixels wide, the gallery picture's width, so the gallery pick
        // replaced the earlier camera photo and the cancelled capture kept it.
        assertEquals(40, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
    }

    @Test
    public void photosShowThumbnailsAddFromTheGalleryEnlargeAndDelete() throws Exception {
        openList();
        row(orders, 0).findViewById(R.id.photos).performClick();
        ActivityController<ServiceOrderPhotosActivity> photos = open(ServiceOrderPhotosActivity.class, nextStarted());
        ServiceOrderPhotosActivity screen = photos.get();
        RecyclerView grid = screen.findViewById(R.id.photos);
        // Waits for the order's seeded painel.jpg to show as a real thumbnail, not the
        // placeholder.
        waitUntil(() -> grid.getChildCount() == 1 && thumbnail(grid, 0));
        assertEquals("painel.jpg", text(grid.getChildAt(0).findViewById(R.id.photoName)));

        screen.findViewById(R.id.addPhoto).performClick();
        // A gallery pick is uploaded at once, so the server record reaches two photos.
        shadowOf(screen).receiveResult(choose(screen, 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
        waitUntil(() -> grid.getChildCount() == 2 && thumbnail(grid, 0) && thumbnail(grid, 1));
        assertEquals(2, record("ordensServico", "idOs", 1001).getAsJsonArray("fotos").size());

        // Tapping the first thumbnail opens the enlarged picture; its width of 16 differs from the
        // gallery picture's 40, so this is the seeded photo.
        grid.getChildAt(0).performClick();
        AlertDialog enlarged = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) ((ViewGroup) enlarged.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The negative button asks to delete; the confirmation's positive button carries it out.
        enlarged.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling shows the delete confirmation before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> record("ordensServico", "idOs", 1001).getAsJsonArray("fotos").size() == 1 && grid.getChildCount() == 1);
        assertFalse(record("ordensServico", "idOs", 1001).toString().contains("painel.jpg"));

        // A capture survives the screen being recreated while the camera app is in front.
        screen.findViewById(R.id.addPhoto).performClick();
        Intent capture = capture(screen, Activity.RESULT_OK);
        shadowOf(photos.recreate().get()).receiveResult(capture, Activity.RESULT_OK, null);
        waitUntil(() -> record("ordensServico", "idOs", 1001).getAsJsonArray("fotos").size() == 2);
        // A camera capture is stored under a name containing "os_", unlike the gallery file's
        // name.
        assertTrue(record("ordensServico", "idOs", 1001).toString().contains("os_"));
    }

    @Test
    public void servicesViewListsTheOrderServicesWithTheirStatus() {
        openList();
        // Row 1 is the running order 002302, and it has two services.
        row(orders, 1).findViewById(R.id.services).performClick();
        ServiceOrderServicesActivity screen = follow(ServiceOrderServicesActivity.class);
        RecyclerView rows = screen.findViewById(R.id.services);
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Serviços da O.S. 002302", text(screen.findViewById(R.id.title)));
        assertEquals("2 serviços", text(screen.findViewById(R.id.count)));
        View oil = rows.getChildAt(0), lamps = rows.getChildAt(1);
        assertEquals("Troca de óleo e filtros", text(oil.findViewById(R.id.serviceName)));
        assertEquals("HH: 1.5", text(oil.findViewById(R.id.serviceHours)));
        assertEquals("Em execução", text(oil.findViewById(R.id.serviceStatus)));
        assertEquals("Troca de lâmpadas", text(lamps.findViewById(R.id.serviceName)));
        assertEquals("Concluído", text(lamps.findViewById(R.id.serviceStatus)));
    }

    @Test
    public void shareRendersTheOrderToAnImageInCacheAndSharesIt() {
        openList();
        row(orders, 0).findViewById(R.id.share).performClick();
        ServiceOrderShareActivity screen = follow(ServiceOrderShareActivity.class);
        View share = screen.findViewById(R.id.share);
        // The share button only becomes visible once the order has loaded.
        waitUntil(() -> share.getVisibility() == View.VISIBLE);
        assertEquals("49020 km", text(screen.findViewById(R.id.km)));
        assertEquals("Ruído na suspensão dianteira", text(screen.findViewById(R.id.notes)));

        share.performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The started intent is a chooser that wraps the actual send intent in `EXTRA_INTENT`.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The image is offered through the app's file provider from the cache folder
        // os_compartilhadas, named after the order number.
        assertEquals("content://br.com.solrivex.appfrota.fileprovider/cache/os_compartilhadas/OS_002301.jpg",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The read grant lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Bitmap image = BitmapFactory.decodeFile(new File(app.getCacheDir(), "os_compartilhadas/OS_002301.jpg").getPath());
        View content = ((ViewGroup) screen.findViewById(R.id.shareRoot)).getChildAt(0);
        // The image is as wide as the shared content view.
        assertEquals(content.getWidth(), image.getWidth());
        // The buttons are left out of the image.
        assertEquals(screen.findViewById(R.id.services).getBottom() + content.getPaddingBottom(), image.getHeight());
        // The share button is visible again after the image was rendered.
        assertEquals(View.VISIBLE, share.getVisibility());
    }

    /**
     * Logs in, opens the list from home and waits for the first row; it sets the `list` and
     * `orders` fields that each test uses.
     */
    private void openList() {
        loginDriver();
        open(HomeActivity.class, new Intent(app, HomeActivity.class)).get().findViewById(R.id.serviceOrders).performClick();
        list = follow(ServiceOrderListActivity.class);
        orders = list.findViewById(R.id.orders);
        waitUntil(() -> orders.getChildCount() > 0);
    }

    /** A 40 x 30 picture as the gallery offers it. */
    private File jpeg() throws Exception {
        // The file is written to the app cache, and its path is returned for `Uri.fromFile`.
        File file = new File(app.getCacheDir(), "galeria.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // The 40-pixel width is what the stored-photo check later compares against.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * True once the row's `ImageView` holds a bitmap that was not created from the `ic_photo`
     * placeholder resource.
     */
    private static boolean thumbnail(RecyclerView grid, int position) {
        Drawable shown = ((ImageView) grid.getChildAt(position).findViewById(R.id.photo)).getDrawable();
        return shown instanceof BitmapDrawable && shadowOf(shown).getCreatedFromResId() != R.drawable.ic_photo;
    }

    /**
     * Offset in days from today, so day(-2) is two days ago, formatted like the screens.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).format(DMY);
    }
}
