/*
 * Shows the stops of one trip's route for the signed-in driver and lets the driver navigate to a
 * stop, view its details, call it, and confirm it. Confirming opens a form dialog that collects a
 * result, a justification and up to five photos from the camera or gallery. Pressing confirm first
 * takes a one-shot location fix, and only then sends the request, after which the list reloads.
 * The dialog reference, pending photos, location callback and finished flag are shared state:
 * showConfirmation resets them, captureGps arms them, finishLocation consumes the callback at most
 * once per capture, and dismissing the dialog clears them.
 */
package br.com.solrivex.appfrota.ui.trip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.DestinoNavegacao;
import br.com.solrivex.appfrota.model.EntregaRota;
import br.com.solrivex.appfrota.ui.common.BaseActivity;
import br.com.solrivex.appfrota.ui.common.ImageAttachmentUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The list adapter receives this activity as its Actions, so taps on a row land in navigate,
 * confirm and details.
 */
public class RouteDeliveriesActivity extends BaseActivity implements RouteDeliveryAdapter.Actions {
    public static final String EXTRA_TRIP_ID = "trip_id";
    public static final String EXTRA_TRIP_CODE = "trip_code";

    /**
     * A photo already prepared for upload, held in memory until the confirmation is sent; name is
     * a fixed fallback name, not the source file's name.
     */
    private static final class PendingPhoto {
        final String name;
        final byte[] data;

