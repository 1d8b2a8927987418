package br.com.solrivex.appfrota.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.solrivex.appfrota.api.ApiClient;
import br.com.solrivex.appfrota.api.ApiResponse;
import br.com.solrivex.appfrota.api.ApiService;
import br.com.solrivex.appfrota.data.AppDao;
import br.com.solrivex.appfrota.data.AppDatabase;
import br.com.solrivex.appfrota.data.SelectedVehicleEntity;
import br.com.solrivex.appfrota.data.SessionEntity;
import br.com.solrivex.appfrota.security.SessionManager;
import br.com.solrivex.appfrota.ui.login.LoginActivity;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the stored session, the selected vehicle, the dao and the signed-in api for every screen.
 * It neither redirects nor inflates; each screen decides with requireSession and requireVehicle.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected SessionEntity session;
    protected SelectedVehicleEntity selectedVehicle;
    protected AppDao dao;
    protected ApiService api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dao = AppDatabase.get(this).dao();
        session = dao.getSession();
        selectedVehicle = dao.getVehicle();
        api = ApiClient.create(this);
    }

    /**
     * Without a usable session the login opens on a new task and this screen finishes.
     */
    protected boolean requireSession() {
        if (session != null && new SessionManager(this).hasUsableSession()) return true;
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        return false;
    }

    /**
     * Only tells the user; the callers decide whether to finish.
     */
    protected boolean requireVehicle() {
        if (selectedVehicle != null && selectedVehicle.idVeiculo > 0) return true;
        toast("Selecione um veículo antes de continuar.");
        return false;
    }

    /**
     * One line, e.g. "Caminhão Volvo • ABC1D23 • Frota 012"; missing parts are left out.
     */
    protected String vehicleText() {
        if (selectedVehicle == null || selectedVehicle.idVeiculo <= 0) return "Nenhum veículo selecionado";
        StringBuilder text = new StringBuilder(blank(selectedVehicle.descricao)
                ? "Veículo " + selectedVehicle.idVeiculo : selectedVehicle.descricao.trim());
        if (!blank(selectedVehicle.placa)) text.append(" • ").append(selectedVehicle.placa.trim());
        if (!blank(selectedVehicle.codFrota)) text.append(" • Frota ").append(selectedVehicle.codFrota.trim());
        return text.toString();
    }

    protected void alert(String title, String message) {
        // A reply may arrive after the screen has closed, when no dialog can be shown.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(blank(message) ? "Não foi possível concluir a operação." : message)
                .setPositiveButton("OK", null)
                .show();
    }

    protected void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The trimmed text, never null.
     */
    protected String value(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * Null when the field does not hold a whole number.
     */
    protected Integer integer(EditText field) {
        try {
            return Integer.parseInt(value(field));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads ',' or '.' as the decimal mark, so "5,500" and "216.00" both parse. Blank or invalid
     * text gives 0.
     */
    protected double decimal(EditText field) {
        try {
            return Double.parseDouble(value(field).replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected boolean empty(EditText field) {
        return value(field).isEmpty();
    }

    /**
     * yyyy-MM-dd
     */
    protected String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * HH:mm
     */
    protected String nowTime() {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }

    /**
     * Failures are shown in an alert.
     */
    protected <T> Callback<ApiResponse<T>> callback(Consumer<T> ok) {
        return callback(ok, message -> alert("Atenção", message));
    }

    /**
     * ok receives dados, even null, when the reply is 2xx with sucesso; error receives the
     * server's mensagem, else the HTTP status or a connection message.
     */
    protected <T> Callback<ApiResponse<T>> callback(Consumer<T> ok, Consumer<String> error) {
        return new Callback<ApiResponse<T>>() {
            @Override
            public void onResponse(Call<ApiResponse<T>> call, Response<ApiResponse<T>> response) {
                ApiResponse<T> body = response.body();
                if (response.isSuccessful() && body != null && body.ok()) {
                    ok.accept(body.dados);
                    return;
                }
                String message = body == null ? errorMessage(response.errorBody()) : body.mensagem;
                error.accept(blank(message) ? "A API respondeu com erro (HTTP " + response.code() + ")." : message);
            }

            @Override
            public void onFailure(Call<ApiResponse<T>> call, Throwable cause) {
                error.accept("Não foi possível conectar à API. Verifique a conexão e tente novamente.");
            }
        };
    }

    /**
     * Error replies carry the same envelope; anything unreadable gives null.
     */
    private static String errorMessage(ResponseBody errorBody) {
        if (errorBody == null) return null;
        try {
            ApiResponse<?> envelope = new Gson().fromJson(errorBody.string(), ApiResponse.class);
            return envelope == null ? null : envelope.mensagem;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
