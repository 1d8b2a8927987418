/*
 * Lets the user pick a fleet vehicle and stores the pick locally. load fetches the company's
 * vehicles and passes them to VehicleSearchView along with the stored vehicle's id, so that
 * vehicle starts highlighted. save copies the view's current pick into a SelectedVehicleEntity,
 * writes it through dao and closes the screen.
 */
package br.com.solrivex.appfrota.ui.vehicle;

import android.os.Bundle;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.data.SelectedVehicleEntity;
import br.com.solrivex.appfrota.model.Veiculo;
import br.com.solrivex.appfrota.ui.common.BaseActivity;

public class VehiclePickerActivity extends BaseActivity {
    private VehicleSearchView vehicleSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When requireSession returns false, setup stops before the layout is set, so no views are
        // bound and no request is sent.
        if (!requireSession()) return;
        setContentView(R.layout.activity_vehicle_picker);
        vehicleSearch = findViewById(R.id.vehicleSearch);
        // Tapping a different vehicle saves and closes at once. Tapping the one already
        // highlighted fires no event, so the save button covers that case.
        vehicleSearch.setOnVehicleSelectedListener(vehicle -> save());
        findViewById(R.id.refresh).setOnClickListener(v -> load());
        findViewById(R.id.save).setOnClickListener(v -> save());
        findViewById(R.id.back).setOnClickListener(v -> finish());
        load();
    }

    private void load() {
        api.veiculos(session.idEmpresa, true).enqueue(callback(data ->
                vehicleSearch.setVehicles(data,
                        selectedVehicle == null ? null : selectedVehicle.idVeiculo)));
    }

    private void save() {
        Veiculo vehicle = vehicleSearch.getSelectedVehicle();
        if (vehicle == null) {
            alert("Veículo", "Pesquise e selecione um veículo.");
            return;
        }
        // Only these four fields are copied.
        SelectedVehicleEntity stored = new SelectedVehicleEntity();
        stored.idVeiculo = vehicle.idVeiculo;
        stored.descricao = vehicle.descricao;
        stored.placa = vehicle.placa;
        stored.codFrota = vehicle.codFrota;
        dao.saveVehicle(stored);
        finish();
    }
}
