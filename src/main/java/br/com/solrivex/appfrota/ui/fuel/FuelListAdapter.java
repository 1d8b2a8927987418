/*
 * RecyclerView adapter that shows fuel entries as read-only rows. submit copies the given list
 * into the adapter's own list and redraws everything. Each Holder looks up its five text views
 * once and fills them in bind from one entry, with dashes for blank fields.
 */
package br.com.solrivex.appfrota.ui.fuel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.AbastecimentoResumo;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only rows of fuel entries, formatted by AbastecimentoResumo's own helpers.
 */
final class FuelListAdapter extends RecyclerView.Adapter<FuelListAdapter.Holder> {
    /**
     * Owned copy, so later changes to the caller's list do not reach the adapter until the next
     * submit.
     */
    private final List<AbastecimentoResumo> items = new ArrayList<>();

    /**
     * Replaces the whole list; null empties it.
     */
    void submit(List<AbastecimentoResumo> values) {
        items.clear();
        if (values != null) items.addAll(values);
        // No diffing: every visible row is bound again.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fuel_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        private final TextView number, date, fuel, supplier, values;

        Holder(View view) {
            super(view);
            number = view.findViewById(R.id.fuelNumber);
            date = view.findViewById(R.id.fuelDate);
            fuel = view.findViewById(R.id.fuelDescription);
            supplier = view.findViewById(R.id.fuelSupplier);
            values = view.findViewById(R.id.fuelValues);
        }

        void bind(AbastecimentoResumo item) {
            number.setText("Abastecimento " + item.numeroFormatado());
            // The time is cut to HH:mm when the reply carries seconds.
            String time = item.hora == null ? "" : item.hora.length() > 5 ? item.hora.substring(0, 5) : item.hora;
            // E.g. hora "08:05:59" gives "08:05"; a null hora leaves the date on its own, with no
            // trailing space.
            date.setText(item.dataFormatada() + (time.isEmpty() ? "" : " " + time));
            // A missing km shows as "Km -".
            fuel.setText(textOrDash(item.combustivel) + "  •  " + item.litrosFormatados()
                    + "  •  Km " + (item.km == null ? "-" : item.km));
            supplier.setText("Fornecedor: " + textOrDash(item.fornecedor)
                    + "  •  Recibo: " + textOrDash(item.numeroRecibo));
            // Both amounts go through the entry's own dinheiro, so they are formatted the same
            // way.
            values.setText("Unitário " + item.dinheiro(item.valorUnitario)
                    + "  •  Total " + item.dinheiro(item.valorTotal));
        }

        private static String textOrDash(String value) {
            // Null or whitespace-only text becomes "-"; other text is shown trimmed.
            return value == null || value.trim().isEmpty() ? "-" : value.trim();
        }
    }
}
