/*
 * Shows a trip checklist as one flat list in which each group header row precedes its item rows.
 * The user's answers and notes are written straight back into the submitted item objects. submit
 * sorts the items and builds the rows list; view types, binding and the item count index rows,
 * while answeredCount and hasPendingAnswers read items. Photos come from two sources: photos
 * already stored on each item, drawn by the PhotoLoader, and the PendingPhoto list passed in by
 * the owner, matched to items by id. The changed runnable fires after each answer change.
 */
package br.com.solrivex.appfrota.ui.trip;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.ChecklistExecucao;
import br.com.solrivex.appfrota.ui.common.ImageAttachmentUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class TripChecklistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The two view types; getItemViewType picks TYPE_GROUP for rows that carry no item.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Draws a stored photo into a preview view. How it is fetched is left to the implementer.
     */
    interface PhotoLoader {
        void load(ChecklistExecucao.Foto foto, ImageView target);
    }

    /**
     * Invoked when the user taps the add-photo button or the preview strip of an item.
     */
    interface PhotoAction {
        void open(ChecklistExecucao.Item item);
    }

    /**
     * A photo held locally and tied to a checklist item by itemId, which is compared with
     * idViagemChecklistItem. data holds the image bytes that decodeForDisplay turns into a bitmap.
     */
    static final class PendingPhoto {
        final int itemId;
        final String name;
        final byte[] data;

        PendingPhoto(int itemId, String name, byte[] data) {
            this.itemId = itemId;
            this.name = name;
            this.data = data;
        }
    }

    /**
     * One list row. A header has a group and count with item null; an item row has item set, with
     * group null and count 0. The two factories keep these shapes apart.
     */
    static final class Row {
        final String group;
        final int count;
        final ChecklistExecucao.Item item;

        private Row(String group, int count, ChecklistExecucao.Item item) {
            this.group = group;
            this.count = count;
            this.item = item;
        }

        static Row group(String description, int count) {
            return new Row(description, count, null);
        }

        static Row item(ChecklistExecucao.Item item) {
            return new Row(null, 0, item);
        }
    }

    private final List<ChecklistExecucao.Item> items = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    /**
     * Stored as given, not copied, so bind and renderPreviews see whatever the list holds at the
     * moment they run.
     */
    private final List<PendingPhoto> pendingPhotos;
    private final PhotoAction photoAction;
    private final PhotoLoader photoLoader;
    /**
     * Run after every answer change in an item row; note edits do not trigger it.
     */
    private final Runnable changed;

    TripChecklistAdapter(List<PendingPhoto> pendingPhotos,
                         PhotoAction photoAction,
                         PhotoLoader photoLoader,
                         Runnable changed) {
        this.pendingPhotos = pendingPhotos;
        this.photoAction = photoAction;
        this.photoLoader = photoLoader;
        this.changed = changed;
    }

    /**
     * Sorts ungrouped items last, then by ordemGrupo, group name ignoring case, ordemItem and
     * finally id. It then inserts a header whenever the group key changes. For example, items A
     * and B in group id 5 plus an ungrouped C give the rows: header (2), A, B, "Sem grupo" header
     * (1), C.
     */
    void submit(List<ChecklistExecucao.Item> value) {
        items.clear();
        if (value != null) items.addAll(value);
        items.sort(Comparator
                .comparingInt((ChecklistExecucao.Item item) -> isWithoutGroup(item) ? 1 : 0)
                .thenComparingInt(item -> item.ordemGrupo)
                .thenComparing(item -> groupDescription(item), String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(item -> item.ordemItem)
                .thenComparingInt(item -> item.idViagemChecklistItem));

        rows.clear();
        String lastGroup = null;
        for (ChecklistExecucao.Item item : items) {
            String group = groupKey(item);
            // A header is added each time the key differs from the previous item's. A key that
            // reappears after a different key therefore gets another header.
            if (!group.equals(lastGroup)) {
                // countGroupItems scans every item, so each header shows the group's full total.
                rows.add(Row.group(groupDescription(item), countGroupItems(group)));
                lastGroup = group;
            }
            rows.add(Row.item(item));
        }
        notifyDataSetChanged();
    }

    /**
     * Counts items whose resposta is set and is not "PD", ignoring case. Null and "PD" both mean
     * unanswered.
     */
    int answeredCount() {
        int count = 0;
        for (ChecklistExecucao.Item item : items) {
            if (item.resposta != null && !"PD".equalsIgnoreCase(item.resposta)) count++;
        }
        return count;
    }

    /**
     * Counts the items only, without the group header rows.
     */
    int itemCount() {
        return items.size();
    }

    /**
     * True while at least one item is unanswered. With no items, 0 equals 0, so the result is
     * false.
     */
    boolean hasPendingAnswers() {
        return answeredCount() != items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions index rows, including header rows, here and in onBindViewHolder and
        // getItemCount; they do not index items.
        return rows.get(position).item == null ? TYPE_GROUP : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_GROUP) {
            return new GroupHolder(inflater.inflate(
                    R.layout.item_trip_checklist_group,
                    parent,
                    false
            ));
        }
        return new Holder(inflater.inflate(R.layout.item_trip_checklist, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        // Dispatches by holder class, which matches the type getItemViewType chose for the same
        // row.
        if (holder instanceof GroupHolder) {
            ((GroupHolder) holder).bind(row.group, row.count);
        } else {
            ((Holder) holder).bind(row.item);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * One linear scan per header, so submit costs roughly groups times items.
     */
    private int countGroupItems(String group) {
        int count = 0;
        for (ChecklistExecucao.Item item : items) {
            if (groupKey(item).equals(group)) count++;
        }
        return count;
    }

    private static boolean isWithoutGroup(ChecklistExecucao.Item item) {
        return item.grupo == null || item.grupo.trim().isEmpty();
    }

    private static String groupDescription(ChecklistExecucao.Item item) {
        return isWithoutGroup(item) ? "Sem grupo" : item.grupo.trim();
    }

    /**
     * Uses idChecklistGrupo when present, so groups with the same name but different ids stay
     * separate. Without an id it falls back to the lowercased trimmed name, so all ungrouped items
     * share one key. The "id:" and "name:" prefixes stop an id from colliding with a name.
     */
    private static String groupKey(ChecklistExecucao.Item item) {
        if (item.idChecklistGrupo != null) return "id:" + item.idChecklistGrupo;
        return "name:" + groupDescription(item).toLowerCase(Locale.ROOT);
    }

    /**
     * Non-static so it can reach the adapter's pendingPhotos, photoAction, photoLoader and
     * changed.
     */
    final class Holder extends RecyclerView.ViewHolder {
        private final TextView description;
        private final TextView severity;
        private final TextView photoCount;
        private final RadioGroup answer;
        private final EditText notes;
        private final LinearLayout previews;
        /**
         * Kept so the previous item's watcher can be removed on rebind. Otherwise edits would also
         * be written into the item this holder showed before.
         */
        private TextWatcher watcher;

        Holder(View view) {
            super(view);
            description = view.findViewById(R.id.description);
            severity = view.findViewById(R.id.severity);
            photoCount = view.findViewById(R.id.photoCount);
            answer = view.findViewById(R.id.answer);
            notes = view.findViewById(R.id.notes);
            previews = view.findViewById(R.id.photoPreviews);
        }

        void bind(ChecklistExecucao.Item item) {
            description.setText(item.descricao == null ? "Item do checklist" : item.descricao);

            // Severity 3 or above is high, exactly 2 is medium, and anything else, including 0, 1
            // or negative values, is low. The label, text colour and tint all follow these
            // thresholds.
            int severityTextColor = item.severidade >= 3
                    ? R.color.frota_logout_text
                    : item.severidade == 2 ? R.color.frota_status_pending_text
                    : R.color.frota_status_open_text;
            int severityBackground = item.severidade >= 3
                    ? R.color.frota_logout_background
                    : item.severidade == 2 ? R.color.frota_status_pending_background
                    : R.color.frota_status_open_background;
            severity.setText(item.severidade >= 3 ? "Alta"
                    : item.severidade == 2 ? "Média" : "Baixa");
            severity.setTextColor(ContextCompat.getColor(itemView.getContext(), severityTextColor));
            severity.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(itemView.getContext(), severityBackground)));

            // Cleared before check so that restoring the saved answer does not fire the old
            // listener. That listener would write into the previous item and run changed.
            answer.setOnCheckedChangeListener(null);
            // A null or unrecognised answer checks -1, which clears the RadioGroup selection.
            String saved = item.resposta == null ? "PD" : item.resposta;
            int checkedId = "OK".equalsIgnoreCase(saved) ? R.id.answerOk
                    : "NC".equalsIgnoreCase(saved) ? R.id.answerNc
                    : "NA".equalsIgnoreCase(saved) ? R.id.answerNa
                    : -1;
            answer.check(checkedId);
            answer.setOnCheckedChangeListener((group, id) -> {
                // Any id other than the three answer buttons maps back to "PD", e.g. when the
                // selection is cleared.
                item.resposta = id == R.id.answerOk ? "OK"
                        : id == R.id.answerNc ? "NC"
                        : id == R.id.answerNa ? "NA" : "PD";
                changed.run();
            });

            // The old watcher is removed before setText, and the new one is added only after it.
            // Loading the saved text therefore writes into neither item.
            if (watcher != null) notes.removeTextChangedListener(watcher);
            notes.setText(item.observacao == null ? "" : item.observacao);
            watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    // Each change copies the whole text into observacao.
                    item.observacao = sequence == null ? null : sequence.toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            };
            notes.addTextChangedListener(watcher);

            // Adds stored photos to this item's pending ones; e.g. 2 stored and 1 pending show "3
            // foto(s) • 1 nova(s)".
            int stored = item.fotos == null ? 0 : item.fotos.size();
            int pending = 0;
            for (PendingPhoto photo : pendingPhotos) {
                if (photo.itemId == item.idViagemChecklistItem) pending++;
            }
            int total = stored + pending;
            photoCount.setText(total == 0 ? "Nenhuma foto"
                    : total + " foto(s)" + (pending > 0 ? " • " + pending + " nova(s)" : ""));
            renderPreviews(item);

            itemView.findViewById(R.id.addPhoto).setOnClickListener(view -> photoAction.open(item));
            previews.setOnClickListener(view -> photoAction.open(item));
        }

        /**
         * Shows at most three thumbnails, stored photos first and then pending ones, followed by a
         * "+n" tile for the rest. For example, 2 stored and 3 pending show both stored photos, 1
         * pending photo and "+2".
         */
        private void renderPreviews(ChecklistExecucao.Item item) {
            previews.removeAllViews();
            int shown = 0;

            if (item.fotos != null) {
                for (ChecklistExecucao.Foto photo : item.fotos) {
                    if (shown >= 3) break;
                    ImageView preview = createPreview();
                    previews.addView(preview);
                    photoLoader.load(photo, preview);
                    shown++;
                }
            }
            for (PendingPhoto photo : pendingPhotos) {
                // Uses continue rather than break, because the list also holds other items' photos
                // that must be skipped.
                if (photo.itemId != item.idViagemChecklistItem || shown >= 3) continue;
                ImageView preview = createPreview();
                Bitmap bitmap = ImageAttachmentUtils.decodeForDisplay(photo.data, 180);
                // If decoding returns null, the placeholder icon set by createPreview stays in
                // place.
                if (bitmap != null) preview.setImageBitmap(bitmap);
                previews.addView(preview);
                shown++;
            }

            // Counts the same total as bind, to decide on the overflow tile and the strip's
            // visibility.
            int total = (item.fotos == null ? 0 : item.fotos.size());
            for (PendingPhoto photo : pendingPhotos) {
                if (photo.itemId == item.idViagemChecklistItem) total++;
            }
            if (total > 3) {
                TextView more = new TextView(itemView.getContext());
                more.setText("+" + (total - 3));
                more.setGravity(Gravity.CENTER);
                more.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.frota_ink));
                more.setTextSize(15);
                more.setTypeface(null, Typeface.BOLD);
                more.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.frota_surface_soft));
                more.setLayoutParams(previewParams());
                previews.addView(more);
            }

            // The strip is hidden when the item has no photos at all, so an empty row takes no
            // space.
            previews.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
        }

        private ImageView createPreview() {
            ImageView preview = new ImageView(itemView.getContext());
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setImageResource(R.drawable.ic_photo);
            preview.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.frota_background));
            preview.setLayoutParams(previewParams());
            return preview;
        }

        private LinearLayout.LayoutParams previewParams() {
            // A 64 dp square converted to pixels by screen density. For example, density 2.0 gives
            // 128 px with a 16 px end margin.
            int size = Math.round(64 * itemView.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd(Math.round(8 * itemView.getResources().getDisplayMetrics().density));
            return params;
        }
    }

    /**
     * Static because it uses no adapter state; bind only sets the header's name and its item
     * total.
     */
    static final class GroupHolder extends RecyclerView.ViewHolder {
        private final TextView description;
        private final TextView count;

        GroupHolder(View view) {
            super(view);
            description = view.findViewById(R.id.groupDescription);
            count = view.findViewById(R.id.groupCount);
        }

        void bind(String description, int count) {
            this.description.setText(description);
            this.count.setText(count + " item(ns)");
        }
    }
}
