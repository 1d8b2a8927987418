/*
 * Shows a searchable list of vehicles and tracks which one the user picked. setVehicles replaces
 * the full list and restores a selection by id, then reapplies the current query. Every keystroke
 * in the query field also reruns filter, which rebuilds filteredVehicles from allVehicles and
 * refreshes the adapter, count and empty label. The adapter draws rows from filteredVehicles and
 * highlights the row matching selectedVehicle. A tap updates that field and notifies the listener
 * only when the id changes.
 */
package br.com.solrivex.appfrota.ui.vehicle;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.Veiculo;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VehicleSearchView extends LinearLayout {
    public interface OnVehicleSelectedListener {
        void onVehicleSelected(Veiculo vehicle);
    }

    private final TextInputEditText query;
    private final TextView count;
    private final TextView empty;
    /**
     * Holds the full list from setVehicles, while filteredVehicles is the subset the adapter
     * actually shows.
     */
    private final List<Veiculo> allVehicles = new ArrayList<>();
    private final List<Veiculo> filteredVehicles = new ArrayList<>();
    private final VehicleAdapter adapter = new VehicleAdapter();
    /**
     * This can point at a vehicle that the current query hides, so getSelectedVehicle still
     * returns it even when no highlighted row is visible.
     */
    private Veiculo selectedVehicle;
    private OnVehicleSelectedListener listener;

    public VehicleSearchView(Context context) {
        this(context, null);
    }

    public VehicleSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_vehicle_search, this, true);
        query = findViewById(R.id.vehicleSearchQuery);
        RecyclerView results = findViewById(R.id.vehicleSearchResults);
        count = findViewById(R.id.vehicleSearchCount);
        empty = findViewById(R.id.vehicleSearchEmpty);
        results.setLayoutManager(new LinearLayoutManager(context));
        results.setAdapter(adapter);
        results.setNestedScrollingEnabled(true);
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s == null ? "" : s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * A null list clears everything. If selectedId matches no vehicle, the selection becomes null,
     * so a stale stored id quietly drops the highlight.
     */
    public void setVehicles(List<Veiculo> data, Integer selectedId) {
        allVehicles.clear();
        if (data != null) allVehicles.addAll(data);
        selectedVehicle = null;
        if (selectedId != null) {
            for (Veiculo vehicle : allVehicles) {
                if (vehicle.idVeiculo == selectedId) {
                    selectedVehicle = vehicle;
                    break;
                }
            }
        }
        // Reapplying the typed query keeps the user's search in effect after a reload instead of
        // showing the whole list.
        filter(query.getText() == null ? "" : query.getText().toString());
    }

    public Veiculo getSelectedVehicle() {
        return selectedVehicle;
    }

    public void setOnVehicleSelectedListener(OnVehicleSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * An empty or blank term keeps every vehicle. Otherwise a vehicle is kept when its plate,
     * fleet code or description contains the term as a substring, after both are normalised. For
     * example, the term "Sao" matches the description "Caminhão São Paulo" because both sides
     * become "sao".
     */
    private void filter(String term) {
        String normalized = searchable(term);
        filteredVehicles.clear();
        for (Veiculo vehicle : allVehicles) {
            if (normalized.isEmpty()
                    || searchable(vehicle.placa).contains(normalized)
                    || searchable(vehicle.codFrota).contains(normalized)
                    || searchable(vehicle.descricao).contains(normalized)) {
                filteredVehicles.add(vehicle);
            }
        }
        adapter.notifyDataSetChanged();
        empty.setVisibility(filteredVehicles.isEmpty() ? VISIBLE : GONE);
        // Only a size of exactly 1 uses the singular text, so zero results read "0 veículos
        // encontrados".
        count.setText(filteredVehicles.size() == 1
                ? "1 veículo encontrado"
                : filteredVehicles.size() + " veículos encontrados");
    }

    // Accent- and case-insensitive form used for matching.
    private static String searchable(String value) {
        if (value == null) return "";
        // NFD splits each accented letter into a base letter plus combining marks, and the regex
        // then strips those marks, so "Ônibus" becomes "onibus" before it is trimmed and
        // lowercased.
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
        return normalized.replaceAll("\\p{M}+", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Null or blank fields are shown as a dash, so an empty row cell never looks like missing
     * layout.
     */
    private static String shown(String value) {
        return value == null || value.trim().isEmpty() ? "—" : value.trim();
    }

    /**
     * Converts dp to pixels using the screen density; at density 2.0, dp(2) returns 4.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class VehicleAdapter extends RecyclerView.Adapter<VehicleHolder> {
        @NonNull
        @Override
        public VehicleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_vehicle_search, parent, false);
            return new VehicleHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VehicleHolder holder, int position) {
            Veiculo vehicle = filteredVehicles.get(position);
            holder.plate.setText(shown(vehicle.placa));
            holder.fleetCode.setText(shown(vehicle.codFrota));
            holder.description.setText(shown(vehicle.descricao));

            // Selection is compared by id rather than by object, so the highlight still applies to
            // the fresh objects created by a reload.
            boolean selected = selectedVehicle != null && selectedVehicle.idVeiculo == vehicle.idVeiculo;
            holder.card.setStrokeColor(getResources().getColor(
                    selected ? R.color.frota_orange : R.color.frota_border,
                    getContext().getTheme()));
            holder.card.setStrokeWidth(dp(selected ? 2 : 1));
            holder.itemView.setSelected(selected);
            // The lambda captures this row's vehicle. A full notifyDataSetChanged then redraws
            // every row, so the old highlight clears and the new one appears.
            holder.itemView.setOnClickListener(view -> {
                // -1 stands for "nothing selected", so the first tap always counts as a change and
                // notifies the listener.
                int previousId = selectedVehicle == null ? -1 : selectedVehicle.idVeiculo;
                selectedVehicle = vehicle;
                notifyDataSetChanged();
                if (listener != null && previousId != vehicle.idVeiculo) {
                    listener.onVehicleSelected(vehicle);
                }
            });
        }

        @Override
        public int getItemCount() {
            return filteredVehicles.size();
        }
    }

    /**
     * Looks up the card and its three text views once per inflated row, so binding a recycled row
     * does no repeated findViewById calls.
     */
    private static final class VehicleHolder extends RecyclerView.ViewHolder {
        final MaterialCardView card;
        final TextView plate;
        final TextView fleetCode;
        final TextView description;

        VehicleHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.vehicleCard);
            plate = itemView.findViewById(R.id.vehiclePlate);
            fleetCode = itemView.findViewById(R.id.vehicleFleetCode);
            description = itemView.findViewById(R.id.vehicleDescription);
        }
    }
}
