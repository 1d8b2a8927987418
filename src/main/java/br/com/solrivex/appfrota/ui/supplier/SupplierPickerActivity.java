/*
 * Lets the user search suppliers through the API and returns the tapped one as this activity's
 * result. Query changes from the search view are debounced on the main thread. Each search sends
 * the company id, the usage string given to createIntent and the query. Responses are applied only
 * if the field still holds the same query, so late answers for older text are dropped. The caller
 * reads the result with supplierFromResult, which rebuilds a Fornecedor from the private extra
 * keys.
 */
package br.com.solrivex.appfrota.ui.supplier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.annotation.Nullable;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.Fornecedor;
import br.com.solrivex.appfrota.ui.common.BaseActivity;

/**
 * Tela de pesquisa remota de fornecedores.
 */
public class SupplierPickerActivity extends BaseActivity {
    /**
     * Result keys are private, so callers can read the result only through supplierFromResult.
     */
    private static final String EXTRA_USAGE = "usage";
    private static final String EXTRA_ID = "supplierId";
    private static final String EXTRA_NAME = "supplierName";
    private static final String EXTRA_FANTASY = "supplierFantasy";
    private static final String EXTRA_CNPJ = "supplierCnpj";
    private static final String EXTRA_CATEGORY = "supplierCategory";
    private static final String EXTRA_USES_SERVICE_ORDER = "supplierUsesServiceOrder";
    private static final String EXTRA_USES_FUEL = "supplierUsesFuel";

    /**
     * Wait after the last keystroke before querying.
     */
    private static final long SEARCH_DELAY_MS = 400;

    /**
     * Main-looper handler, so the delayed search runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SupplierSearchView search;
    /**
     * The one search still waiting to run; scheduling a new one always cancels this first.
     */
    private Runnable pendingSearch;
    private String usage;

    public static Intent createIntent(Context context, String usage) {
        return new Intent(context, SupplierPickerActivity.class)
                .putExtra(EXTRA_USAGE, usage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!requireSession()) {
            return;
        }

        setContentView(R.layout.activity_supplier_picker);
        usage = getIntent().getStringExtra(EXTRA_USAGE);
        search = findViewById(R.id.supplierSearch);
        search.setOnQueryChangedListener(this::scheduleSearch);
        search.setOnSupplierSelectedListener(this::returnSupplier);
        findViewById(R.id.back).setOnClickListener(view -> finish());
    }

    @Override
    protected void onDestroy() {
        // Drops a waiting search so it cannot run after the activity is destroyed.
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        super.onDestroy();
    }

    private void scheduleSearch(String query) {
        // Cancelling happens before the length check, so shortening the text below 2 characters
        // also cancels a waiting search; typing "ab" then "abc" within 400 ms queries only "abc".
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        if (query.length() < 2) {
            return;
        }
        pendingSearch = () -> search(query);
        handler.postDelayed(pendingSearch, SEARCH_DELAY_MS);
    }

    private void search(String query) {
        // Checked again at run time in case the text changed after this search was scheduled.
        if (!query.equals(search.getQuery()) || query.length() < 2) {
            return;
        }
        search.showLoading();
        api.fornecedores(session.idEmpresa, usage, query).enqueue(callback(data -> {
            // A response for "ab" that arrives after the field reads "abc" is ignored, leaving the
            // loading state from the newer search.
            if (query.equals(search.getQuery())) {
                search.setSuppliers(data);
            }
        }, message -> {
            if (query.equals(search.getQuery())) {
                search.showError(message);
            }
        }));
    }

    private void returnSupplier(Fornecedor supplier) {
        Intent data = new Intent();
        // Stored as an int extra; supplierFromResult rejects a value of 0 or less.
        data.putExtra(EXTRA_ID, supplier.resolvedId());
        data.putExtra(EXTRA_NAME, supplier.nome);
        data.putExtra(EXTRA_FANTASY, supplier.fantasia);
        data.putExtra(EXTRA_CNPJ, supplier.cnpj);
        data.putExtra(EXTRA_CATEGORY, supplier.descCateg);
        data.putExtra(EXTRA_USES_SERVICE_ORDER, supplier.usaOs);
        data.putExtra(EXTRA_USES_FUEL, supplier.usaAbastecimento);
        setResult(RESULT_OK, data);
        finish();
    }

    @Nullable
    public static Fornecedor supplierFromResult(ActivityResult result) {
        // Null when the picker was cancelled or returned no data.
        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
            return null;
        }
        Intent data = result.getData();
        // A missing id reads as 0 and is treated as no selection.
        int id = data.getIntExtra(EXTRA_ID, 0);
        if (id <= 0) {
            return null;
        }
        Fornecedor supplier = new Fornecedor();
        supplier.idForn = id;
        supplier.nome = data.getStringExtra(EXTRA_NAME);
        supplier.fantasia = data.getStringExtra(EXTRA_FANTASY);
        supplier.cnpj = data.getStringExtra(EXTRA_CNPJ);
        supplier.descCateg = data.getStringExtra(EXTRA_CATEGORY);
        supplier.usaOs = data.getBooleanExtra(EXTRA_USES_SERVICE_ORDER, false);
        supplier.usaAbastecimento = data.getBooleanExtra(EXTRA_USES_FUEL, false);
        return supplier;
    }
}
