/*
 * Card showing the chosen supplier, or a search prompt when none is set; the owner supplies the
 * card's click action, and the clear button resets it to none. setSupplier picks a title and a
 * details line from the supplier's fields, and setSelectedSupplierId restores a selection known
 * only by id.
 */
package br.com.solrivex.appfrota.ui.supplier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.Fornecedor;

public class SupplierSelectionView extends LinearLayout {
    private final TextView title;
    private final TextView details;
    private final View clear;
    /**
     * Null means nothing is selected; getSelectedSupplier returns it as is.
     */
    private Fornecedor supplier;

    public SupplierSelectionView(Context context) {
        this(context, null);
    }

    public SupplierSelectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_supplier_selection, this, true);
        title = findViewById(R.id.supplierSelectionTitle);
        details = findViewById(R.id.supplierSelectionDetails);
        clear = findViewById(R.id.supplierSelectionClear);
        clear.setOnClickListener(view -> setSupplier(null));
    }

    public void setOnSearchClickListener(@Nullable OnClickListener listener) {
        findViewById(R.id.supplierSelectionCard).setOnClickListener(listener);
    }

    public void setSupplier(@Nullable Fornecedor value) {
        supplier = value;
        if (value == null) {
            title.setText("Pesquisar fornecedor");
            details.setText("Toque para consultar por nome, fantasia ou CNPJ");
            clear.setVisibility(View.GONE);
            return;
        }
        // Title prefers the fantasy name, then the legal name, then a numbered label; for example
        // fantasia "A", nome "B", cnpj "C" gives title "A" and details "B  •  C".
        String principal = nonEmpty(value.fantasia)
                ? supplier.fantasia
                : nonEmpty(supplier.nome) ? supplier.nome : "Fornecedor #" + supplier.resolvedId();
        title.setText(principal);
        StringBuilder secondary = new StringBuilder();
        // The legal name is repeated only when it differs from the title.
        if (nonEmpty(supplier.nome) && !supplier.nome.equals(principal)) {
            secondary.append(supplier.nome);
        }
        if (nonEmpty(supplier.cnpj)) {
            if (secondary.length() > 0) {
                secondary.append("  •  ");
            }
            secondary.append(supplier.cnpj);
        }
        details.setText(secondary.length() == 0 ? "Fornecedor selecionado" : secondary.toString());
        clear.setVisibility(View.VISIBLE);
    }

    @Nullable
    public Fornecedor getSelectedSupplier() {
        return supplier;
    }

    public void setSelectedSupplierId(@Nullable Integer supplierId) {
        // Null or non-positive ids clear the selection.
        if (supplierId == null || supplierId <= 0) {
            setSupplier(null);
        } else if (supplier == null || supplier.resolvedId() != supplierId) {
            // A different id gets a Fornecedor with only idForn, shown with the numbered title and
            // "Fornecedor selecionado"; the same id keeps the current object and its names.
            Fornecedor minimal = new Fornecedor();
            minimal.idForn = supplierId;
            setSupplier(minimal);
        }
    }

    private static boolean nonEmpty(@Nullable String value) {
        // Text made only of spaces counts as empty.
        return value != null && !value.trim().isEmpty();
    }
}
