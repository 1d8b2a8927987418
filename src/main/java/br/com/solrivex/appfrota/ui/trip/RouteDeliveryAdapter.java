/*
 * Shows a route's delivery stops as a RecyclerView list, one card per stop, and passes taps back
 * to the Actions callback given at construction. submit replaces the whole list and redraws every
 * row, and the Holder fills each card from the stop's fields, using Portuguese fallback text for
 * blank values. hasEarlierPending reads the same list the cards are drawn from, so its answer
 * reflects the last submit call.
 */
package br.com.solrivex.appfrota.ui.trip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.EntregaRota;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

final class RouteDeliveryAdapter extends RecyclerView.Adapter<RouteDeliveryAdapter.Holder> {

    /**
     * Implemented by the owner; each method receives the stop whose card or button was tapped.
     */
    interface Actions {
        void details(EntregaRota.Parada item);

        void navigate(EntregaRota.Parada item);

        void confirm(EntregaRota.Parada item);
    }

    private final List<EntregaRota.Parada> items = new ArrayList<>();
    private final Actions actions;

    RouteDeliveryAdapter(Actions actions) {
        this.actions = actions;
    }

    /**
     * Copies the values into the adapter's own list, so later changes to the caller's list do not
     * appear until submit runs again. A null argument leaves the list empty, and
     * notifyDataSetChanged rebinds every visible row.
     */
    void submit(List<EntregaRota.Parada> values) {
        items.clear();
        if (values != null) items.addAll(values);
        notifyDataSetChanged();
    }

    /**
     * Returns true when any listed stop that is still pending has a smaller ordem than the
     * selected one. For example, with stops 1 (pending), 2 and 3, selecting 3 returns true. Equal
     * ordem does not count, so the selected stop never matches itself. selected must not be null.
     */
    boolean hasEarlierPending(EntregaRota.Parada selected) {
        for (EntregaRota.Parada item : items) {
            if (item.pendente() && item.ordem < selected.ordem) return true;
        }
        return false;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_route_delivery, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(items.get(position), actions);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        private final TextView sequence;
        private final TextView recipient;
        private final TextView status;
        private final TextView order;
        private final TextView address;
        private final TextView reference;
        private final TextView evidence;
        private final MaterialButton navigate;
        private final MaterialButton confirm;

        Holder(View view) {
            super(view);
            sequence = view.findViewById(R.id.sequence);
            recipient = view.findViewById(R.id.recipient);
            status = view.findViewById(R.id.status);
            order = view.findViewById(R.id.order);
            address = view.findViewById(R.id.address);
            reference = view.findViewById(R.id.reference);
            evidence = view.findViewById(R.id.evidence);
            navigate = view.findViewById(R.id.navigate);
            confirm = view.findViewById(R.id.confirm);
        }

        void bind(EntregaRota.Parada item, Actions actions) {
            sequence.setText(String.valueOf(item.ordem));
            recipient.setText(text(item.nomeDestinatario, "Destinatário não informado"));
            status.setText(item.descricaoSituacao());

            // pendente and entregue are computed separately. A stop that is neither pending nor
            // "ET" gets the pending colours but hides the confirm button and shows its photo
            // summary.
            boolean pendente = item.pendente();
            boolean entregue = "ET".equalsIgnoreCase(item.situacao);
            status.setBackgroundResource(entregue ? R.drawable.bg_status_open : R.drawable.bg_status_pending);
            status.setTextColor(ContextCompat.getColor(itemView.getContext(),
                    entregue ? R.color.frota_status_open_text : R.color.frota_status_pending_text));

            order.setText(item.numeroPedido == null || item.numeroPedido.trim().isEmpty()
                    ? "Pedido não informado" : "Pedido " + item.numeroPedido.trim());
            address.setText(text(item.enderecoFormatado, "Endereço não informado"));

            // Visibility is set in both branches because holders are recycled. A row reused from a
            // stop with no reference would otherwise stay hidden.
            if (item.pontoReferencia == null || item.pontoReferencia.trim().isEmpty()) {
                reference.setVisibility(View.GONE);
            } else {
                reference.setVisibility(View.VISIBLE);
                reference.setText("Referência: " + item.pontoReferencia.trim());
            }

            // Pending stops show their item count, with a null list counted as 0, e.g. "3 item(ns)
            // • aguardando confirmação". Other stops show a photo count plus an optional sequence
            // marker, e.g. "2 foto(s) • fora da sequência".
            if (pendente) {
                evidence.setText((item.itens == null ? 0 : item.itens.size()) + " item(ns) • aguardando confirmação");
            } else {
                String sequencia = item.foraSequencia ? " • fora da sequência" : "";
                evidence.setText(item.quantidadeFotos + " foto(s)" + sequencia);
            }

            // Listeners are reassigned on every bind so a recycled holder always reports the stop
            // it currently shows.
            navigate.setOnClickListener(view -> actions.navigate(item));
            confirm.setVisibility(pendente ? View.VISIBLE : View.GONE);
            confirm.setOnClickListener(view -> actions.confirm(item));
            itemView.setOnClickListener(view -> actions.details(item));
        }

        /**
         * Returns the trimmed value, or the fallback when the value is null or only whitespace.
         */
        private static String text(String value, String fallback) {
            return value != null && !value.trim().isEmpty() ? value.trim() : fallback;
        }
    }
}
