/*
 * Shows open service-order summaries as list rows and passes each row's four button taps to an
 * Actions object supplied by the host screen. The host replaces the whole data set through submit.
 * RecyclerView then inflates rows in onCreateViewHolder and fills them through Holder.bind, which
 * reads the item at the bound position. Click handlers are attached again on every bind, so a
 * recycled row always reports the item it currently shows.
 */
package br.com.solrivex.appfrota.ui.serviceorder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.OrdemServicoResumo;

import java.util.ArrayList;
import java.util.List;

final class ServiceOrderAdapter extends RecyclerView.Adapter<ServiceOrderAdapter.Holder> {
    /**
     * Callbacks the host implements; each one receives the summary of the row whose button was
     * tapped.
     */
    interface Actions {
        void edit(OrdemServicoResumo order);
        void services(OrdemServicoResumo order);
        void photos(OrdemServicoResumo order);
        void share(OrdemServicoResumo order);
    }

    private final List<OrdemServicoResumo> items = new ArrayList<>();
    private final Actions actions;

    ServiceOrderAdapter(Actions actions) { this.actions = actions; }

    /**
     * Replaces rather than appends: the list is cleared first, a null argument leaves it empty,
     * and notifyDataSetChanged redraws every row because no per-item diff is computed.
     */
    void submit(List<OrdemServicoResumo> values) {
        items.clear();
        if (values != null) items.addAll(values);
        notifyDataSetChanged();
    }

    @NonNull
    @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_order, parent, false);
        return new Holder(view);
    }

    @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(items.get(position), actions);
    }

    @Override public int getItemCount() { return items.size(); }

    static final class Holder extends RecyclerView.ViewHolder {
        private final TextView number, status, type, details;

        Holder(@NonNull View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.orderNumber);
            status = itemView.findViewById(R.id.status);
            type = itemView.findViewById(R.id.type);
            details = itemView.findViewById(R.id.details);
        }

        void bind(OrdemServicoResumo item, Actions actions) {
            // A missing order number shows as "O.S. -".
            number.setText("O.S. " + (item.numeroOs == null ? "-" : item.numeroOs));
            status.setText(item.situacaoDescricao());
            // Only a tipoIe of "I", in either case, reads as Interna; null, "E" or any other value
            // reads as Externa.
            type.setText(item.tipoDescricao() + "  •  " + ("I".equalsIgnoreCase(item.tipoIe) ? "Interna" : "Externa"));
            String km = item.kmChamado == null ? "-" : String.valueOf(item.kmChamado);
            details.setText(item.dataFormatada() + "  •  Km " + km + "  •  " + item.quantidadeServicos + " serviço(s)");
            // Each listener captures this bind's item and replaces the one set by an earlier bind
            // of the recycled view.
            itemView.findViewById(R.id.edit).setOnClickListener(v -> actions.edit(item));
            itemView.findViewById(R.id.services).setOnClickListener(v -> actions.services(item));
            itemView.findViewById(R.id.photos).setOnClickListener(v -> actions.photos(item));
            itemView.findViewById(R.id.share).setOnClickListener(v -> actions.share(item));
        }
    }
}
