/*
 * Lists trips as cards whose content and main button depend on whether the trip is executing.
 * submit replaces the list. bind checks resolvedSituacao for "EXE" and takes one of two branches.
 * An executing trip shows its departure time, starting km, a deliveries button and a close action.
 * Any other trip shows its planned departure and return dates and an execute action. Taps go to
 * the Actions callback supplied at construction.
 */
package br.com.solrivex.appfrota.ui.trip;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.Viagem;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

final class TripAdapter extends RecyclerView.Adapter<TripAdapter.Holder> {

    /**
     * Implemented by the owner. deliveries and close are only wired for executing trips, and
     * execute only for the others.
     */
    interface Actions {
        void deliveries(Viagem item);

        void execute(Viagem item);

        void close(Viagem item);
    }

    private final List<Viagem> items = new ArrayList<>();
    private final Actions actions;

    TripAdapter(Actions actions) {
        this.actions = actions;
    }

    /**
     * Copies values into the adapter's list, treating null as empty, then redraws every row.
     */
    void submit(List<Viagem> values) {
        items.clear();
        if (values != null) {
            items.addAll(values);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_trip, parent, false));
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
        private final TextView number;
        private final TextView status;
        private final TextView destination;
        private final TextView driver;
        private final TextView schedule;
        private final TextView kmInfo;
        private final MaterialButton action;
        private final MaterialButton deliveries;

        Holder(View view) {
            super(view);
            number = view.findViewById(R.id.tripNumber);
            status = view.findViewById(R.id.status);
            destination = view.findViewById(R.id.destination);
            driver = view.findViewById(R.id.driverName);
            schedule = view.findViewById(R.id.schedule);
            kmInfo = view.findViewById(R.id.kmInfo);
            action = view.findViewById(R.id.action);
            deliveries = view.findViewById(R.id.deliveries);
        }

        void bind(Viagem item, Actions actions) {
            String situacao = item.resolvedSituacao();
            // The comparison ignores case, so "exe" also counts as executing. Any other status,
            // including null, takes the not-executing branch.
            boolean executando = "EXE".equalsIgnoreCase(situacao);

            Integer numero = item.resolvedCode();
            // The trip code is zero-padded to six digits, e.g. 42 becomes "Viagem 000042". A null
            // code shows "Viagem -".
            number.setText("Viagem " + (numero == null ? "-" : String.format("%06d", numero)));
            status.setText(item.statusDescription());
            status.setBackgroundResource(executando ? R.drawable.bg_status_progress : R.drawable.bg_status_open);
            status.setTextColor(ContextCompat.getColor(itemView.getContext(),
                    executando ? R.color.frota_status_progress_text : R.color.frota_status_open_text));
            destination.setText(item.destino == null || item.destino.trim().isEmpty()
                    ? "Destino não informado" : item.destino.trim());
            driver.setText("Motorista: " + item.driverName());

            // Each branch sets every view that differs between the two states, because a recycled
            // holder may last have shown a trip in the other state. The deliveries listener is
            // only set here, and the button is GONE otherwise, so it cannot be tapped then.
            if (executando) {
                deliveries.setVisibility(View.VISIBLE);
                deliveries.setOnClickListener(view -> actions.deliveries(item));
                schedule.setText("Saída: " + item.formattedDate(item.resolvedDeparture()));
                Integer kmInicial = item.resolvedStartKm();
                // A null starting km shows as "KM de saída: -".
                kmInfo.setText("KM de saída: " + (kmInicial == null ? "-" : kmInicial));
                action.setText("Fechar viagem");
                // The tint marks which action the button performs: graphite for closing, orange
                // for executing.
                action.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.frota_graphite)));
                action.setOnClickListener(view -> actions.close(item));
            } else {
                deliveries.setVisibility(View.GONE);
                // Both planned dates go into the schedule line, joined by a bullet separator.
                schedule.setText("Prevista: " + item.formattedDate(item.resolvedDeparturePlanned())
                        + "  •  Retorno: " + item.formattedDate(item.resolvedReturnPlanned()));
                kmInfo.setText("Aguardando execução");
                action.setText("Executar viagem");
                action.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.frota_orange)));
                action.setOnClickListener(view -> actions.execute(item));
            }
        }
    }
}
