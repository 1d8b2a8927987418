/*
 * Shows the photos attached to one service order in a two-column grid. The user can add a photo
 * from the camera or a document picker, view a photo enlarged, or delete it. Both sources end in
 * upload, which turns the image into base64 content with a .jpg name, posts it and reloads the
 * grid; deletion posts by file name and reloads the same way. The camera writes to a temp file
 * exposed through a FileProvider URI kept in pendingUri and cameraFile. Both are saved and
 * restored across recreation, so the result handler can still find the capture. The order id
 * arrives as an intent extra, and a missing or non-positive id closes the screen.
 */
package br.com.solrivex.appfrota.ui.serviceorder;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.OrdemServicoFoto;
import br.com.solrivex.appfrota.ui.common.BaseActivity;
import br.com.solrivex.appfrota.ui.common.ImageAttachmentUtils;

import java.io.File;
import java.util.List;

public class ServiceOrderPhotosActivity extends BaseActivity {
    /**
     * Intent extra keys that callers must use when starting this screen.
     */
    public static final String EXTRA_ID_OS = "idOs";
    public static final String EXTRA_NUMERO_OS = "numeroOs";

    private int idOs;
    private View loading;
    private View emptyState;
    private ServiceOrderPhotoAdapter adapter;
    /**
     * Content URI the camera app writes to. openCamera sets it, and the camera result handler
     * reads it.
     */
    private Uri pendingUri;
    private File cameraFile;

