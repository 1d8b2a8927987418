/*
 * Shows the login form, or skips it when SessionManager reports a usable session and goes straight
 * to HomeActivity. On submit, the credentials go to the API. A non-null reply is copied into a
 * SessionEntity and passed to SessionManager together with the raw result. Any current vehicle in
 * the reply is then stored through dao before home opens. A failure at any step re-enables the
 * button and shows an alert, leaving the user on this screen.
 */
package br.com.solrivex.appfrota.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.api.ApiClient;
import br.com.solrivex.appfrota.data.SelectedVehicleEntity;
import br.com.solrivex.appfrota.data.SessionEntity;
import br.com.solrivex.appfrota.model.LoginRequest;
import br.com.solrivex.appfrota.security.SessionManager;
import br.com.solrivex.appfrota.ui.common.BaseActivity;
import br.com.solrivex.appfrota.ui.home.HomeActivity;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is already in effect when the window and
        // layout are created.
        setTheme(R.style.Theme_AppFrota);
        super.onCreate(savedInstanceState);
        if (new SessionManager(this).hasUsableSession()) {
            openHome();
            return;
        }
        // A session object that exists but is not usable is cleared here, so the form starts from
        // a clean state.
        if (session != null) {
            dao.clearSession();
            session = null;
        }

        setContentView(R.layout.activity_login);
        ((TextView) findViewById(R.id.appVersion)).setText("Versão " + appVersionName());
        EditText login = findViewById(R.id.login);
        EditText password = findViewById(R.id.password);
        Button enter = findViewById(R.id.enter);

        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        enter.setOnClickListener(v -> {
            if (empty(login) || empty(password)) {
                alert("Login", "Informe login e senha.");
                return;
            }

            LoginRequest request = new LoginRequest();
            request.login = value(login);
            request.senha = value(password);
            // Disabled until the call finishes so repeated taps cannot send several login
            // requests; both callbacks re-enable it.
            enter.setEnabled(false);
            api = ApiClient.create(ApiClient.baseUrl(), null);

            api.login(request).enqueue(callback(result -> {
                enter.setEnabled(true);
                if (result == null) {
                    alert("Login", "Resposta vazia da API.");
                    return;
                }

                SessionEntity entity = new SessionEntity();
                entity.login = request.login;
                entity.nomeUsuario = result.nomeUsuario;
                entity.idEmpresa = result.idEmpresa;
                entity.idFilial = result.idFilial;
                entity.idFunc = result.idFunc;
                entity.idMotorista = result.idMotorista;
                // If saving the login throws, its message is shown and neither the vehicle nor the
                // home screen is reached.
                try {
                    new SessionManager(this).saveLogin(entity, result);
                } catch (RuntimeException error) {
                    alert("Login", error.getMessage());
                    return;
                }

                // Only a positive vehicle id is stored; null or zero means the reply carried no
                // current vehicle.
                if (result.idVeiculoAtual != null && result.idVeiculoAtual > 0) {
                    SelectedVehicleEntity vehicle = new SelectedVehicleEntity();
                    vehicle.idVeiculo = result.idVeiculoAtual;
                    vehicle.descricao = result.descVeiculoAtual;
                    dao.saveVehicle(vehicle);
                }

                openHome();
            }, error -> {
                enter.setEnabled(true);
                alert("Login", error);
            }));
        });
    }

    private void openHome() {
        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from home does not
        // return to this screen.
        startActivity(new Intent(this, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /** Usa o nome de versão publicado pelo APK atual. */
    private String appVersionName() {
        try {
            String version = getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .versionName;
            // A null or blank versionName, or any exception during the lookup, is shown as a dash.
            return version == null || version.trim().isEmpty() ? "-" : version;
        } catch (Exception ignored) {
            return "-";
        }
    }
}
