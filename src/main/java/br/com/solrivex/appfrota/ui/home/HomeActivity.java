package br.com.solrivex.appfrota.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.api.ApiClient;
import br.com.solrivex.appfrota.location.VehicleLocationService;
import br.com.solrivex.appfrota.model.MobileRefreshRequest;
import br.com.solrivex.appfrota.security.SessionManager;
import br.com.solrivex.appfrota.ui.common.BaseActivity;
import br.com.solrivex.appfrota.ui.fuel.FuelListActivity;
import br.com.solrivex.appfrota.ui.login.LoginActivity;
import br.com.solrivex.appfrota.ui.rental.RentalsActivity;
import br.com.solrivex.appfrota.ui.serviceorder.ServiceOrderListActivity;
import br.com.solrivex.appfrota.ui.trip.TripMovementActivity;
import br.com.solrivex.appfrota.ui.trip.TripsActivity;
import br.com.solrivex.appfrota.ui.vehicle.VehiclePickerActivity;

/**
 * Hub after login: who is signed in, the vehicle in use, the driver's licence alert and the way to
 * every screen.
 */
public class HomeActivity extends BaseActivity {
    private TextView vehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!requireSession()) return;
        setContentView(R.layout.activity_home);
        ((TextView) findViewById(R.id.user)).setText(session.nomeUsuario);
        vehicle = findViewById(R.id.vehicle);
        findViewById(R.id.chooseVehicle).setOnClickListener(v -> startActivity(new Intent(this, VehiclePickerActivity.class)));
        findViewById(R.id.trips).setOnClickListener(v -> startActivity(new Intent(this, TripsActivity.class)));
        findViewById(R.id.startTrip).setOnClickListener(v -> startActivity(new Intent(this, TripMovementActivity.class).putExtra(TripMovementActivity.STATUS, "AB")));
        findViewById(R.id.returnTrip).setOnClickListener(v -> startActivity(new Intent(this, TripMovementActivity.class).putExtra(TripMovementActivity.STATUS, "EXE")));
        findViewById(R.id.fuel).setOnClickListener(v -> startActivity(new Intent(this, FuelListActivity.class)));
        findViewById(R.id.serviceOrders).setOnClickListener(v -> startActivity(new Intent(this, ServiceOrderListActivity.class)));
        findViewById(R.id.rentals).setOnClickListener(v -> startActivity(new Intent(this, RentalsActivity.class)));
        findViewById(R.id.logout).setOnClickListener(v -> logout());
        // A trip still marked active resumes its location sharing after a restart or a new login.
        VehicleLocationService.restore(this);
        checkCnh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, so a vehicle chosen in the picker shows at once. vehicle is
        // null when onCreate returned early.
        if (vehicle == null) return;
        selectedVehicle = dao.getVehicle();
        vehicle.setText(vehicleText());
    }

    /**
     * Only a user linked to a driver has a licence to check.
     */
    private void checkCnh() {
        if (session.idMotorista == null || session.idMotorista <= 0) return;
        api.alertaCnh(session.idEmpresa, session.idFunc, session.idMotorista).enqueue(callback(cnh -> {
            if (cnh != null && cnh.possuiAlerta) alert(cnh.vencida() ? "CNH vencida" : "CNH a vencer", cnh.mensagem);
        }));
    }

    /**
     * The stored session is cleared and the login opens whatever the server answers.
     * The call goes without the session, so that no token refresh consumes the token being revoked.
     */
    private void logout() {
        findViewById(R.id.logout).setEnabled(false);
        ApiClient.create(ApiClient.baseUrl(), null).logout(new MobileRefreshRequest(new SessionManager(this).currentRefreshToken()))
                .enqueue(callback(result -> openLogin(), message -> openLogin()));
    }

    private void openLogin() {
        dao.clearSession();
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
