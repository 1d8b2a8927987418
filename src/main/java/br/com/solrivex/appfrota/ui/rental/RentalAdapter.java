/*
 * Lists rentals as cards and routes each card's single button to the hosting screen through the
 * Actions callbacks. The caller replaces the whole list with submit. Every bind rewrites all text,
 * colors and the click listener from the rental's execution state, so recycled rows never keep
 * values from a previous item.
 */
package br.com.solrivex.appfrota.ui.rental;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.Locacao;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

final class RentalAdapter extends RecyclerView.Adapter<RentalAdapter.Holder> {
    /**
     * Callbacks chosen per row: execute for rentals not yet in execution, returnRental for rentals
     * already in execution.
     */
    interface Actions {
        void execute(Locacao rental);
        void returnRental(Locacao rental);
    }

    /**
     * The adapter's own list; submit copies the given elements into it, so later changes to the
     * caller's list are not shown until submit is called again.
     */
    private final List<Locacao> items = new ArrayList<>();
    private final Actions actions;

    RentalAdapter(Actions actions) {
        this.actions = actions;
    }

    /**
     * Replaces all rows, and a null list leaves the adapter empty; notifyDataSetChanged makes
     * every visible row rebind.
     */
    void submit(List<Locacao> values) {
        items.clear();
        if (values != null) items.addAll(values);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rental, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(items.get(position), actions);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        private final TextView number, status, client, destination, type, departure, returnInfo, kmInfo;
        private final MaterialButton action;

        Holder(View view) {
            super(view);
            number = view.findViewById(R.id.rentalNumber);
            status = view.findViewById(R.id.status);
            client = view.findViewById(R.id.client);
            destination = view.findViewById(R.id.destination);
            type = view.findViewById(R.id.rentalType);
            departure = view.findViewById(R.id.departure);
            returnInfo = view.findViewById(R.id.returnInfo);
            kmInfo = view.findViewById(R.id.kmInfo);
            action = view.findViewById(R.id.action);
        }

        void bind(Locacao item, Actions actions) {
            // This one flag drives the status badge colors, the button text and tint, and which
            // Actions method the button calls.
            boolean execution = item.emExecucao();
            number.setText("Locação " + item.numero());
            status.setText(item.situacaoDescricao());
            status.setBackgroundResource(execution ? R.drawable.bg_status_progress : R.drawable.bg_status_open);
            status.setTextColor(ContextCompat.getColor(itemView.getContext(),
                    execution ? R.color.frota_status_progress_text : R.color.frota_status_open_text));

            client.setText("Cliente: " + textOrDash(item.cliente));
            destination.setText("Destino: " + textOrDash(item.destino));
            type.setText("Tipo: " + item.tipoDescricao());
            departure.setText("Saída: " + item.dataHoraSaida());
            returnInfo.setText("Retorno: " + item.dataHoraRetorno());
            // A null starting KM is shown as a dash rather than the text null.
            kmInfo.setText("KM inicial: " + (item.kmInicial == null ? "-" : item.kmInicial));

            // Both branches set the listener, which matters because holders are reused; the lambda
            // captures this bind's item, so a click acts on the rental currently shown.
            if (execution) {
                action.setText("Registrar retorno");
                action.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.frota_graphite)));
                action.setOnClickListener(v -> actions.returnRental(item));
            } else {
                action.setText("Executar locação");
                action.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.frota_orange)));
                action.setOnClickListener(v -> actions.execute(item));
            }
        }

        private static String textOrDash(String value) {
            // Null, empty or whitespace-only text becomes a dash, and other text is shown trimmed,
            // so " X " appears as "X".
            return value == null || value.trim().isEmpty() ? "-" : value.trim();
        }
    }
}
