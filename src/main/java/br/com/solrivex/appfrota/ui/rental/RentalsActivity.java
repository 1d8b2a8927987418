/*
 * Lists the open and in-execution rentals for the selected vehicle and the session's driver, and
 * sends each movement through a checklist before a form. Tapping a card records the rental and the
 * moment (SAI for departure, RET for return) in pendingRental and pendingMoment, then launches
 * TripChecklistItemsActivity; both fields are saved across recreation. When the checklist returns
 * OK and is not blocked, the matching dialog collects date, time and KM. movementRequest validates
 * these and builds the request, and a successful API call reloads the list. Without a linked
 * driver the screen shows an explanatory empty state and never loads.
 */
package br.com.solrivex.appfrota.ui.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.Locacao;
import br.com.solrivex.appfrota.model.LocacaoMovimentoRequest;
import br.com.solrivex.appfrota.ui.common.BaseActivity;
import br.com.solrivex.appfrota.ui.trip.TripChecklistItemsActivity;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RentalsActivity extends BaseActivity implements RentalAdapter.Actions {
    private View loading;
    private View emptyState;
    private RentalAdapter adapter;
    private boolean driverAvailable;
    private Locacao pendingRental;
    private String pendingMoment;

    /**
     * The pending pair is consumed only on RESULT_OK, so a cancelled checklist leaves it set. It
     * is cleared before any dialog opens so a later result cannot replay the same movement.
     */
    private final ActivityResultLauncher<Intent> checklist = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK || pendingRental == null) return;
                Locacao rental = pendingRental;
                String moment = pendingMoment;
                pendingRental = null;
                pendingMoment = null;

                // A blocked checklist stops the movement: the user is told why and the list is
                // reloaded instead of showing the form.
                if (result.getData() != null && result.getData()
                        .getBooleanExtra(TripChecklistItemsActivity.EXTRA_BLOCKED, false)) {
                    alert("Movimento bloqueado",
                            "O checklist possui item não conforme de severidade alta. "
                                    + "A locação não pode ser movimentada até o tratamento da pendência.");
                    load();
                    return;
                }
                // Any moment other than RET, including SAI, opens the execution dialog.
                if ("RET".equals(moment)) showReturnDialog(rental);
                else showExecuteDialog(rental);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rental waiting for its checklist outlives a recreation while the checklist is open.
        if (savedInstanceState != null) {
            // Gson turns the saved text back into a Locacao; a null pending rental was saved as
            // the JSON null literal and comes back as null.
            pendingRental = new Gson().fromJson(savedInstanceState.getString("pendingRental"), Locacao.class);
            pendingMoment = savedInstanceState.getString("pendingMoment");
        }
        if (!requireSession()) return;
        // Without a selected vehicle the screen closes, since load needs
        // selectedVehicle.idVeiculo.
        if (!requireVehicle()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_trips);
        // A driver counts as linked only with a positive idMotorista; this flag gates both load
        // and onResume.
        driverAvailable = session.idMotorista != null && session.idMotorista > 0;

        ((TextView) findViewById(R.id.screenTitle)).setText("Locações");
        ((TextView) findViewById(R.id.vehicle)).setText(vehicleText());
        ((TextView) findViewById(R.id.driver)).setText("Motorista: "
                + (driverAvailable ? (session.nomeUsuario == null ? "identificado" : session.nomeUsuario)
                : "não vinculado ao usuário"));
        ((TextView) findViewById(R.id.emptyTitle)).setText("Nenhuma locação ativa");
        ((TextView) findViewById(R.id.emptyDescription)).setText(
                "Não há locações abertas ou em execução para o veículo e motorista configurados.");
        // The trips layout is reused, so its create button is hidden and its texts are replaced
        // for rentals.
        findViewById(R.id.createTrip).setVisibility(View.GONE);

        loading = findViewById(R.id.loading);
        emptyState = findViewById(R.id.emptyState);
        RecyclerView list = findViewById(R.id.trips);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RentalAdapter(this);
        list.setAdapter(adapter);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.refresh).setOnClickListener(v -> load());

        // With no driver the loading view is hidden here, because load never runs to hide it.
        if (!driverAvailable) {
            loading.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.emptyTitle)).setText("Motorista não configurado");
            ((TextView) findViewById(R.id.emptyDescription)).setText(
                    "Vincule este usuário a um motorista para consultar e movimentar locações.");
            alert("Locações", "O usuário conectado não possui motorista vinculado.");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("pendingRental", new Gson().toJson(pendingRental));
        out.putString("pendingMoment", pendingMoment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen comes to the front, including on first display and after a
        // checklist. adapter stays null when onCreate returned before building the list, so
        // nothing loads then.
        if (adapter != null && driverAvailable) load();
    }

    private void load() {
        if (!driverAvailable) return;
        loading.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        // Queries by company, selected vehicle and driver; a null or empty reply shows the empty
        // state, and an error clears the list before alerting.
        api.locacoesMotorista(session.idEmpresa, selectedVehicle.idVeiculo, session.idMotorista)
                .enqueue(callback(response -> {
                    loading.setVisibility(View.GONE);
                    adapter.submit(response);
                    emptyState.setVisibility(response == null || response.isEmpty() ? View.VISIBLE : View.GONE);
                }, error -> {
                    loading.setVisibility(View.GONE);
                    adapter.submit(null);
                    emptyState.setVisibility(View.VISIBLE);
                    alert("Locações", error);
                }));
    }

    @Override
    public void execute(Locacao rental) {
        openChecklist(rental, "SAI");
    }

    @Override
    public void returnRental(Locacao rental) {
        openChecklist(rental, "RET");
    }

    private void openChecklist(Locacao rental, String moment) {
        // Stored before launching so the launcher callback knows which rental and moment the
        // checklist belonged to.
        pendingRental = rental;
        pendingMoment = moment;
        // The label appends the trimmed destination after a bullet only when one is present;
        // otherwise it is just the rental number.
        String label = "Locação " + rental.numero()
                + (rental.destino == null || rental.destino.trim().isEmpty()
                ? "" : " • " + rental.destino.trim());
        checklist.launch(new Intent(this, TripChecklistItemsActivity.class)
                .putExtra(TripChecklistItemsActivity.EXTRA_MOVEMENT_ID, rental.idLocacao)
                .putExtra(TripChecklistItemsActivity.EXTRA_MOVEMENT_TYPE, "LOC")
                .putExtra(TripChecklistItemsActivity.EXTRA_TRIP_LABEL, label)
                .putExtra(TripChecklistItemsActivity.EXTRA_MOMENT, moment));
    }

    private void showExecuteDialog(Locacao rental) {
        View form = getLayoutInflater().inflate(R.layout.dialog_trip_start, null, false);
        ((TextView) form.findViewById(R.id.dialogTitle)).setText("Executar locação " + rental.numero());
        ((TextView) form.findViewById(R.id.dialogDriver)).setText("Motorista\n" + session.nomeUsuario);

        EditText date = form.findViewById(R.id.startDate);
        EditText time = form.findViewById(R.id.startTime);
        EditText km = form.findViewById(R.id.startKm);
        // Fields start from the rental's planned departure, falling back to today and the current
        // time when those values are missing or too short.
        date.setText(displayDate(rental.dataSaida, displayToday()));
        time.setText(shortTime(rental.horaSaida, nowTime()));
        if (rental.kmInicial != null) km.setText(String.valueOf(rental.kmInicial));
        date.setOnClickListener(v -> openDatePicker(date));

        AlertDialog dialog = createDialog(form, "Executar");
        // The positive button is looked up and rewired only after show, because getButton has no
        // button before that. Replacing its click listener stops the dialog from closing by
        // itself, so it stays open on invalid input.
        dialog.setOnShowListener(created -> {
            prepareDialog(dialog);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                LocacaoMovimentoRequest request = movementRequest(date, time, km);
                if (request == null) {
                    alert("Executar locação", "Informe data, hora e KM de saída válidos.");
                    return;
                }
                // Disabled while the request is in flight to prevent duplicate submissions, and
                // re-enabled only on error, since success dismisses the dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                api.executarLocacaoMotorista(rental.idLocacao, request).enqueue(callback(result -> {
                    dialog.dismiss();
                    toast("Locação iniciada.");
                    load();
                }, error -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    alert("Executar locação", error);
                }));
            });
        });
        dialog.show();
    }

    private void showReturnDialog(Locacao rental) {
        View form = getLayoutInflater().inflate(R.layout.dialog_trip_close, null, false);
        ((TextView) form.findViewById(R.id.dialogTitle)).setText("Retorno da locação " + rental.numero());
        ((TextView) form.findViewById(R.id.dialogDeparture)).setText("Saída registrada\n"
                + rental.dataHoraSaida() + "  •  Km " + (rental.kmInicial == null ? "-" : rental.kmInicial));

        EditText date = form.findViewById(R.id.closeDate);
        EditText time = form.findViewById(R.id.closeTime);
        EditText km = form.findViewById(R.id.closeKm);
        date.setText(displayToday());
        time.setText(nowTime());
        // The KM field is prefilled with the final KM if already known, otherwise the initial KM,
        // so the user edits from the latest reading.
        if (rental.kmFinal != null) km.setText(String.valueOf(rental.kmFinal));
        else if (rental.kmInicial != null) km.setText(String.valueOf(rental.kmInicial));
        date.setOnClickListener(v -> openDatePicker(date));

        // Campos de pesagem não se aplicam à locação.
        form.findViewById(R.id.weighing).setVisibility(View.GONE);
        form.findViewById(R.id.weighingFields).setVisibility(View.GONE);

        AlertDialog dialog = createDialog(form, "Registrar");
        dialog.setOnShowListener(created -> {
            prepareDialog(dialog);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                LocacaoMovimentoRequest request = movementRequest(date, time, km);
                // && binds tighter than ||, so a null request short-circuits before request.km is
                // read. With kmInicial 1200, entering 1150 is rejected while 1200 passes.
                if (request == null || rental.kmInicial != null && request.km < rental.kmInicial) {
                    alert("Retorno da locação",
                            "Informe data, hora e KM de retorno válidos. O KM não pode ser menor que o KM inicial.");
                    return;
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                api.retornarLocacaoMotorista(rental.idLocacao, request).enqueue(callback(result -> {
                    dialog.dismiss();
                    toast("Retorno registrado. A locação permanece em execução.");
                    load();
                }, error -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    alert("Retorno da locação", error);
                }));
            });
        });
        dialog.show();
    }

    /**
     * Returns null when the date is not a real dd/MM/yyyy date, the time is not a 24-hour HH:mm,
     * or KM is missing, zero or negative. Otherwise it fills company, driver and operator from the
     * session. The date is sent converted to yyyy-MM-dd, while the time is sent exactly as typed.
     */
    private LocacaoMovimentoRequest movementRequest(EditText date, EditText time, EditText km) {
        String apiDate = apiDate(value(date));
        Integer apiKm = integer(km);
        if (apiDate == null || !validTime(value(time)) || apiKm == null || apiKm <= 0) return null;
        LocacaoMovimentoRequest request = new LocacaoMovimentoRequest();
        request.idEmpresa = session.idEmpresa;
        request.idMotorista = session.idMotorista;
        request.opCad = session.idFunc;
        request.data = apiDate;
        request.hora = value(time);
        request.km = apiKm;
        return request;
    }

    /**
     * Both buttons get a null listener here; the positive action is attached in each caller's show
     * listener.
     */
    private AlertDialog createDialog(View form, String positiveText) {
        return new AlertDialog.Builder(this)
                .setView(form)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(positiveText, null)
                .create();
    }

    private void prepareDialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.frota_muted));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.frota_orange_dark));
    }

    private void openDatePicker(EditText target) {
        Calendar calendar = Calendar.getInstance();
        // DatePicker months are zero-based, hence month + 1, and the result is written in the same
        // dd/MM/yyyy pattern that apiDate parses. The picker always opens on today, not on the
        // field's current value.
        new DatePickerDialog(this, (picker, year, month, day) -> target.setText(String.format(
                Locale.getDefault(), "%02d/%02d/%04d", day, month + 1, year)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private String displayToday() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
    }

    private String displayDate(String value, String fallback) {
        // Expects text starting with yyyy-MM-dd, such as an ISO date-time, and reorders its first
        // ten characters to dd/MM/yyyy. Shorter text, or a prefix that does not split into exactly
        // three parts on hyphens, yields the fallback.
        if (value == null || value.length() < 10) return fallback;
        String[] parts = value.substring(0, 10).split("-");
        return parts.length == 3 ? parts[2] + "/" + parts[1] + "/" + parts[0] : fallback;
    }

    private String shortTime(String value, String fallback) {
        // Keeps the first five characters of the trimmed value, so 08:30:00 becomes 08:30;
        // anything shorter than five characters uses the fallback.
        return value == null || value.trim().length() < 5 ? fallback : value.trim().substring(0, 5);
    }

    private String apiDate(String value) {
        try {
            SimpleDateFormat input = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            // Strict parsing rejects impossible days and months instead of rolling them over, and
            // the output uses Locale.US so its digits stay ASCII.
            input.setLenient(false);
            Date parsed = input.parse(value);
            return parsed == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parsed);
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean validTime(String value) {
        // Accepts 00:00 through 23:59 with two-digit hours only, so both 9:30 and 24:00 fail.
        return value != null && value.matches("([01]\\d|2[0-3]):[0-5]\\d");
    }
}
