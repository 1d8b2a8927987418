/*
 * Lists the open service orders of the vehicle chosen in the session and sends each row action to
 * the matching service-order screen. onCreate returns without building the screen when
 * requireSession fails, and also finishes when requireVehicle fails; otherwise it wires the list
 * and the buttons. load asks for orders in statuses AB and EXE and runs on every onResume, so the
 * list refreshes after returning from the add or edit screen. Each action starts its screen with
 * the order's idOs and numeroOs extras, under that screen's own keys.
 */
package br.com.solrivex.appfrota.ui.serviceorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.OrdemServicoResumo;
import br.com.solrivex.appfrota.ui.common.BaseActivity;

public class ServiceOrderListActivity extends BaseActivity implements ServiceOrderAdapter.Actions {
    private ServiceOrderAdapter adapter;
    private View loading, emptyState;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here happens before setContentView, so no view fields and no adapter are set
        // up on this path.
        if (!requireSession()) return;
        if (!requireVehicle()) { finish(); return; }
        setContentView(R.layout.activity_service_order_list);
        ((TextView) findViewById(R.id.vehicle)).setText(vehicleText() + "\nSituação: Em aberto");
        loading = findViewById(R.id.loading);
        emptyState = findViewById(R.id.emptyState);
        RecyclerView recycler = findViewById(R.id.orders);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ServiceOrderAdapter(this);
        recycler.setAdapter(adapter);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.refresh).setOnClickListener(v -> load());
        findViewById(R.id.add).setOnClickListener(v -> startActivity(new Intent(this, ServiceOrderActivity.class)));
    }

    @Override protected void onResume() {
        super.onResume();
        // adapter is still null when onCreate returned early, and load would then touch unset
        // views. The first load of a normal start also happens here, not in onCreate.
        if (adapter != null) load();
    }

    private void load() {
        // The spinner shows and the empty message hides while the request runs. The first handler
        // receives the returned list and the second receives an error message.
        loading.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        // The status filter is a single comma-joined string that asks for both AB and EXE orders.
        api.ordensServicoAbertas(session.idEmpresa, selectedVehicle.idVeiculo, "AB,EXE").enqueue(callback(list -> {
            loading.setVisibility(View.GONE);
            adapter.submit(list);
            // A null list and an empty list both show the empty state.
            emptyState.setVisibility(list == null || list.isEmpty() ? View.VISIBLE : View.GONE);
        }, message -> {
            loading.setVisibility(View.GONE);
            // On failure the adapter keeps whatever rows it held before, and the empty state is
            // shown alongside the alert.
            emptyState.setVisibility(View.VISIBLE);
            alert("Ordens de serviço", message);
        }));
    }

    @Override public void edit(OrdemServicoResumo order) {
        // Only orders whose situacao is AB, in any case, may be edited, and a null situacao also
        // gets the alert. Orders in EXE can still open services, photos and share.
        if (!"AB".equalsIgnoreCase(order.situacao)) {
            alert("Alterar O.S.", "Somente uma O.S. em aberto pode ser alterada.");
            return;
        }
        Intent intent = new Intent(this, ServiceOrderActivity.class);
        intent.putExtra(ServiceOrderActivity.EXTRA_ID_OS, order.idOs);
        intent.putExtra(ServiceOrderActivity.EXTRA_NUMERO_OS, order.numeroOs);
        startActivity(intent);
    }

    @Override public void services(OrdemServicoResumo order) {
        Intent intent = new Intent(this, ServiceOrderServicesActivity.class);
        intent.putExtra(ServiceOrderServicesActivity.EXTRA_ID_OS, order.idOs);
        intent.putExtra(ServiceOrderServicesActivity.EXTRA_NUMERO_OS, order.numeroOs);
        startActivity(intent);
    }

    @Override public void photos(OrdemServicoResumo order) {
        Intent intent = new Intent(this, ServiceOrderPhotosActivity.class);
        intent.putExtra(ServiceOrderPhotosActivity.EXTRA_ID_OS, order.idOs);
        intent.putExtra(ServiceOrderPhotosActivity.EXTRA_NUMERO_OS, order.numeroOs);
        startActivity(intent);
    }

    @Override public void share(OrdemServicoResumo order) {
        Intent intent = new Intent(this, ServiceOrderShareActivity.class);
        intent.putExtra(ServiceOrderShareActivity.EXTRA_ID_OS, order.idOs);
        intent.putExtra(ServiceOrderShareActivity.EXTRA_NUMERO_OS, order.numeroOs);
        startActivity(intent);
    }
}