    /**
     * Both launchers are registered as field initialisers, because the Activity Result API
     * requires registration before the activity is started.
     */
    private final ActivityResultLauncher<Intent> camera = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // On success the picture is already at pendingUri, so no result data is read. The
                // temp file's name, "os_" plus generated digits plus ".jpg", becomes the upload
                // name.
                if (result.getResultCode() == Activity.RESULT_OK && pendingUri != null) {
                    upload(pendingUri, cameraFile == null ? "foto.jpg" : cameraFile.getName());
                }
            });

    private final ActivityResultLauncher<Intent> gallery = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Intent data = result.getData();
                // A cancelled pick, or one with no URI, uploads nothing.
                if (result.getResultCode() == Activity.RESULT_OK && data != null && data.getData() != null) {
                    upload(data.getData(), displayName(data.getData()));
                }
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The capture's target outlives a recreation while the camera app is in front.
        if (savedInstanceState != null) {
            // Restored before the session check, so the fields hold the capture target even when
            // onCreate returns early.
            pendingUri = savedInstanceState.getParcelable("pendingUri");
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
        }
        if (!requireSession()) return;
        setContentView(R.layout.activity_service_order_photos);
        // The default is 0 when the extra is missing, and the check below turns that into finish.
        idOs = getIntent().getIntExtra(EXTRA_ID_OS, 0);
        String number = getIntent().getStringExtra(EXTRA_NUMERO_OS);
        if (idOs <= 0) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.title)).setText("Fotos da O.S. " + (number == null ? "" : number));
        ((TextView) findViewById(R.id.subtitle)).setText("Toque em uma foto para ampliar");
        loading = findViewById(R.id.loading);
        emptyState = findViewById(R.id.emptyState);

        RecyclerView recycler = findViewById(R.id.photos);
        recycler.setLayoutManager(new GridLayoutManager(this, 2));
        // The adapter receives the API and both ids, with openPhoto as the callback it runs with a
        // photo and its bitmap.
        adapter = new ServiceOrderPhotoAdapter(api, session.idEmpresa, idOs, this::openPhoto);
        recycler.setAdapter(adapter);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.addPhoto).setOnClickListener(v -> chooseSource());
        load();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putParcelable("pendingUri", pendingUri);
        out.putSerializable("cameraFile", cameraFile);
    }

    private void load() {
        loading.setVisibility(View.VISIBLE);
        // The order id comes before the company id in this call.
        api.fotosDaOs(idOs, session.idEmpresa).enqueue(callback(list -> {
            loading.setVisibility(View.GONE);
            adapter.submit(list);
            emptyState.setVisibility(list == null || list.isEmpty() ? View.VISIBLE : View.GONE);
        }, message -> {
            loading.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            alert("Fotos da O.S.", message);
        }));
    }

    private void chooseSource() {
        String[] options = {"Tirar foto com a câmera", "Escolher imagem da galeria"};
        new AlertDialog.Builder(this)
                .setTitle("Adicionar foto")
                .setItems(options, (dialog, which) -> {
                    // which is the index into options: 0 is the camera entry and 1 is the gallery
                    // entry.
                    if (which == 0) openCamera();
                    else openGallery();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void openCamera() {
        try {
            // The external cache is preferred, and the internal cache is used when
            // getExternalCacheDir returns null. If the FileProvider paths do not cover the folder,
            // getUriForFile throws and the catch shows the message.
            File folder = getExternalCacheDir() == null ? getCacheDir() : getExternalCacheDir();
            cameraFile = File.createTempFile("os_", ".jpg", folder);
            // The authority is the package name plus ".fileprovider" and must match the provider
            // declared in the manifest.
            pendingUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData carries the URI so the grant flags apply to the launched activity, in
            // addition to the explicit grants below.
            captureIntent.setClipData(ClipData.newRawUri("Foto da O.S.", pendingUri));

            List<ResolveInfo> cameras = getPackageManager().queryIntentActivities(captureIntent, 0);
            if (cameras.isEmpty()) {
                alert("Câmera", "Nenhum aplicativo de câmera foi encontrado.");
                return;
            }
            // Every activity that can handle the capture intent gets read and write access, since
            // it is not known in advance which one the user will pick.
            for (ResolveInfo cameraApp : cameras) {
                grantUriPermission(cameraApp.activityInfo.packageName, pendingUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            camera.launch(captureIntent);
        } catch (Exception e) {
            alert("Câmera", e.getMessage());
        }
    }

    private void openGallery() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the choices to images that can be
        // opened as a stream.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        gallery.launch(intent);
    }

    private void upload(Uri uri, String name) {
        try {
            // If prepareForUpload or the encoding throws, the catch reports it and nothing is
            // sent.
            byte[] image = ImageAttachmentUtils.prepareForUpload(getContentResolver(), uri);
            OrdemServicoFoto.Upload upload = new OrdemServicoFoto.Upload();
            upload.nomeArquivo = jpegName(name);
            // NO_WRAP produces a single line of base64 with no newline characters.
            upload.conteudoBase64 = Base64.encodeToString(image, Base64.NO_WRAP);

            loading.setVisibility(View.VISIBLE);
            // On success the spinner is left for load to hide; on failure it is hidden here, since
            // no reload follows.
            api.adicionarFotoDaOs(idOs, session.idEmpresa, upload).enqueue(callback(saved -> {
                toast("Foto adicionada à O.S.");
                load();
            }, message -> {
                loading.setVisibility(View.GONE);
                alert("Adicionar foto", message);
            }));
        } catch (Exception e) {
            alert("Adicionar foto", "Não foi possível ler a imagem: " + e.getMessage());
        }
    }

    /**
     * Replaces the last extension with .jpg. "IMG_01.png" becomes "IMG_01.jpg" and "scan" becomes
     * "scan.jpg". ".cfg" has its dot at index 0, so it becomes ".cfg.jpg". A null or blank name
     * becomes "foto.jpg".
     */
    private static String jpegName(String name) {
        if (name == null || name.trim().isEmpty()) return "foto.jpg";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return base + ".jpg";
    }

    /**
     * Reads the picked document's display name from the content resolver. A failed query or an
     * empty cursor falls back to "foto.jpg", and a null name is later replaced by jpegName.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) { }
        return "foto.jpg";
    }

    private void openPhoto(OrdemServicoFoto photo, Bitmap bitmap) {
        ImageView image = new ImageView(this);
        // Converts 12 dp to pixels; at a density of 2.0 this is 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        image.setPadding(padding, padding, padding, padding);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bitmap);

        // The negative button opens a confirmation dialog instead of deleting straight away.
        new AlertDialog.Builder(this)
                .setView(image)
                .setNegativeButton("Excluir foto", (dialog, which) -> confirmDelete(photo))
                .setPositiveButton("Fechar", null)
                .show();
    }

    private void confirmDelete(OrdemServicoFoto photo) {
        new AlertDialog.Builder(this)
                .setTitle("Excluir foto")
                .setMessage("Deseja excluir definitivamente esta foto da O.S.?")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Excluir", (dialog, which) -> deletePhoto(photo))
                .show();
    }

    private void deletePhoto(OrdemServicoFoto photo) {
        // The delete call identifies the photo by nomeArquivo, so a photo without a name is
        // ignored silently.
        if (photo == null || photo.nomeArquivo == null) return;
        loading.setVisibility(View.VISIBLE);
        api.excluirFotoDaOs(idOs, photo.nomeArquivo, session.idEmpresa).enqueue(callback(response -> {
            toast("Foto excluída.");
            load();
        }, message -> {
            loading.setVisibility(View.GONE);
            alert("Excluir foto", message);
        }));
    }
}
