/*
 * Compound view combining a query field, a count line, a status line and a RecyclerView of
 * suppliers. Every text change is trimmed and forwarded to the query listener, and under 2
 * characters the view itself clears the list and shows the hint. The owner drives the other states
 * through showLoading, setSuppliers and showError. Each of these rewrites the shared suppliers
 * list that the adapter reads, then notifies the adapter. Tapping a row hands that row's supplier
 * to the selection listener.
 */
package br.com.solrivex.appfrota.ui.supplier;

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
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.Fornecedor;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Componente de pesquisa de fornecedores com a lista de resultados.
 */
public class SupplierSearchView extends LinearLayout {

    /**
     * Receives the trimmed text on every change, including values shorter than 2 characters.
     */
    public interface OnQueryChangedListener {
        void onQueryChanged(@NonNull String query);
    }

    public interface OnSupplierSelectedListener {
        void onSupplierSelected(@NonNull Fornecedor supplier);
    }

    private final TextInputEditText query;
    private final TextView count;
    private final TextView empty;
    /**
     * Backing list read by the adapter; each change here is followed by notifyDataSetChanged so
     * the list and the rows stay in step.
     */
    private final List<Fornecedor> suppliers = new ArrayList<>();
    private final SupplierAdapter adapter = new SupplierAdapter();
    private OnQueryChangedListener queryListener;
    private OnSupplierSelectedListener selectionListener;

    public SupplierSearchView(Context context) { this(context, null); }

    public SupplierSearchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true makes the layout's views children of this LinearLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_supplier_search, this, true);
        query = findViewById(R.id.supplierSearchQuery);
        count = findViewById(R.id.supplierSearchCount);
        empty = findViewById(R.id.supplierSearchEmpty);
        RecyclerView results = findViewById(R.id.supplierSearchResults);
        results.setLayoutManager(new LinearLayoutManager(context));
        results.setAdapter(adapter);
        results.setNestedScrollingEnabled(true);
        // Initial state before anything is typed.
        showMinimumCharactersMessage();

        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Trimmed, so "  a " counts as one character.
                String value = text == null ? "" : text.toString().trim();
                if (value.length() < 2) {
                    suppliers.clear();
                    adapter.notifyDataSetChanged();
                    showMinimumCharactersMessage();
                }
                // Called for short values too, so the owner can cancel work for an older query.
                if (queryListener != null) {
                    queryListener.onQueryChanged(value);
                }
            }

            @Override public void afterTextChanged(Editable editable) { }
        });
    }

    public void setSuppliers(@Nullable List<Fornecedor> data) {
        // Null data is treated as an empty result.
        suppliers.clear();
        if (data != null) {
            suppliers.addAll(data);
        }
        adapter.notifyDataSetChanged();
        empty.setVisibility(suppliers.isEmpty() ? VISIBLE : GONE);
        empty.setText("Nenhum fornecedor encontrado.");
        // Only exactly 1 uses the singular; 0 reads "0 fornecedores encontrados".
        count.setText(suppliers.size() == 1
                ? "1 fornecedor encontrado"
                : suppliers.size() + " fornecedores encontrados");
    }

    @NonNull
    public String getQuery() {
        // Trimmed the same way as the value sent to the listener, so equals comparisons against it
        // hold.
        return query.getText() == null ? "" : query.getText().toString().trim();
    }

    public void showLoading() {
        // Clears old rows so stale results are not shown while the request runs.
        suppliers.clear();
        adapter.notifyDataSetChanged();
        empty.setVisibility(VISIBLE);
        empty.setText("Consultando fornecedores...");
        count.setText("Pesquisa em andamento");
    }

    public void showError(@Nullable String message) {
        suppliers.clear();
        adapter.notifyDataSetChanged();
        empty.setVisibility(VISIBLE);
        // A null message falls back to a generic text.
        empty.setText(message == null ? "Não foi possível consultar os fornecedores." : message);
        count.setText("Consulta não concluída");
    }

    public void setOnQueryChangedListener(@Nullable OnQueryChangedListener listener) {
        this.queryListener = listener;
    }

    public void setOnSupplierSelectedListener(@Nullable OnSupplierSelectedListener listener) {
        this.selectionListener = listener;
    }

    private void showMinimumCharactersMessage() {
        empty.setVisibility(VISIBLE);
        empty.setText("Digite pelo menos 2 caracteres para pesquisar.");
        count.setText("A pesquisa será feita por nome, fantasia ou CNPJ");
    }

    private static String shown(@Nullable String value) {
        // Null or blank values show a dash so a row never has an empty line.
        return value == null || value.trim().isEmpty() ? "—" : value.trim();
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density; at density 2.75, dp(1) rounds to 3.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the views of one row so binding does not search the row again.
     */
    private static final class SupplierHolder extends RecyclerView.ViewHolder {
        final MaterialCardView card;
        final TextView fantasy;
        final TextView name;
        final TextView cnpj;

        SupplierHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.supplierCard);
            fantasy = itemView.findViewById(R.id.supplierFantasy);
            name = itemView.findViewById(R.id.supplierName);
            cnpj = itemView.findViewById(R.id.supplierCnpj);
        }
    }

    private final class SupplierAdapter extends RecyclerView.Adapter<SupplierHolder> {
        @NonNull
        @Override
        public SupplierHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SupplierHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_supplier_search, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SupplierHolder holder, int position) {
            Fornecedor supplier = suppliers.get(position);
            holder.fantasy.setText(shown(supplier.fantasia));
            holder.name.setText(shown(supplier.nome));
            holder.cnpj.setText(shown(supplier.cnpj));
            // Stroke is reapplied on every bind, so recycled cards always get the same border.
            holder.card.setStrokeColor(getResources().getColor(R.color.frota_border, getContext().getTheme()));
            holder.card.setStrokeWidth(dp(1));
            // The listener captures this binding's supplier and is replaced on each rebind, so a
            // recycled row never reports a previous supplier.
            holder.itemView.setOnClickListener(view -> {
                if (selectionListener != null) {
                    selectionListener.onSupplierSelected(supplier);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list directly, which is why every change to it needs a notify call.
            return suppliers.size();
        }
    }
}
