/*
 * Lists the open and in-progress trips for the session's driver and selected vehicle, and moves
 * each trip through a checklist, then a start or close dialog that posts to the API. An adapter
 * action calls openChecklist, which stores pendingTrip and pendingMoment; the checklist result
 * launcher reads them and opens the matching dialog. A successful start calls beginTracking, which
 * may park the trip id in trackingTripId until the permission result arrives. A successful close
 * stops VehicleLocationService. Both outcomes reload through load(), which also restarts sharing
 * for an executing trip.
 */
package br.com.solrivex.appfrota.ui.trip;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.location.VehicleLocationService;
import br.com.solrivex.appfrota.model.Viagem;
import br.com.solrivex.appfrota.model.ViagemFechamentoRequest;
import br.com.solrivex.appfrota.model.ViagemInicioRequest;
import br.com.solrivex.appfrota.ui.common.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TripsActivity extends BaseActivity implements TripAdapter.Actions {

    private TripAdapter adapter;
    private View loading;
    private View emptyState;
    /**
     * True only when the session has a driver id above zero; load() and onResume both refuse to
     * query without it.
     */
    private boolean driverAvailable;
    /**
     * Set by openChecklist and read then cleared by the checklist launcher, so it links the launch
     * to its result.
     */
    private Viagem pendingTrip;
    /**
     * Either "SAI" (execute) or "RET" (close); it decides which dialog follows a confirmed
     * checklist.
     */
    private String pendingMoment;
    /**
     * Non-null only while a location permission request is in flight for a just-started trip.
     */
    private Integer trackingTripId;

    /**
     * Only reacts to a denial, with an explanation; nothing is retried from here.
     */
    private final ActivityResultLauncher<String> backgroundLocationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                if (!granted) {
                    alert("Localizacao em segundo plano", "Para manter o mapa atualizado com a tela apagada, habilite 'Permitir o tempo todo' nas configuracoes do aplicativo.");
                }
            });

    /**
     * The result map is not read; permission is re-checked through VehicleLocationService, then
     * device location, and the service starts only if both pass.
     */
    private final ActivityResultLauncher<String[]> locationPermissions = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                if (trackingTripId == null) return;
                int id = trackingTripId;
                // Cleared before the checks so a later permission result with no trip waiting
                // returns at the guard above.
                trackingTripId = null;
                if (!VehicleLocationService.hasLocationPermission(this)) {
                    alert("Localizacao da viagem", "A viagem foi iniciada, mas ficara sem rastreamento porque a permissao de localizacao foi negada.");
                } else if (!VehicleLocationService.isLocationEnabled(this)) {
                    alert("Localizacao da viagem", "A viagem foi iniciada, mas ficara sem rastreamento enquanto a localizacao do aparelho estiver desativada.");
                } else {
                    VehicleLocationService.start(this, id);
                    toast("Compartilhamento de localizacao iniciado.");
                    ensureBackgroundLocation();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!requireSession()) return;
        // Without a selected vehicle the screen closes, because every query here needs
        // selectedVehicle.idVeiculo.
        if (!requireVehicle()) { finish(); return; }
        setContentView(R.layout.activity_trips);
        // A null, zero or negative driver id all count as no driver.
        driverAvailable = session.idMotorista != null && session.idMotorista > 0;

        ((TextView) findViewById(R.id.vehicle)).setText(vehicleText());
        ((TextView) findViewById(R.id.driver)).setText("Motorista: " + (driverAvailable ? (session.nomeUsuario == null ? "identificado" : session.nomeUsuario) : "não vinculado ao usuário"));
        loading = findViewById(R.id.loading);
        emptyState = findViewById(R.id.emptyState);

        RecyclerView list = findViewById(R.id.trips);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TripAdapter(this);
        list.setAdapter(adapter);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.createTrip).setOnClickListener(v -> startActivity(new Intent(this, TripFormActivity.class)));
        findViewById(R.id.refresh).setOnClickListener(v -> load());
        // With no driver, the screen shows the explanatory empty state instead of a spinner, and
        // creating trips is disabled; no list is ever requested.
        if (!driverAvailable) {
            findViewById(R.id.createTrip).setEnabled(false);
            loading.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.emptyTitle)).setText("Motorista não configurado");
            ((TextView) findViewById(R.id.emptyDescription)).setText("Vincule este usuário a um motorista para consultar e executar viagens.");
            alert("Viagens", "O usuário conectado não possui motorista vinculado.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter check covers an onCreate that returned early before building the list.
        // Reloading on every resume refreshes the list after returning from the form, checklist or
        // deliveries screens.
        if (adapter != null && driverAvailable) load();
    }

    private void load() {
        if (!driverAvailable) {
            alert("Viagens", "O usuário conectado não possui motorista vinculado.");
            return;
        }
        loading.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        // Requests trips in the AB and EXE situations for this company, vehicle and driver.
        api.viagens(session.idEmpresa, "AB,EXE", selectedVehicle.idVeiculo, session.idMotorista).enqueue(callback(list -> {
            loading.setVisibility(View.GONE);
            adapter.submit(list);
            // Both a null and an empty list show the empty state.
            emptyState.setVisibility(list == null || list.isEmpty() ? View.VISIBLE : View.GONE);
            if (list != null) {
                // Resume location sharing for the first trip already in execution
                for (Viagem trip : list) {
                    if ("EXE".equalsIgnoreCase(trip.resolvedSituacao())) {
                        // Only the first executing trip in list order is resumed; any others are
                        // left untouched.
                        VehicleLocationService.start(this, trip.resolvedId());
                        break;
                    }
                }
            }
        }, error -> {
            loading.setVisibility(View.GONE);
            // On error the list is cleared so stale trips are not shown beside the alert.
            adapter.submit(null);
            emptyState.setVisibility(View.VISIBLE);
            alert("Viagens", error);
        }));
    }

    /**
     * Execution and closing both run the checklist first; the moment code tells the checklist
     * screen which one it is.
     */
    @Override public void execute(Viagem trip) { openChecklist(trip, "SAI"); }
    @Override public void close(Viagem trip) { openChecklist(trip, "RET"); }
    @Override public void deliveries(Viagem trip) {
        startActivity(new Intent(this, RouteDeliveriesActivity.class)
                .putExtra(RouteDeliveriesActivity.EXTRA_TRIP_ID, trip.resolvedId())
                .putExtra(RouteDeliveriesActivity.EXTRA_TRIP_CODE, trip.resolvedCode() == null ? 0 : trip.resolvedCode()));
    }

    private final ActivityResultLauncher<Intent> checklist =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled or failed checklist leaves the pending values in place; the next
                // openChecklist overwrites them.
                if (result.getResultCode() == RESULT_OK && pendingTrip != null) {
                    Viagem trip = pendingTrip;
                    String moment = pendingMoment;
                    pendingTrip = null;
                    pendingMoment = null;
                    // A blocked checklist skips both dialogs and only reloads, so the trip's new
                    // state shows up.
                    if (result.getData() != null && result.getData().getBooleanExtra(TripChecklistItemsActivity.EXTRA_BLOCKED, false)) {
                        alert("Movimento bloqueado", "O checklist foi confirmado, mas possui item não conforme de severidade alta. A viagem não pode ser movimentada até o tratamento da pendência.");
                        load();
                    } else if ("RET".equals(moment)) {
                        showCloseDialog(trip);
                    } else {
                        showExecuteDialog(trip);
                    }
                }
            });

    private void openChecklist(Viagem trip, String moment) {
        pendingTrip = trip;
        pendingMoment = moment;
        Integer code = trip.resolvedCode();
        // Codes are zero-padded to six digits, so 42 becomes "000042"; a missing code shows "-".
        String number = code == null ? "-" : String.format("%06d", code);
        // A blank destination adds nothing, giving "Viagem 000042"; otherwise it follows a bullet.
        String destination = trip.destino == null || trip.destino.trim().isEmpty() ? "" : " • " + trip.destino.trim();
        checklist.launch(new Intent(this, TripChecklistItemsActivity.class)
                .putExtra(TripChecklistItemsActivity.EXTRA_TRIP_ID, trip.resolvedId())
                .putExtra(TripChecklistItemsActivity.EXTRA_TRIP_LABEL, "Viagem " + number + destination)
                .putExtra(TripChecklistItemsActivity.EXTRA_MOMENT, moment));
    }

    private void showExecuteDialog(Viagem trip) {
        View content = getLayoutInflater().inflate(R.layout.dialog_trip_start, null, false);
        ((TextView) content.findViewById(R.id.dialogTitle)).setText("Executar viagem " + tripNumber(trip));
        ((TextView) content.findViewById(R.id.dialogDriver)).setText("Motorista\n" + session.nomeUsuario);
        EditText date = content.findViewById(R.id.startDate);
        EditText time = content.findViewById(R.id.startTime);
        EditText km = content.findViewById(R.id.startKm);
        date.setText(displayToday());
        time.setText(nowTime());
        date.setOnClickListener(v -> openDatePicker(date));

        AlertDialog dialog = createDialog(content, "Executar");
        // The positive button is wired here because getButton returns null before show().
        // Replacing its click listener keeps the dialog open when validation fails.
        dialog.setOnShowListener(shown -> {
            prepareDialog(dialog);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String formattedDate = apiDate(value(date));
                Integer initialKm = integer(km);
                // The date must parse strictly, for example day 31 in a 30-day month is rejected.
                // The time must be two-digit HH:mm, and the start KM must be a positive integer.
                if (formattedDate == null || !validTime(value(time)) || initialKm == null || initialKm <= 0) {
                    alert("Executar viagem", "Informe data, hora e KM de saída válidos."); return;
                }
                ViagemInicioRequest request = new ViagemInicioRequest();
                // Each value is written to both the lowercase and the uppercase field of the
                // request.
                request.idmotorista = request.IDMOTORISTA = session.idMotorista;
                // The time gets seconds appended, so "07:05" ends the timestamp as "T07:05:00".
                request.dtsaida = request.DTSAIDA = formattedDate + "T" + value(time) + ":00";
                request.kmsaida = request.KMSAIDA = initialKm;
                request.OBS = request.obs = "Início confirmado pelo app Android.";
                // Disabling the button blocks a second submit while the call is pending; the error
                // path enables it again.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                api.iniciarViagem(trip.resolvedId(), session.idEmpresa, request).enqueue(callback(response -> {
                    // Tracking starts only after the server accepts the start, and the reload then
                    // shows the trip in execution.
                    dialog.dismiss(); toast("Viagem iniciada."); beginTracking(trip.resolvedId()); load();
                }, error -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); alert("Executar viagem", error); }));
            });
        });
        dialog.show();
    }

    private void showCloseDialog(Viagem trip) {
        View content = getLayoutInflater().inflate(R.layout.dialog_trip_close, null, false);
        ((TextView) content.findViewById(R.id.dialogTitle)).setText("Fechar viagem " + tripNumber(trip));
        // The recorded start KM is the lower bound for the return KM and also pre-fills the KM
        // field.
        Integer minimum = trip.resolvedStartKm();
        ((TextView) content.findViewById(R.id.dialogDeparture)).setText("Saída registrada\n" + trip.formattedDate(trip.resolvedDeparture()) + "  •  Km " + (minimum == null ? "-" : minimum));
        EditText date = content.findViewById(R.id.closeDate);
        EditText time = content.findViewById(R.id.closeTime);
        EditText km = content.findViewById(R.id.closeKm);
        date.setText(displayToday()); time.setText(nowTime()); if (minimum != null) km.setText(String.valueOf(minimum));
        date.setOnClickListener(v -> openDatePicker(date));
        CheckBox weighing = content.findViewById(R.id.weighing);
        LinearLayout weighingFields = content.findViewById(R.id.weighingFields);
        // The weighing fields are shown only while the box is checked, and they are read only when
        // it is checked.
        weighing.setOnCheckedChangeListener((button, checked) -> weighingFields.setVisibility(checked ? View.VISIBLE : View.GONE));

        AlertDialog dialog = createDialog(content, "Fechar");
        dialog.setOnShowListener(shown -> {
            prepareDialog(dialog);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String formattedDate = apiDate(value(date));
                Integer finalKm = integer(km);
                // With a start KM of 1200, a return of 1199 is rejected and 1200 is accepted.
                // Without a recorded start KM, only positivity is checked.
                if (formattedDate == null || !validTime(value(time)) || finalKm == null || finalKm <= 0 || (minimum != null && finalKm < minimum)) {
                    alert("Fechar viagem", "Informe data, hora e KM de retorno válido. O KM não pode ser menor que o KM de saída."); return;
                }
                ViagemFechamentoRequest request = new ViagemFechamentoRequest();
                request.dtretorno = request.DTRETORNO = formattedDate + "T" + value(time) + ":00";
                request.kmretorno = request.KMRETORNO = finalKm;
                request.OBS = request.obs = "Encerramento confirmado pelo app Android.";
                if (weighing.isChecked()) {
                    EditText ticket = content.findViewById(R.id.ticket);
                    EditText gross = content.findViewById(R.id.grossWeight);
                    EditText ton = content.findViewById(R.id.tonValue);
                    // A weighing needs a non-empty ticket and a positive integer gross weight; the
                    // ton value is passed through decimal() unchecked.
                    if (value(ticket).isEmpty() || integer(gross) == null || integer(gross) <= 0) {
                        alert("Fechar viagem", "Informe o número do ticket e o peso bruto da pesagem."); return;
                    }
                    ViagemFechamentoRequest.MovimentoLoc movement = new ViagemFechamentoRequest.MovimentoLoc();
                    // The movement reuses the return timestamp as its date.
                    movement.dataMovimento = request.dtretorno; movement.numeroTicket = value(ticket); movement.pesoBruto = integer(gross); movement.valorTonelada = decimal(ton);
                    request.MovimentoLoc = request.movimentoLoc = movement;
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                api.fecharViagem(trip.resolvedId(), session.idEmpresa, request).enqueue(callback(response -> {
                    // Sharing for this trip is stopped only after the server confirms the close.
                    dialog.dismiss(); VehicleLocationService.stop(this, trip.resolvedId()); toast("Viagem fechada."); load();
                }, error -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); alert("Fechar viagem", error); }));
            });
        });
        dialog.show();
    }

    private AlertDialog createDialog(View content, String actionText) {
        // Both buttons get null listeners; the positive one is replaced in each dialog's show
        // listener.
        return new AlertDialog.Builder(this).setView(content).setNegativeButton("Cancelar", null).setPositiveButton(actionText, null).create();
    }

    private void beginTracking(int tripId) {
        // The service is started before any permission check; the rest only decides what to tell
        // or ask the user.
        VehicleLocationService.start(this, tripId);
        if (VehicleLocationService.hasLocationPermission(this)) {
            if (!VehicleLocationService.isLocationEnabled(this)) {
                alert("Localizacao da viagem", "A viagem foi iniciada, mas ficara sem rastreamento enquanto a localizacao do aparelho estiver desativada.");
            } else {
                toast("Compartilhamento de localizacao iniciado.");
                ensureBackgroundLocation();
            }
            return;
        }
        // Without permission, the trip id waits here for locationPermissions, which repeats the
        // device-location check and starts the service again.
        trackingTripId = tripId;
        // From Android 13, the notification permission is requested in the same prompt as
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            locationPermissions.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS});
        } else {
            locationPermissions.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        }
    }

    private void ensureBackgroundLocation() {
        // Below Android 10 there is no separate background location permission, so nothing is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) return;
        // Android 10 alone gets a direct request. Later versions are sent to the app's details
        // settings page with instructions instead.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            backgroundLocationPermission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Localizacao em segundo plano")
                    .setMessage("Para continuar atualizando o mapa durante a viagem, selecione Permissoes > Localizacao > Permitir o tempo todo.")
                    .setNegativeButton("Agora nao", null)
                    .setPositiveButton("Abrir configuracoes", (d, w) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))))
                    .show();
        }
    }

    private void prepareDialog(AlertDialog dialog) {
        // Styling happens in the show listener because the window and buttons are only reliable
        // once the dialog is shown.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.frota_muted));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.frota_orange_dark));
    }

    private void openDatePicker(EditText target) {
        Calendar calendar = Calendar.getInstance();
        // The picker's month is zero-based, hence the +1; January becomes "01". It always opens on
        // today, not on the field's current value.
        new DatePickerDialog(this, (picker, year, month, day) -> target.setText(String.format(Locale.getDefault(), "%02d/%02d/%04d", day, month + 1, year)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Uses the same dd/MM/yyyy pattern that apiDate expects as input.
     */
    private String displayToday() { return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()); }

    private String apiDate(String displayDate) {
        try {
            SimpleDateFormat input = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            // Strict parsing rejects impossible dates instead of rolling them into the next month.
            input.setLenient(false);
            Date date = input.parse(displayDate);
            // Locale.US keeps the output digits ASCII regardless of device locale.
            return date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Requires 24-hour time with two digits each: "23:59" passes, while "7:05" and "24:00" fail.
     */
    private boolean validTime(String value) { return value != null && value.matches("([01]\\d|2[0-3]):[0-5]\\d"); }
    /**
     * Unlike openChecklist's label, a missing code yields an empty string here.
     */
    private String tripNumber(Viagem trip) { Integer code = trip.resolvedCode(); return code == null ? "" : String.format("%06d", code); }
}
