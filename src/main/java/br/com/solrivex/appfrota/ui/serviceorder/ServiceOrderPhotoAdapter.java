package br.com.solrivex.appfrota.ui.serviceorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.api.ApiService;
import br.com.solrivex.appfrota.model.OrdemServicoFoto;
import br.com.solrivex.appfrota.ui.common.ImageAttachmentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Grid of a service order's photos. Each thumbnail is downloaded by file name on a background
 * thread, because the download is streamed, and kept until the next submit.
 */
final class ServiceOrderPhotoAdapter extends RecyclerView.Adapter<ServiceOrderPhotoAdapter.Holder> {
    interface Listener {
        /**
         * bitmap is null while the photo has not been downloaded or could not be decoded.
         */
        void open(OrdemServicoFoto photo, Bitmap bitmap);
    }

    private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "os-photo-download");
        thread.setDaemon(true);
        return thread;
    });

    private final ApiService api;
    private final int idEmpresa;
    private final int idOs;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OrdemServicoFoto> items = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Bitmap> thumbnails = new HashMap<>();
    private final Set<String> downloading = new HashSet<>();
    /**
     * Bumped on every submit, so a download started for an earlier list is dropped.
     */
    private int generation;

    ServiceOrderPhotoAdapter(ApiService api, int idEmpresa, int idOs, Listener listener) {
        this.api = api;
        this.idEmpresa = idEmpresa;
        this.idOs = idOs;
        this.listener = listener;
    }

    /**
     * Replaces the list and forgets the downloaded files, since a name may now hold another photo.
     * Null empties the list.
     */
    void submit(List<OrdemServicoFoto> values) {
        generation++;
        items.clear();
        files.clear();
        thumbnails.clear();
        downloading.clear();
        if (values != null) items.addAll(values);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_order_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void download(String name) {
        if (name == null || !downloading.add(name)) return;
        int started = generation;
        DOWNLOADS.execute(() -> {
            byte[] data = null;
            Bitmap thumbnail = null;
            try {
                Response<ResponseBody> response = api.arquivoFotoDaOs(idOs, name, idEmpresa).execute();
                // The streamed body must be closed to release the connection.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) data = body.bytes();
                }
                thumbnail = ImageAttachmentUtils.decodeForDisplay(data, 500);
            } catch (Exception ignored) { }
            byte[] file = data;
            Bitmap image = thumbnail;
            main.post(() -> {
                if (started != generation) return;
                // A failed download stays marked, so the row keeps its placeholder instead of
                // retrying on every bind.
                if (file == null) return;
                files.put(name, file);
                if (image != null) thumbnails.put(name, image);
                for (int i = 0; i < items.size(); i++) {
                    if (name.equals(items.get(i).nomeArquivo)) notifyItemChanged(i);
                }
            });
        });
    }

    final class Holder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView name;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.photo);
            name = view.findViewById(R.id.photoName);
        }

        void bind(OrdemServicoFoto photo) {
            Bitmap thumbnail = photo.nomeArquivo == null ? null : thumbnails.get(photo.nomeArquivo);
            // Recycled rows are reset to the placeholder until their own photo arrives.
            if (thumbnail != null) image.setImageBitmap(thumbnail);
            else image.setImageResource(R.drawable.ic_photo);
            name.setText(photo.nomeArquivo == null || photo.nomeArquivo.trim().isEmpty() ? "Foto da O.S." : photo.nomeArquivo);
            if (thumbnail == null) download(photo.nomeArquivo);
            itemView.setOnClickListener(v -> {
                byte[] file = photo.nomeArquivo == null ? null : files.get(photo.nomeArquivo);
                listener.open(photo, ImageAttachmentUtils.decodeForDisplay(file, 1200));
            });
        }
    }
}