        PendingPhoto(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Result of one location capture: the status string sent to the server, plus the fix, which is
     * null when none was obtained.
     */
    private static final class GpsData {
        final String status;
        final Location location;

        GpsData(String status, Location location) {
            this.status = status;
            this.location = location;
        }
    }

    private int tripId;
    private int tripCode;
    private RouteDeliveryAdapter adapter;
    private TextView summary;
    private View loading;
    private View emptyState;
    private AlertDialog confirmationDialog;
    /**
     * A fresh UUID for each opened confirmation dialog; a retry after a failed submit from the
     * same dialog reuses it.
     */
    private String operationId;
    /**
     * Holds at most five photos, a limit checked both before picking a source and again when a
     * result arrives.
     */
    private final List<PendingPhoto> pendingPhotos = new ArrayList<>();
    /**
     * Set by openCamera and read when the camera returns; the camera app writes the image to this
     * URI, so the result intent itself carries nothing needed.
     */
    private Uri cameraUri;
    private File cameraFile;
    /**
     * Receives the result of the current capture; it is null when no capture is running or after
     * the dialog is dismissed.
     */
    private Consumer<GpsData> locationCallback;
    /**
     * Becomes true once the current capture has delivered or given up, so a late fix or the timer
     * cannot deliver a second time.
     */
    private boolean locationFinished;
    /**
     * Runs the 12-second capture timeout on the main thread, the same thread as the location
     * callbacks, so the finished flag needs no locking.
     */
    private final Handler locationTimeout = new Handler(Looper.getMainLooper());
    /**
     * The single-update listener of a capture below API 30, removed when the capture times out.
     */
    private LocationListener singleUpdate;

    private final ActivityResultLauncher<Intent> camera = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && cameraUri != null) {
                    // The file's temp name is used when it exists; otherwise the fixed name
                    // entrega.jpg is used.
                    addPhoto(cameraUri, cameraFile == null ? "entrega.jpg" : cameraFile.getName());
                }
            }
    );

    private final ActivityResultLauncher<Intent> gallery = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null
                        && result.getData().getData() != null) {
                    // A gallery pick returns its content URI in the result intent's data, unlike
                    // the camera flow.
                    addPhoto(result.getData().getData(), "entrega_galeria.jpg");
                }
            }
    );

    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            grants -> {
                // Either a fine or a coarse grant is enough; captureCurrentLocation then picks the
                // provider that matches the grant.
                if (Boolean.TRUE.equals(grants.get(Manifest.permission.ACCESS_FINE_LOCATION))
                        || Boolean.TRUE.equals(grants.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    captureCurrentLocation();
                } else {
                    // A denial still completes the capture, so the confirmation is submitted
                    // without coordinates rather than blocked.
                    finishLocation(new GpsData("PERMISSAO_NEGADA", null));
                }
            }
    );

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The checks run in order: session, then vehicle, then a linked driver id. Any failure
        // finishes before the layout is set, so view fields stay null.
        if (!requireSession()) return;
        if (!requireVehicle()) { finish(); return; }
        if (session.idMotorista == null || session.idMotorista <= 0) {
            alert("Entregas", "O usuário conectado não possui motorista vinculado.");
            finish();
            return;
        }

        setContentView(R.layout.activity_route_deliveries);
        tripId = getIntent().getIntExtra(EXTRA_TRIP_ID, 0);
        tripCode = getIntent().getIntExtra(EXTRA_TRIP_CODE, 0);
        // A missing or zero trip id closes the screen. A trip code such as 42 is shown zero-padded
        // as 000042, and code 0 falls back to the generic title.
        if (tripId <= 0) { finish(); return; }

        ((TextView) findViewById(R.id.title)).setText(tripCode > 0
                ? "Entregas • Viagem " + String.format(Locale.getDefault(), "%06d", tripCode)
                : "Entregas da rota");
        summary = findViewById(R.id.summary);
        loading = findViewById(R.id.loading);
        emptyState = findViewById(R.id.emptyState);

        RecyclerView list = findViewById(R.id.deliveries);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RouteDeliveryAdapter(this);
        list.setAdapter(adapter);
        findViewById(R.id.back).setOnClickListener(view -> finish());
        findViewById(R.id.refresh).setOnClickListener(view -> load());
        load();
    }

    /**
     * Fetches the route for the trip, company, vehicle and driver. It is called on start, on
     * refresh and after each successful confirmation.
     */
    private void load() {
        loading.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        api.entregasViagem(tripId, session.idEmpresa, selectedVehicle.idVeiculo, session.idMotorista)
                .enqueue(callback(route -> {
                    loading.setVisibility(View.GONE);
                    List<EntregaRota.Parada> paradas = route == null ? null : route.paradas;
                    adapter.submit(paradas);
                    // The empty state shows for both a null and an empty stop list.
                    emptyState.setVisibility(paradas == null || paradas.isEmpty() ? View.VISIBLE : View.GONE);
                    // A null route leaves the previous summary text in place.
                    if (route != null) {
                        summary.setText("Rota " + route.codRota + " • "
                                + route.concluidas + " de " + route.totalParadas + " concluídas • "
                                + route.pendentes + " pendente(s)");
                    }
                }, message -> {
                    loading.setVisibility(View.GONE);
                    // On failure the list is emptied, so stale stops are not left on screen next
                    // to the error.
                    adapter.submit(null);
                    emptyState.setVisibility(View.VISIBLE);
                    summary.setText("Não foi possível carregar a rota");
                    alert("Entregas", message);
                }));
    }

    @Override public void navigate(EntregaRota.Parada item) {
        // DestinoNavegacao.destino builds the destination from the stop's coordinates and
        // navigation address; a null result means nothing usable was found.
        String destino = DestinoNavegacao.destino(
                item.latitudeDestino, item.longitudeDestino, item.enderecoNavegacao);
        if (destino == null) {
            alert("Navegação", "Esta entrega não possui endereço válido.");
            return;
        }
        try {
            // Opens a driving-directions URL with the destination URL-encoded. Any exception from
            // startActivity, such as having no app to handle it, ends in the alert.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/dir/?api=1&travelmode=driving&dir_action=navigate&destination="
                            + Uri.encode(destino))));
        } catch (Exception e) {
            alert("Navegação", "Nenhum aplicativo de mapas foi encontrado.");
        }
    }

    @Override public void confirm(EntregaRota.Parada item) {
        // Stops earlier in the order that are still pending trigger a warning first; choosing
        // Continuar leads to the same form as the normal path.
        if (adapter.hasEarlierPending(item)) {
            new AlertDialog.Builder(this)
                    .setTitle("Entrega fora da sequência")
                    .setMessage("Existem paradas anteriores ainda pendentes. Você pode continuar, mas a ocorrência será registrada.")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Continuar", (dialog, which) -> showConfirmation(item))
                    .show();
        } else {
            showConfirmation(item);
        }
    }

    /**
     * Builds a multi-line message and omits blank fields. For example, an item with quantity 3.0,
     * unit cx and sku 77 prints as "• 3 cx — description (77)", with Produto used when the
     * description is null.
     */
    @Override public void details(EntregaRota.Parada item) {
        StringBuilder message = new StringBuilder();
        message.append(item.enderecoFormatado == null ? "" : item.enderecoFormatado);
        if (notEmpty(item.pontoReferencia)) {
            message.append("\n\nReferência: ").append(item.pontoReferencia.trim());
        }
        if (notEmpty(item.telefoneDestinatario)) {
            message.append("\nTelefone: ").append(item.telefoneDestinatario.trim());
        }
        if (notEmpty(item.observacaoDemanda)) {
            message.append("\n\nObservação: ").append(item.observacaoDemanda.trim());
        }
        message.append("\n\nItens:");
        if (item.itens == null || item.itens.isEmpty()) {
            message.append("\nNenhum item informado.");
        } else {
            for (EntregaRota.Item produto : item.itens) {
                message.append("\n• ").append(formatQuantity(produto.quantidade));
                if (notEmpty(produto.unidade)) message.append(" ").append(produto.unidade.trim());
                message.append(" — ").append(produto.descricao == null ? "Produto" : produto.descricao.trim());
                if (notEmpty(produto.sku)) message.append(" (").append(produto.sku.trim()).append(")");
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(item.nomeDestinatario)
                .setMessage(message.toString())
                .setPositiveButton("Fechar", null)
                .setNeutralButton("Navegar", (d, which) -> navigate(item));
        // The Ligar button appears only when a non-blank phone number exists.
        if (notEmpty(item.telefoneDestinatario)) {
            dialog.setNegativeButton("Ligar", (d, which) -> dial(item.telefoneDestinatario));
        }
        dialog.show();
    }

    private void dial(String telefone) {
        try {
            // Strips everything except digits and plus, so "(11) 9999-0000" becomes
            // tel:1199990000. ACTION_DIAL only opens the dialer and does not place the call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefone.replaceAll("[^0-9+]", ""))));
        } catch (Exception e) {
            alert("Telefone", "Não foi possível abrir o discador.");
        }
    }

    private void showConfirmation(EntregaRota.Parada item) {
        // Each opening of the form starts with a new operation id and an empty photo list.
        operationId = UUID.randomUUID().toString();
        pendingPhotos.clear();
        View form = getLayoutInflater().inflate(R.layout.dialog_delivery_confirmation, null, false);
        ((TextView) form.findViewById(R.id.deliveryTitle)).setText(item.ordem + ". "
                + (item.nomeDestinatario == null ? "Entrega" : item.nomeDestinatario));
        ((TextView) form.findViewById(R.id.deliveryAddress)).setText(item.enderecoFormatado);

        form.findViewById(R.id.addPhoto).setOnClickListener(v -> choosePhotoSource());
        form.findViewById(R.id.clearPhotos).setOnClickListener(v -> {
            pendingPhotos.clear();
            updatePhotoCount(form);
        });

        // The positive button gets a null listener here and a real one in the show listener, so
        // tapping it does not auto-dismiss the dialog. The dialog stays open through validation
        // errors and while a submit is in flight.
        confirmationDialog = new AlertDialog.Builder(this,
                R.style.ThemeOverlay_AppFrota_LightDialog)
                .setView(form)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Confirmar entrega", null)
                .create();
        // Clearing the reference here makes addPhoto ignore camera or gallery results that arrive
        // after the dialog has closed. It also drops any unsent photos, and a capture still
        // waiting for GPS submits nothing once the user has backed out.
        confirmationDialog.setOnDismissListener(dialog -> {
            confirmationDialog = null;
            pendingPhotos.clear();
            locationCallback = null;
        });
        confirmationDialog.setOnShowListener(dialog -> confirmationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            RadioGroup group = form.findViewById(R.id.result);
            // The partial option maps to PA and notDelivered to NE; anything else, including no
            // selection, maps to ET.
            String situation = group.getCheckedRadioButtonId() == R.id.partial
                    ? "PA"
                    : group.getCheckedRadioButtonId() == R.id.notDelivered ? "NE" : "ET";
            String observation = ((EditText) form.findViewById(R.id.observation)).getText().toString().trim();
            // A justification is required only for PA and NE.
            if (("PA".equals(situation) || "NE".equals(situation)) && observation.isEmpty()) {
                alert("Confirmar entrega", "Informe a justificativa para entrega parcial ou não realizada.");
                return;
            }
            // The form is marked busy before the capture starts, so a second tap cannot begin
            // another capture. The request is sent from the location callback.
            setConfirmationBusy(form, true);
            captureGps(location -> submitConfirmation(form, item, situation, observation, location));
        }));
        confirmationDialog.show();
    }

    private void choosePhotoSource() {
        // The limit is checked here so the chooser is not shown at all when the list is already
        // full.
        if (pendingPhotos.size() >= 5) {
            alert("Fotos", "É permitido adicionar no máximo 5 fotos por entrega.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Adicionar foto opcional")
                .setItems(new String[] {"Tirar foto com a câmera", "Escolher imagem da galeria"}, (dialog, which) -> {
                    // Item index 0 opens the camera and index 1 opens the gallery.
                    if (which == 0) openCamera();
                    else openGallery();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void openCamera() {
        try {
            // The temp file goes into the external cache, or into internal cache when external
            // storage is unavailable.
            File directory = getExternalCacheDir() == null ? getCacheDir() : getExternalCacheDir();
            cameraFile = File.createTempFile("entrega_", ".jpg", directory);
            // The file is exposed through the FileProvider whose authority is the package name
            // plus .fileprovider, so the camera app can write to it.
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Foto da entrega", cameraUri));
            List<ResolveInfo> cameras = getPackageManager()
                    .queryIntentActivities(intent, 0);
            if (cameras.isEmpty()) {
                alert("Câmera", "Nenhum aplicativo de câmera foi encontrado.");
                return;
            }
            // Read and write access is also granted explicitly to every package that resolves the
            // capture intent, on top of the intent flags and ClipData.
            for (ResolveInfo app : cameras) {
                grantUriPermission(app.activityInfo.packageName, cameraUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            camera.launch(intent);
        } catch (Exception e) {
            // Any exception, including a failure to create the file, is shown using its own
            // message.
            alert("Câmera", e.getMessage());
        }
    }

    private void openGallery() {
        // Opens the document picker, limited to openable images.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        gallery.launch(intent);
    }

    private void addPhoto(Uri uri, String fallbackName) {
        // The result is dropped when the dialog has closed or five photos are already held.
        if (confirmationDialog == null || pendingPhotos.size() >= 5) return;
        try {
            // The image is read from the URI and converted to upload bytes; if this throws, the
            // list stays unchanged.
            byte[] image = ImageAttachmentUtils.prepareForUpload(getContentResolver(), uri);
            pendingPhotos.add(new PendingPhoto(fallbackName, image));
            // The counter is looked up through the dialog's content view, because the form view is
            // not kept in a field.
            updatePhotoCount(confirmationDialog.findViewById(android.R.id.content));
            toast("Foto adicionada.");
        } catch (Exception e) {
            alert("Foto", "Não foi possível preparar a imagem: " + e.getMessage());
        }
    }

    private void updatePhotoCount(View form) {
        TextView text = form.findViewById(R.id.photoCount);
        // The label is null-checked because the view passed in may not contain it.
        if (text != null) {
            text.setText(pendingPhotos.isEmpty()
                    ? "Nenhuma foto adicionada (opcional)"
                    : pendingPhotos.size() + " foto(s) adicionada(s)");
        }
    }

    /**
     * Runs once the capture finishes. The status line shows the accuracy rounded to whole metres,
     * for example 7.6 becomes "8 m", or a reason text when there is no fix.
     */
    private void submitConfirmation(View form, EntregaRota.Parada item, String situation,
                                    String observation, GpsData gps) {
        ((TextView) form.findViewById(R.id.gpsStatus)).setText(gps.location == null
                ? gpsDescription(gps.status)
                : "GPS capturado • precisão aproximada de "
                + Math.round(gps.location.getAccuracy()) + " m");
        EntregaRota.ConfirmarRequest request = new EntregaRota.ConfirmarRequest();
        request.idEmpresa = session.idEmpresa;
        request.idVeiculo = selectedVehicle.idVeiculo;
        request.idMotorista = session.idMotorista;
        request.idUsuario = session.idFunc;
        request.idOperacao = operationId;
        request.situacao = situation;
        request.observacao = observation;
        request.statusGps = gps.status;
        if (gps.location != null) {
            request.latitude = gps.location.getLatitude();
            request.longitude = gps.location.getLongitude();
            request.precisaoGpsMetros = (double) gps.location.getAccuracy();
            // The fix time is formatted as local time with a numeric offset such as -03:00, using
            // Locale.US so the digits stay ASCII.
            request.dataLocalizacaoGps = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                    .format(new Date(gps.location.getTime()));
        }
        for (PendingPhoto photo : pendingPhotos) {
            EntregaRota.FotoUpload upload = new EntregaRota.FotoUpload();
            upload.nomeArquivo = photo.name;
            // NO_WRAP keeps each photo's Base64 free of line breaks.
            upload.conteudoBase64 = Base64.encodeToString(photo.data, Base64.NO_WRAP);
            request.fotos.add(upload);
        }
        // On success the dialog is dismissed, and its dismiss listener clears the photos. On
        // failure the form is re-enabled, keeping the photos and the operation id for a retry.
        api.confirmarEntrega(tripId, item.idRotaParada, request).enqueue(callback(response -> {
            String message = response == null || response.mensagem == null
                    ? "Entrega confirmada."
                    : response.mensagem;
            // The dialog may already be gone by the time the response arrives.
            if (confirmationDialog != null) confirmationDialog.dismiss();
            toast(message);
            load();
        }, message -> {
            setConfirmationBusy(form, false);
            alert("Confirmar entrega", message);
        }));
    }

    /**
     * Busy mode also disables Cancelar. The status text changes only when turning busy on, so
     * after a failure the last GPS text stays visible.
     */
    private void setConfirmationBusy(View form, boolean busy) {
        form.findViewById(R.id.addPhoto).setEnabled(!busy);
        form.findViewById(R.id.clearPhotos).setEnabled(!busy);
        if (confirmationDialog != null) {
            confirmationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!busy);
            confirmationDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!busy);
        }
        if (busy) ((TextView) form.findViewById(R.id.gpsStatus)).setText("Obtendo localização do aparelho...");
    }

    private void captureGps(Consumer<GpsData> callback) {
        // Resets the state before checking permissions, so the permission result can continue the
        // same capture.
        locationCallback = callback;
        locationFinished = false;
        // An earlier capture's timer must not finish this one.
        locationTimeout.removeCallbacksAndMessages(null);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // When neither permission is held, both are requested and the permission callback
            // continues the capture.
            locationPermission.launch(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
            return;
        }
        captureCurrentLocation();
    }

    @SuppressWarnings("MissingPermission")
    private void captureCurrentLocation() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // GPS is chosen when fine permission is held and GPS is enabled; otherwise the network
        // provider is used if it is enabled. When neither applies, the capture finishes at once as
        // DESATIVADO, without starting a timer.
        String provider = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER
                : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER
                : null;
        if (provider == null) {
            finishLocation(new GpsData("DESATIVADO", null));
            return;
        }
        // Without a fix after 12 seconds, fall back to the best recent known location.
        locationTimeout.postDelayed(() -> {
            // Only the next capture cancels this timer. Once a fix has already arrived, it must
            // return here instead of submitting a second time.
            if (locationFinished) return;
            // Below API 30 the listener is removed so a late fix does not arrive. On API 30 and up
            // a late result can still arrive, but the finished flag drops it.
            if (singleUpdate != null) manager.removeUpdates(singleUpdate);
            Location fallback = bestRecentLocation(manager);
            // The status is CAPTURADO when a recent fix was found, and INDISPONIVEL otherwise.
            finishLocation(new GpsData(fallback == null ? "INDISPONIVEL" : "CAPTURADO", fallback));
        }, 12000);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A null cancellation signal means the request is never cancelled; a null location
                // result finishes as INDISPONIVEL.
                manager.getCurrentLocation(provider, null, getMainExecutor(), location ->
                        finishLocation(new GpsData(location == null ? "INDISPONIVEL" : "CAPTURADO", location)));
            } else {
                // The listener is stored in the field so the timeout can remove it.
                manager.requestSingleUpdate(provider, singleUpdate = new LocationListener() {
                    @Override public void onLocationChanged(Location location) {
                        finishLocation(new GpsData("CAPTURADO", location));
                    }
                    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
                    @Override public void onProviderEnabled(String provider) { }
                    @Override public void onProviderDisabled(String provider) { }
                }, Looper.getMainLooper());
            }
        } catch (Exception e) {
            // A failed request finishes immediately. The timer that is still posted then returns
            // early because the finished flag is already set.
            finishLocation(new GpsData("INDISPONIVEL", null));
        }
    }

    @SuppressWarnings("MissingPermission")
    private Location bestRecentLocation(LocationManager manager) {
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location candidate = manager.getLastKnownLocation(provider);
                if (candidate == null || System.currentTimeMillis() - candidate.getTime() > 120000) continue;
                if (best == null || candidate.getAccuracy() < best.getAccuracy()) best = candidate;
            }
        } catch (Exception ignored) {
        }
        return best;
    }

    private void finishLocation(GpsData data) {
        // The first call wins. The callback is cleared before it runs, so a re-entrant call finds
        // nothing to invoke.
        if (locationFinished) return;
        locationFinished = true;
        Consumer<GpsData> callback = locationCallback;
        locationCallback = null;
        if (callback != null) callback.accept(data);
    }

    /**
     * Any other status, including INDISPONIVEL, gets the generic text; a successful fix never
     * reaches this method.
     */
    private static String gpsDescription(String status) {
        if ("PERMISSAO_NEGADA".equals(status)) return "GPS não capturado: permissão negada.";
        if ("DESATIVADO".equals(status)) return "GPS não capturado: localização desativada.";
        return "GPS não pôde ser obtido. A confirmação continuará sem coordenadas.";
    }

    private static String formatQuantity(double value) {
        // Shows up to four decimals and drops trailing zeros, using the default locale's
        // separator: 2.0 becomes "2" and 1.23456 becomes "1.2346".
        return new DecimalFormat("0.####").format(value);
    }
    /**
     * A whitespace-only value counts as empty.
     */
    private static boolean notEmpty(String value) { return value != null && !value.trim().isEmpty(); }
}
