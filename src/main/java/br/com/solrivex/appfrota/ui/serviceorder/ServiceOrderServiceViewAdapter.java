/*
 * Shows the services of a service order as read-only rows with a description, labour hours and a
 * coloured status pill. submit replaces the list, and Holder.bind fills each row. bind substitutes
 * placeholder text for blank fields and maps the status code to one of five labels and four colour
 * pairs.
 */
package br.com.solrivex.appfrota.ui.serviceorder;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.OrdemServicoServico;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ServiceOrderServiceViewAdapter extends RecyclerView.Adapter<ServiceOrderServiceViewAdapter.Holder> {
    private final List<OrdemServicoServico> items = new ArrayList<>();

    /**
     * Clears first, treats null as empty, and redraws every row.
     */
    void submit(List<OrdemServicoServico> values) {
        items.clear();
        if (values != null) items.addAll(values);
        notifyDataSetChanged();
    }

    @NonNull
    @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_os_service_view, parent, false);
        return new Holder(view);
    }

    @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override public int getItemCount() { return items.size(); }

    static final class Holder extends RecyclerView.ViewHolder {
        private final TextView name, hours, status;

        Holder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.serviceName);
            hours = itemView.findViewById(R.id.serviceHours);
            status = itemView.findViewById(R.id.serviceStatus);
        }

        void bind(OrdemServicoServico item) {
            // A null, empty or whitespace-only description shows the placeholder; any other
            // description is shown trimmed.
            String description = item.descricao == null || item.descricao.trim().isEmpty()
                    ? "Serviço sem descrição" : item.descricao.trim();
            name.setText(description);
            // hh is text shown as given after trimming, so " 2,5 " appears as "HH: 2,5".
            if (item.hh == null || item.hh.trim().isEmpty()) {
                hours.setText("Tempo não informado");
            } else {
                hours.setText("HH: " + item.hh.trim());
            }
            bindStatus(item.status);
        }

        private void bindStatus(String value) {
            // Codes are trimmed and uppercased with Locale.ROOT, so " ex " matches EX whatever the
            // device language. A null value becomes an empty code.
            String code = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
            // EX and EXE mean in progress, and FI, FC and CO mean concluded. CA and NE share the
            // logout colours but keep separate labels. Anything else, including an empty code,
            // reads as Pendente.
            if (code.equals("EX") || code.equals("EXE")) {
                setStatus("Em execução", R.color.frota_status_progress_background, R.color.frota_status_progress_text);
            } else if (code.equals("FI") || code.equals("FC") || code.equals("CO")) {
                // The concluded state reuses the open-status colour pair.
                setStatus("Concluído", R.color.frota_status_open_background, R.color.frota_status_open_text);
            } else if (code.equals("CA") || code.equals("NE")) {
                setStatus(code.equals("NE") ? "Não executado" : "Cancelado",
                        R.color.frota_logout_background, R.color.frota_logout_text);
            } else {
                setStatus("Pendente", R.color.frota_status_pending_background, R.color.frota_status_pending_text);
            }
        }

        private void setStatus(String text, int backgroundColor, int textColor) {
            // Each call builds a new drawable, so rows never share one background object. The 999
            // radius exceeds any pill height, so both ends come out fully rounded.
            GradientDrawable background = new GradientDrawable();
            // Colour resource ids are resolved against the row's context before they are applied.
            background.setColor(ContextCompat.getColor(status.getContext(), backgroundColor));
            background.setCornerRadius(999f);
            status.setBackground(background);
            status.setTextColor(ContextCompat.getColor(status.getContext(), textColor));
            status.setText(text);
        }
    }
}
