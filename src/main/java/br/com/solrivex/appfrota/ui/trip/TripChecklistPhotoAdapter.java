/*
 * Lists the photos of one checklist item in a RecyclerView, mixing photos already saved on the
 * execution with pending photos still held in memory. submit rebuilds the whole list, with saved
 * photos first and then the pending ones that belong to the item, and refreshes everything. Each
 * row starts from a placeholder icon. Saved images are handed to the shared loader, while pending
 * bytes are decoded right here. Taps on the image or the delete control pass the row's PhotoRef to
 * Actions.
 */
package br.com.solrivex.appfrota.ui.trip;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.ChecklistExecucao;
import br.com.solrivex.appfrota.ui.common.ImageAttachmentUtils;

import java.util.ArrayList;
import java.util.List;

final class TripChecklistPhotoAdapter extends RecyclerView.Adapter<TripChecklistPhotoAdapter.Holder> {
    interface Actions { void view(PhotoRef photo); void delete(PhotoRef photo); }

    /**
     * submit always builds a PhotoRef with exactly one of the two fields set. isSaved looks at
     * saved alone, so name() reads pending only when saved is null.
     */
    static final class PhotoRef {
        final ChecklistExecucao.Foto saved;
        final TripChecklistAdapter.PendingPhoto pending;

        PhotoRef(ChecklistExecucao.Foto saved, TripChecklistAdapter.PendingPhoto pending) {
            this.saved = saved;
            this.pending = pending;
        }

        boolean isSaved() {
            return saved != null;
        }

        String name() {
            String value = isSaved() ? saved.nomeArquivo : pending.name;
            // A null, empty or whitespace-only name falls back to the fixed label. Any other value
            // is returned untrimmed.
            return value == null || value.trim().isEmpty() ? "Foto do checklist" : value;
        }
    }

    private final TripChecklistAdapter.PhotoLoader loader;
    private final Actions actions;
    private final List<PhotoRef> items = new ArrayList<>();

    TripChecklistPhotoAdapter(TripChecklistAdapter.PhotoLoader loader, Actions actions) {
        this.loader = loader;
        this.actions = actions;
    }

    void submit(ChecklistExecucao.Item item, List<TripChecklistAdapter.PendingPhoto> pending) {
        items.clear();
        if (item.fotos != null) for (ChecklistExecucao.Foto foto : item.fotos) items.add(new PhotoRef(foto, null));
        // The pending list must be non-null. Pending photos whose itemId belongs to another item
        // are skipped.
        for (TripChecklistAdapter.PendingPhoto photo : pending) if (photo.itemId == item.idViagemChecklistItem) items.add(new PhotoRef(null, photo));
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trip_checklist_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    final class Holder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView name;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.photo);
            name = itemView.findViewById(R.id.photoName);
        }

        void bind(PhotoRef photo) {
            // Holders are recycled, so the placeholder is reset first. Otherwise the previous
            // row's bitmap would stay visible while loading, or if decoding fails.
            image.setImageResource(R.drawable.ic_photo);
            // The tag records which photo the view now shows: the saved photo's id, or the display
            // name for a pending photo.
            image.setTag(photo.isSaved() ? photo.saved.idViagemChecklistFoto : photo.name());
            if (photo.isSaved()) {
                loader.load(photo.saved, image);
            } else {
                // Pending bytes are decoded with 500 as the size argument. A null result leaves
                // the placeholder in place.
                Bitmap bitmap = ImageAttachmentUtils.decodeForDisplay(photo.pending.data, 500);
                if (bitmap != null) image.setImageBitmap(bitmap);
            }
            name.setText(photo.name());
            // Listeners are rebound on every bind so they capture this row's photo and not the
            // photo of a recycled row.
            image.setOnClickListener(view -> actions.view(photo));
            itemView.findViewById(R.id.deletePhoto).setOnClickListener(view -> actions.delete(photo));
        }
    }
}
