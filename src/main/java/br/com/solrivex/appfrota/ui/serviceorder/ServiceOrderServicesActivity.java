/*
 * Lists the services of one service order, named by the idOs extra, with a count above the list.
 * onCreate checks the session and the id, and closes the screen when the id is missing or not
 * positive. It then builds the list and loads it once; nothing reloads it on resume.
 */
package br.com.solrivex.appfrota.ui.serviceorder;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.ui.common.BaseActivity;

public class ServiceOrderServicesActivity extends BaseActivity {
    public static final String EXTRA_ID_OS = "idOs";
    public static final String EXTRA_NUMERO_OS = "numeroOs";

    private int idOs;
    private View loading;
    private View emptyState;
    private TextView count;
    private ServiceOrderServiceViewAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!requireSession()) return;
        setContentView(R.layout.activity_service_order_services);
        idOs = getIntent().getIntExtra(EXTRA_ID_OS, 0);
        String number = getIntent().getStringExtra(EXTRA_NUMERO_OS);
        // getIntExtra returns 0 when the extra is absent, so that case also finishes.
        if (idOs <= 0) {
            finish();
            return;
        }

        TextView title = findViewById(R.id.title);
        title.setText("Serviços da O.S. " + (number == null ? "" : number));
        ((TextView) findViewById(R.id.vehicle)).setText(vehicleText());
        loading = findViewById(R.id.loading);
        emptyState = findViewById(R.id.emptyState);
        count = findViewById(R.id.count);

        RecyclerView recycler = findViewById(R.id.services);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ServiceOrderServiceViewAdapter();
        recycler.setAdapter(adapter);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        load();
    }

    private void load() {
        loading.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        // The order id comes before the company id in this call.
        api.servicosDaOs(idOs, session.idEmpresa).enqueue(callback(list -> {
            loading.setVisibility(View.GONE);
            adapter.submit(list);
            int total = list == null ? 0 : list.size();
            // Singular only for exactly one: 0 gives "0 serviços" and 3 gives "3 serviços".
            count.setText(total == 1 ? "1 serviço" : total + " serviços");
            emptyState.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
        }, message -> {
            loading.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            // On failure the count reads zero, even if earlier rows are still in the adapter.
            count.setText("0 serviços");
            alert("Serviços da O.S.", message);
        }));
    }
}
