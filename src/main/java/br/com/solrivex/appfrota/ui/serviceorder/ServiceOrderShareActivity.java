/*
 * Shows a read-only summary of one service order fetched from the API and shares it as a JPEG
 * image of the whole screen content. onCreate checks the extras and wires the buttons, then load
 * fills the fields and the services list. The share button appears only after a non-null order has
 * been stored in the order field. shareOrder hides the buttons and renders the scroll view's
 * content into a bitmap through createScreenImage. That image is written to the cache folder and
 * handed to the system chooser as a FileProvider content URI.
 */
package br.com.solrivex.appfrota.ui.serviceorder;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.OrdemServicoRequest;
import br.com.solrivex.appfrota.ui.common.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ServiceOrderShareActivity extends BaseActivity {
    /**
     * Intent keys the caller sets; a missing or non-positive id makes onCreate finish at once,
     * while a missing number only leaves the title and the image file name without it.
     */
    public static final String EXTRA_ID_OS = "idOs";
    public static final String EXTRA_NUMERO_OS = "numeroOs";

    private int idOs;
    private String number;
    /**
     * Stays null until load receives a non-null order, and shareOrder does nothing while it is
     * null.
     */
    private OrdemServicoRequest order;
    /**
     * Its single child is captured as the image, so the picture covers the full scrollable content
     * and not just the visible part.
     */
    private NestedScrollView shareRoot;
    private EditText type;
    private EditText execution;
    private EditText date;
    private EditText time;
    private EditText km;
    private EditText notes;
    private LinearLayout services;
    private View loading;
    private View share;
    private View back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any layout is set when requireSession returns false.
        if (!requireSession()) {
            return;
        }

        setContentView(R.layout.activity_service_order_share);
        // getIntExtra defaults to 0, so an absent id fails the check below and closes the screen.
        idOs = getIntent().getIntExtra(EXTRA_ID_OS, 0);
        number = getIntent().getStringExtra(EXTRA_NUMERO_OS);
        if (idOs <= 0) {
            finish();
            return;
        }

        type = findViewById(R.id.type);
        execution = findViewById(R.id.execution);
        date = findViewById(R.id.date);
        time = findViewById(R.id.time);
        km = findViewById(R.id.km);
        notes = findViewById(R.id.notes);
        services = findViewById(R.id.services);
        loading = findViewById(R.id.loading);
        share = findViewById(R.id.share);
        back = findViewById(R.id.back);
        shareRoot = findViewById(R.id.shareRoot);

        TextView title = findViewById(R.id.title);
        title.setText("O.S. " + safe(number));
        TextView vehicle = findViewById(R.id.vehicle);
        vehicle.setText("Veículo\n" + vehicleText());
        back.setOnClickListener(v -> finish());
        share.setOnClickListener(v -> shareOrder());
        load();
    }

    private void load() {
        loading.setVisibility(View.VISIBLE);
        // Sharing stays hidden until data arrives, so the empty form can't be captured; after an
        // error or a missing order it is never shown again.
        share.setVisibility(View.GONE);
        api.ordemServico(idOs, session.idEmpresa).enqueue(callback(data -> {
            loading.setVisibility(View.GONE);
            if (data == null) {
                alert("O.S.", "O.S. não encontrada.");
                return;
            }
            order = data;
            type.setText(typeDescription(data.tipoOS));
            // Only "E", in any case, reads as external; null or any other code shows "Interna".
            execution.setText("E".equalsIgnoreCase(data.tipoIE) ? "Externa" : "Interna");
            date.setText(formatDate(data.dataAbertura));
            time.setText(safe(data.horaAbertura));
            // For example a kmChamado of 1500 shows "1500 km".
            km.setText(data.kmChamado == null ? "Não informado" : data.kmChamado + " km");
            // safe trims, so notes made only of spaces count as empty.
            notes.setText(safe(data.observacao).isEmpty() ? "Sem observações" : data.observacao.trim());
            renderServices(data.itens);
            share.setVisibility(View.VISIBLE);
        }, message -> {
            loading.setVisibility(View.GONE);
            alert("O.S.", message);
        }));
    }

    private void renderServices(List<OrdemServicoRequest.Item> items) {
        // Clearing first keeps a repeated load from appending a second copy of the rows.
        services.removeAllViews();
        if (items == null || items.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("Nenhum serviço lançado");
            empty.setTextColor(getColor(R.color.frota_muted));
            // setPadding takes raw pixels, not dp.
            empty.setPadding(4, 12, 4, 12);
            services.addView(empty);
            return;
        }
        for (OrdemServicoRequest.Item item : items) {
            // Inflating with attachToRoot false applies the container's layout params without
            // adding the row; addView below adds it exactly once.
            View row = LayoutInflater.from(this)
                    .inflate(R.layout.item_os_service_share, services, false);
            ((TextView) row.findViewById(R.id.serviceName)).setText(
                    safe(item.descricaoServico).isEmpty() ? "Serviço" : item.descricaoServico.trim());
            ((TextView) row.findViewById(R.id.serviceHours)).setText(
                    safe(item.hh).isEmpty() ? "HH não informado" : "HH: " + item.hh.trim());
            services.addView(row);
        }
    }

    private void shareOrder() {
        // Nothing to share before load succeeds or when the order was not found.
        if (order == null) {
            return;
        }

        // Hide the buttons so they are left out of the image. The capture is posted behind the
        // layout pass that hiding them requests, so the layout without them is applied first. The
        // finally block restores the buttons whether or not sharing worked.
        share.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
        shareRoot.post(() -> {
            try {
                Uri imageUri = createScreenImage();
                // The URI goes both in EXTRA_STREAM and in ClipData so the read grant from
                // FLAG_GRANT_READ_URI_PERMISSION reaches the receiving app, which otherwise could
                // not open the content URI.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setClipData(ClipData.newRawUri("Ordem de Serviço", imageUri));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Compartilhar O.S. com"));
            } catch (Exception error) {
                // Any failure, including the not-ready and file errors thrown by
                // createScreenImage, ends here as a dialog.
                alert("O.S.", "Não foi possível gerar a imagem: " + error.getMessage());
            } finally {
                back.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
            }
        });
    }

    private Uri createScreenImage() throws Exception {
        // Measured after the layout pass without the buttons; a width or height of zero means
        // layout has not happened yet.
        View contentView = shareRoot.getChildAt(0);
        int width = contentView.getWidth();
        int height = contentView.getHeight();
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("A tela ainda não está pronta.");
        }

        // Reduz a imagem para no máximo cerca de 8 milhões de pixels.
        float scale = (float) Math.min(1d, Math.sqrt(8_000_000d / ((double) width * height)));
        // Example: content of 1080 by 12000 px is about 13 million pixels, so scale is about 0.786
        // and the bitmap about 849 by 9428; content under 8 million pixels keeps scale 1. Math.max
        // keeps each side at least 1 after rounding.
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new bitmap is fully transparent and JPEG drops alpha, so without this fill any area
        // the layout leaves unpainted would come out black.
        canvas.drawColor(Color.rgb(245, 247, 250));
        // Scaling the canvas before draw lets the view render at its full layout size into the
        // smaller bitmap.
        canvas.scale(scale, scale);
        contentView.draw(canvas);

        // Files sit in the app's cache folder, which the FileProvider must expose for
        // getUriForFile below to succeed.
        File directory = new File(getCacheDir(), "os_compartilhadas");
        if (!directory.exists() && !directory.mkdirs()) {
            bitmap.recycle();
            throw new IllegalStateException("Não foi possível preparar o arquivo.");
        }
        // Characters other than letters, digits, underscore and dash become underscores, so "12/3"
        // gives "OS_12_3.jpg"; a blank number falls back to the id. Sharing the same order again
        // overwrites the same file.
        String safeNumber = safe(number).replaceAll("[^0-9A-Za-z_-]", "_");
        File imageFile = new File(directory, "OS_"
                + (safeNumber.isEmpty() ? String.valueOf(idOs) : safeNumber) + ".jpg");
        try (FileOutputStream output = new FileOutputStream(imageFile)) {
            // compress returns false rather than throwing when it cannot encode, so that case is
            // turned into an exception here.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                throw new IllegalStateException("Não foi possível salvar a imagem.");
            }
        } finally {
            // Recycling in finally frees the pixel memory whether the write succeeded or failed;
            // the bitmap is not used after this.
            bitmap.recycle();
        }
        // The authority must match a FileProvider declared for this app whose paths cover this
        // folder, otherwise getUriForFile throws.
        return FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", imageFile);
    }

    private static String typeDescription(String value) {
        // Codes match case-insensitively; anything else, including null, is shown as corrective.
        if ("PRE".equalsIgnoreCase(value)) {
            return "Preventiva";
        }
        if ("INS".equalsIgnoreCase(value)) {
            return "Inspeção";
        }
        return "Corretiva";
    }

    private static String formatDate(String value) {
        // Reads fixed positions of a value shaped like yyyy-MM-dd followed by anything and returns
        // dd/MM/yyyy; separators are not checked, and values under 10 characters get the fallback
        // text.
        if (value == null || value.length() < 10) {
            return "Não informada";
        }
        String day = value.substring(0, 10);
        return day.substring(8, 10) + "/" + day.substring(5, 7) + "/" + day.substring(0, 4);
    }

    private static String safe(String value) {
        // Null becomes empty and other values are trimmed, so callers can use isEmpty to test for
        // blank text.
        return value == null ? "" : value.trim();
    }
}
