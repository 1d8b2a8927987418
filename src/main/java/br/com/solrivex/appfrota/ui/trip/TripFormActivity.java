/*
 * Creates a new trip for the selected vehicle, with the logged-in user's driver. onCreate checks
 * the session, the vehicle and the driver link, fills in defaults and then loads data in sequence:
 * vehicle details first, then the lookups. Save stays disabled until the lookups arrive. The
 * cost-center and branch spinners hold a prompt at position 0, so list index = spinner position −
 * 1, and selectLookup and selectedLookup keep that offset. save validates the choices and dates,
 * converts dd/MM/yyyy to yyyy-MM-dd and fills each value under both field-naming styles before
 * posting.
 */
package br.com.solrivex.appfrota.ui.trip;

import android.app.DatePickerDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.LookupBundle;
import br.com.solrivex.appfrota.model.SimpleLookup;
import br.com.solrivex.appfrota.model.Veiculo;
import br.com.solrivex.appfrota.model.Viagem;
import br.com.solrivex.appfrota.ui.common.BaseActivity;

import com.google.android.material.button.MaterialButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Collects planning data for the selected vehicle and creates a new trip. */
public class TripFormActivity extends BaseActivity {

    /**
     * These lists mirror the spinner entries after the prompt: list index i is spinner position
     * i+1.
     */
    private final List<SimpleLookup> costCenters = new ArrayList<>();
    private final List<SimpleLookup> branches = new ArrayList<>();
    private Spinner costCenter, branch, purpose;
    private EditText destination, departure, returnDate, notes;
    private MaterialButton save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!requireSession()) return;
        // Without a selected vehicle the screen closes at once.
        if (!requireVehicle()) { finish(); return; }
        // idMotorista is boxed. Null or a non-positive value means the user has no linked driver.
        if (session.idMotorista == null || session.idMotorista <= 0) {
            toast("O usuário conectado não possui motorista vinculado.");
            finish();
            return;
        }

        setContentView(R.layout.activity_trip_form);
        ((TextView) findViewById(R.id.vehicle)).setText("Veículo em uso\n" + vehicleText());
        // A blank user name falls back to a generic driver label.
        String driverName = session.nomeUsuario == null || session.nomeUsuario.trim().isEmpty()
                ? "Motorista identificado" : session.nomeUsuario.trim();
        ((TextView) findViewById(R.id.driver)).setText("Motorista\n" + driverName);

        costCenter = findViewById(R.id.costCenter);
        branch = findViewById(R.id.branch);
        purpose = findViewById(R.id.purpose);
        destination = findViewById(R.id.destination);
        departure = findViewById(R.id.departure);
        returnDate = findViewById(R.id.returnDate);
        notes = findViewById(R.id.notes);
        save = findViewById(R.id.save);

        configureSpinner(purpose, new String[]{"Obra", "Viagem", "Serviço", "Outros"});
        // Position 3 ("Outros") is the default, which purposeCode maps to "OT".
        purpose.setSelection(3);
        String today = displayToday();
        departure.setText(today);
        returnDate.setText(today);
        departure.setOnClickListener(v -> openDatePicker(departure));
        returnDate.setOnClickListener(v -> openDatePicker(returnDate));
        // Save stays disabled until loadLookupsForVehicle succeeds, so save cannot run before the
        // spinners are filled.
        save.setEnabled(false);
        save.setOnClickListener(v -> save());
        findViewById(R.id.back).setOnClickListener(v -> finish());
        loadLookups();
    }

    private void loadLookups() {
        findViewById(R.id.loadingLookups).setVisibility(View.VISIBLE);
        // The vehicle is fetched first so its cost center and branch can preselect the spinners.
        // If this fails, the lookups are not loaded and save stays disabled.
        api.veiculo(selectedVehicle.idVeiculo, session.idEmpresa).enqueue(callback(vehicle ->
                loadLookupsForVehicle(vehicle), error -> {
            findViewById(R.id.loadingLookups).setVisibility(View.GONE);
            alert("Nova viagem", "Não foi possível carregar os dados do veículo. " + error);
        }));
    }

    private void loadLookupsForVehicle(Veiculo vehicle) {
        api.lookups(session.idEmpresa).enqueue(callback(data -> {
            findViewById(R.id.loadingLookups).setVisibility(View.GONE);
            // A null payload becomes an empty bundle, leaving only the prompts in the spinners.
            LookupBundle lookup = data == null ? new LookupBundle() : data;
            costCenters.clear();
            branches.clear();
            if (lookup.centrosCusto != null) costCenters.addAll(lookup.centrosCusto);
            if (lookup.filiais != null) branches.addAll(lookup.filiais);
            bindLookup(costCenter, costCenters, "Selecione o centro de custo");
            bindLookup(branch, branches, "Selecione a filial");
            // The cost center is preselected only when the vehicle has one and it is in the list.
            // Otherwise the prompt stays and the user must choose.
            if (vehicle != null && vehicle.idCCusto != null) selectLookup(costCenter, costCenters, vehicle.idCCusto);
            // If the vehicle has no branch, or its branch is not in the list, the first real
            // branch (position 1) is selected when any exist. selectLookup is called only when
            // idFilial is non-null.
            if (vehicle == null || vehicle.idFilial == null || !selectLookup(branch, branches, vehicle.idFilial)) {
                if (!branches.isEmpty()) branch.setSelection(1);
            }
            // Save is enabled even when the lists are empty. save's validation then reports the
            // missing choice.
            save.setEnabled(true);
        }, error -> {
            findViewById(R.id.loadingLookups).setVisibility(View.GONE);
            alert("Nova viagem", "Não foi possível carregar os dados do formulário. " + error);
        }));
    }

    private void save() {
        if (session.idFunc <= 0) {
            alert("Nova viagem", "O usuário conectado não possui responsável válido.");
            return;
        }
        SimpleLookup selectedCostCenter = selectedLookup(costCenter, costCenters);
        SimpleLookup selectedBranch = selectedLookup(branch, branches);
        Date departureDate = parseDisplayDate(value(departure));
        Date returnDateValue = parseDisplayDate(value(returnDate));
        if (selectedCostCenter == null) { alert("Nova viagem", "Informe o centro de custo."); return; }
        if (selectedBranch == null) { alert("Nova viagem", "Informe a filial."); return; }
        if (departureDate == null) { alert("Nova viagem", "Informe uma saída prevista válida."); return; }
        // The earliest allowed departure is today at midnight minus 5 days. Example: on day 10 of
        // a month, day 5 is accepted and day 4 is rejected.
        if (departureDate.before(minimumDepartureDate())) {
            alert("Nova viagem", "A saída prevista não pode ser menor que " + formatDisplayDate(minimumDepartureDate()) + ".");
            return;
        }
        if (returnDateValue == null) { alert("Nova viagem", "Informe um retorno previsto válido."); return; }
        // A return on the same day as the departure is allowed. Only an earlier date is rejected.
        if (returnDateValue.before(departureDate)) { alert("Nova viagem", "O retorno previsto não pode ser menor que a saída prevista."); return; }
        String departureApi = formatApiDate(departureDate);
        String returnApi = formatApiDate(returnDateValue);

        Viagem request = new Viagem();
        // Each id is written under both naming styles through chained assignment.
        request.idempresa = request.idEmpresa = session.idEmpresa;
        request.idveiculo = request.idVeiculo = selectedVehicle.idVeiculo;
        request.idmotorista_prev = request.idMotoristaPrev = session.idMotorista;
        request.idccusto = request.idCcusto = selectedCostCenter.id;
        request.idfilial = request.idFilial = selectedBranch.id;
        request.idfuncresp = request.idFuncResp = session.idFunc;
        request.finalidade = purposeCode();
        request.destino = value(destination);
        // One formatted departure string fills both departure fields. The return string fills
        // three fields, including prevretorno.
        request.dtSaidaPrev = departureApi;
        request.dtsaida_prev = departureApi;
        request.dtRetornoPrev = returnApi;
        request.dtretorno_prev = returnApi;
        request.prevretorno = returnApi;
        request.obs = value(notes);
        // A new trip is always sent with situation "AB".
        request.situacao = "AB";
        request.opcad = session.idFunc;

        // The button is disabled and relabeled during the request. It is restored only on error,
        // because success closes the screen.
        save.setEnabled(false);
        save.setText("Salvando...");
        api.salvarViagem(request).enqueue(callback(created -> {
            toast("Viagem criada com sucesso.");
            setResult(RESULT_OK);
            finish();
        }, error -> {
            save.setEnabled(true);
            save.setText("Salvar viagem");
            alert("Nova viagem", error);
        }));
    }

    /**
     * The prompt takes position 0, which creates the one-position offset used by selectedLookup
     * and selectLookup.
     */
    private void bindLookup(Spinner spinner, List<SimpleLookup> values, String prompt) {
        List<String> labels = new ArrayList<>();
        labels.add(prompt);
        for (SimpleLookup value : values) labels.add(value.label());
        configureSpinner(spinner, labels.toArray(new String[0]));
    }

    private void configureSpinner(Spinner spinner, String[] values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner_selected, values);
        adapter.setDropDownViewResource(R.layout.item_vehicle_dropdown);
        spinner.setAdapter(adapter);
        spinner.setPopupBackgroundDrawable(new ColorDrawable(getColor(R.color.white)));
    }

    private SimpleLookup selectedLookup(Spinner spinner, List<SimpleLookup> values) {
        // The prompt's position gives −1, which returns null. Example: position 3 returns
        // values.get(2).
        int index = spinner.getSelectedItemPosition() - 1;
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    /**
     * The first matching id wins. When there is no match it returns false and leaves the current
     * selection as it was.
     */
    private boolean selectLookup(Spinner spinner, List<SimpleLookup> values, int id) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).id == id) {
                spinner.setSelection(i + 1);
                return true;
            }
        }
        return false;
    }

    private String purposeCode() {
        // The cases must follow the label order given in onCreate: Obra, Viagem, Serviço, Outros.
        switch (purpose.getSelectedItemPosition()) {
            case 0: return "OB";
            case 1: return "VG";
            case 2: return "SV";
            default: return "OT";
        }
    }

    /**
     * The picker opens on the field's current date, or on today when the text does not parse. The
     * month is 0-based, so it is written +1: month index 2 with day 7 gives "07/03/" followed by
     * the four-digit year.
     */
    private void openDatePicker(EditText target) {
        Calendar calendar = Calendar.getInstance();
        Date current = parseDisplayDate(value(target));
        if (current != null) calendar.setTime(current);
        new DatePickerDialog(this, (picker, year, month, day) ->
                target.setText(String.format(Locale.getDefault(), "%02d/%02d/%04d", day, month + 1, year)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The time fields are zeroed so the check compares whole days and not the time of day.
     */
    private Date minimumDepartureDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -5);
        return calendar.getTime();
    }

    private Date parseDisplayDate(String value) {
        // Strict parsing rejects impossible dates such as 31/02 instead of rolling them over. Any
        // text that does not parse returns null.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException ignored) {
            return null;
        }
    }

    private String displayToday() {
        return formatDisplayDate(new Date());
    }

    private String formatDisplayDate(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
    }

    /**
     * Locale.US keeps the API date in ASCII digits whatever the device locale, while display dates
     * use the default locale.
     */
    private String formatApiDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
