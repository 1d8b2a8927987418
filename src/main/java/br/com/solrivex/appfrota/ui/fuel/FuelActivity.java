/*
 * Records one fuel entry for the vehicle in use and sends it to the server after a chain of
 * checks. onCreate wires the form, loads the vehicle's fuels into the spinner, and asks for the
 * last odometer reading whenever the fuel or date changes; that reading, the odometer and the
 * liters give the consumption line. save() checks the form, builds the request, then goes through
 * an optional unit-price warning, a server odometer check and a server tank check before
 * persist(). The save button stays disabled through this chain and is enabled again by a cancelled
 * warning or a failure.
 */
package br.com.solrivex.appfrota.ui.fuel;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.AbastecimentoRequest;
import br.com.solrivex.appfrota.model.Combustivel;
import br.com.solrivex.appfrota.model.Fornecedor;
import br.com.solrivex.appfrota.ui.common.BaseActivity;
import br.com.solrivex.appfrota.ui.supplier.SupplierPickerActivity;
import br.com.solrivex.appfrota.ui.supplier.SupplierSelectionView;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FuelActivity extends BaseActivity {
    /**
     * Bounds for a warning only: a unit price outside them asks the user to confirm and is not
     * rejected.
     */
    private static final double MIN_UNIT_PRICE = 3.000;
    private static final double MAX_UNIT_PRICE = 10.000;

    /**
     * Kept in the same order as the spinner labels, so spinner position i is fuels.get(i).
     */
    private final List<Combustivel> fuels = new ArrayList<>();
    private SupplierSelectionView supplier;
    private Spinner fuel;
    private EditText receipt, dueDate, km, hourmeter, date, time, liters, unitPrice, discount, total, notes;
    private TextView lastKmView, consumptionView;
    /**
     * Zero means there is no previous entry or the lookup failed; updateConsumption treats any
     * value of zero or below as having no history.
     */
    private int lastKm;
    /**
     * Registered as a field initializer so that it exists before the activity starts, as the
     * Activity Result API requires; supplier is null-checked because it is assigned only after the
     * session check in onCreate.
     */
    private final ActivityResultLauncher<Intent> supplierPicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Fornecedor selected = SupplierPickerActivity.supplierFromResult(result);
                if (selected != null && supplier != null) supplier.setSupplier(selected);
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session, setup stops before any layout or field is bound.
        if (!requireSession()) return;
        setContentView(R.layout.activity_fuel);
        TextView vehicle = findViewById(R.id.vehicle);
        TextView driverView = findViewById(R.id.driver);
        vehicle.setText("Veículo em uso\n" + vehicleText());
        // A blank or missing user name falls back to a fixed label.
        String driverName = session.nomeUsuario != null && !session.nomeUsuario.trim().isEmpty() ? session.nomeUsuario.trim() : "Motorista não identificado";
        driverView.setText("Motorista\n" + driverName);
        supplier = findViewById(R.id.supplier);
        supplier.setOnSearchClickListener(v -> supplierPicker.launch(SupplierPickerActivity.createIntent(this, "ABASTECIMENTO")));
        fuel = findViewById(R.id.fuel);
        fuel.setPopupBackgroundDrawable(new ColorDrawable(getColor(R.color.white)));
        receipt = findViewById(R.id.receipt);
        dueDate = findViewById(R.id.dueDate);
        km = findViewById(R.id.km);
        hourmeter = findViewById(R.id.hourmeter);
        date = findViewById(R.id.date);
        time = findViewById(R.id.time);
        liters = findViewById(R.id.liters);
        unitPrice = findViewById(R.id.unitPrice);
        discount = findViewById(R.id.discount);
        // Unit price and discount accept at most three decimals and are reformatted when they lose
        // focus.
        configureThreeDecimalField(unitPrice);
        configureThreeDecimalField(discount);
        total = findViewById(R.id.total);
        notes = findViewById(R.id.notes);
        lastKmView = findViewById(R.id.lastKm);
        consumptionView = findViewById(R.id.consumption);
        // Walks the whole content view tree once to recolor every input.
        applyFieldColors(findViewById(android.R.id.content));
        dueDate.setText(today());
        date.setText(today());
        time.setText(nowTime());
        // Discount starts as "0,000", so calculateTotal and buildRequest subtract nothing unless
        // the user changes it.
        discount.setText(formatThreeDecimals(0));

        fuel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { refreshLastKm(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        date.setOnFocusChangeListener((v, hasFocus) -> { if (!hasFocus) refreshLastKm(); });
        km.setOnFocusChangeListener((v, hasFocus) -> { if (!hasFocus) updateConsumption(); });
        liters.setOnFocusChangeListener((v, hasFocus) -> { if(!hasFocus) updateConsumption(); });
        // Leaving the total field derives the unit price back from it, which overwrites any typed
        // price: total 250, liters 50, discount 0.1 gives 250/50 + 0.1 = "5,100".
        total.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && decimal(total) > 0 && decimal(liters) > 0) unitPrice.setText(formatThreeDecimals(decimal(total)/decimal(liters)+decimal(discount)));
        });
        findViewById(R.id.calculate).setOnClickListener(v -> calculateTotal());
        findViewById(R.id.save).setOnClickListener(v -> save());
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Checked after the listeners are set, so the screen still shows without a vehicle but no
        // fuels are loaded.
        if (!requireVehicle()) return;
        loadFuels();
    }

    private void loadFuels() {
        api.combustiveisVeiculo(session.idEmpresa, selectedVehicle.idVeiculo).enqueue(callback(items -> {
            fuels.clear();
            if (items != null) fuels.addAll(items);
            bindSpinner(fuel, fuels, c -> c.descricao == null ? "" : c.descricao);
            // An empty fuel list blocks the last-KM lookup; otherwise the first fuel is selected
            // and its last reading is requested.
            if (fuels.isEmpty()) { alert("Abastecimento", "O veículo não possui combustíveis configurados."); lastKmView.setText("Último KM: combustível não configurado"); }
            else { fuel.setSelection(0); refreshLastKm(); }
        }));
    }
    /**
     * Labels are built in list order, which keeps spinner positions aligned with the items for
     * selected().
     */
    private <T> void bindSpinner(Spinner spinner, List<T> items, Labeler<T> labeler) {
        List<String> labels = new ArrayList<>();
        for (T item : items) labels.add(labeler.label(item));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner_selected, labels);
        adapter.setDropDownViewResource(R.layout.item_vehicle_dropdown);
        spinner.setAdapter(adapter);
    }
    /**
     * The item at the spinner's selected position, or null when nothing valid is selected.
     */
    private <T> T selected(Spinner spinner, List<T> items) {
        int position = spinner.getSelectedItemPosition();
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }
    /**
     * Returns without touching the display when the vehicle, fuel or date is missing. On success
     * it stores the reading and redraws the consumption line. On failure it resets lastKm to 0 and
     * shows the error text in the consumption view.
     */
    private void refreshLastKm() {
        if (selectedVehicle == null || selectedVehicle.idVeiculo <= 0) return;
        Combustivel selectedFuel = selected(fuel, fuels);
        if (selectedFuel == null || selectedFuel.idCombustivel <= 0 || value(date).isEmpty()) return;
        lastKmView.setText("Último KM: consultando...");
        api.ultimoKmAbastecimento(session.idEmpresa, selectedVehicle.idVeiculo, selectedFuel.idCombustivel, value(date)).enqueue(callback(kmValue -> {
            lastKm = kmValue == null ? 0 : kmValue;
            lastKmView.setText(lastKm > 0 ? "Último KM: " + integerFormat(lastKm) : "Último KM: sem lançamento anterior");
            updateConsumption();
        }, message -> { lastKm = 0; lastKmView.setText("Último KM: não foi possível consultar"); consumptionView.setText(message == null ? "" : message); }));
    }
    /**
     * Distance is the odometer minus lastKm, only when both are known: lastKm 12000, odometer
     * 12450, 30 liters gives 450 km and 15.00 km/L. A reading at or below lastKm falls through to
     * the prompt text.
     */
    private void updateConsumption() {
        Integer current = integer(km);
        int traveled = current == null || lastKm <= 0 ? 0 : current - lastKm;
        double litersValue = decimal(liters);
        if (traveled > 0 && litersValue > 0) consumptionView.setText("Rodado: " + integerFormat(traveled) + " km  •  Média: " + format(traveled / litersValue, 2) + " km/L");
        else if (lastKm > 0) consumptionView.setText("Informe o hodômetro e os litros para calcular a média");
        else consumptionView.setText("Sem histórico anterior para calcular a média");
    }
    /**
     * The total is (price − discount) × liters, floored at 0: 5.500, 0.100 and 40 liters give
     * "216.00".
     */
    private void calculateTotal() {
        double price = decimal(unitPrice);
        double discountValue = decimal(discount);
        double calculated = Math.max(0, (price - discountValue) * decimal(liters));
        total.setText(format(calculated, 2));
        updateConsumption();
    }
    /**
     * The local checks run in a fixed order, and the first failure alerts and returns while the
     * button is still enabled.
     */
    private void save() {
        if (!requireVehicle()) return;
        if (session.idMotorista == null || session.idMotorista <= 0) {
            alert("Abastecimento", "O usuário conectado não possui motorista vinculado. Atualize a configuração do acesso.");
            return;
        }
        Fornecedor selectedSupplier = supplier.getSelectedSupplier();
        Combustivel selectedFuel = selected(fuel, fuels);
        if (selectedSupplier == null || selectedSupplier.resolvedId() <= 0 || !selectedSupplier.usaAbastecimento) { alert("Abastecimento", "Selecione um fornecedor habilitado para abastecimento."); return; }
        if (selectedFuel == null || selectedFuel.idCombustivel <= 0) { alert("Abastecimento", "Informe o combustível."); return; }
        if (value(date).isEmpty() || value(time).isEmpty()) { alert("Abastecimento", "Informe a data e a hora."); return; }
        if (decimal(liters) <= 0) { alert("Abastecimento", "Informe a quantidade de litros."); return; }
        if (integer(km) == null || integer(km) <= 0) { alert("Abastecimento", "Informe um hodômetro válido."); return; }
        // Only one of unit price and total is needed, because buildRequest derives the missing
        // unit price from the total.
        if (decimal(unitPrice) <= 0 && decimal(total) <= 0) { alert("Abastecimento", "Informe o preço unitário ou o valor total."); return; }
        AbastecimentoRequest request = buildRequest(selectedSupplier, selectedFuel);
        // Disabled while the checks and the request run, so a second tap does not send the same
        // entry twice. Cancelling a warning or a failure enables it again; success closes the
        // screen.
        findViewById(R.id.save).setEnabled(false);
        // This compares the unit price after buildRequest, so a price derived from the total is
        // range-checked too.
        if (request.valorUnitario < MIN_UNIT_PRICE || request.valorUnitario > MAX_UNIT_PRICE) {
            confirmWarning("Atenção: valor unitário", "Valor unitário informado (" + formatThreeDecimals(request.valorUnitario) + ") está fora da faixa permitida de 3,000 a 10,000.", () -> validateKm(request));
            return;
        }
        validateKm(request);
    }
    /**
     * Reads every field into the request; the hourmeter may be null when it is empty or
     * unparsable.
     */
    private AbastecimentoRequest buildRequest(Fornecedor supplierValue, Combustivel fuelValue) {
        AbastecimentoRequest request = new AbastecimentoRequest();
        request.idEmpresa = session.idEmpresa;
        request.idFilial = session.idFilial;
        request.opCad = session.idFunc;
        request.numeroRecibo = value(receipt);
        request.dataVencimento = value(dueDate);
        request.idFornecedor = supplierValue.resolvedId();
        request.idMotorista = session.idMotorista;
        request.idVeiculo = selectedVehicle.idVeiculo;
        request.idCombustivel = fuelValue.idCombustivel;
        request.hodometro = integer(km);
        request.horimetro = integer(hourmeter);
        request.data = value(date);
        request.hora = value(time);
        request.qtdeLitros = decimal(liters);
        request.valorUnitario = decimal(unitPrice);
        request.valorDesconto = decimal(discount);
        request.valorTotal = decimal(total);
        // Without a unit price, derive it from the total and the liters
        if (request.valorUnitario <= 0) request.valorUnitario = request.valorTotal / Math.max(request.qtdeLitros, 0.0001) + request.valorDesconto;
        // The total is always recomputed, so a typed total is replaced: with no unit price, total
        // 200, 40 liters and discount 0.05, the unit price is 5.05 and the total is (5.05 − 0.05)
        // × 40 = 200.
        request.valorTotal = Math.max(0, (request.valorUnitario - request.valorDesconto) * request.qtdeLitros);
        request.observacao = value(notes);
        request.tipo = "E";
        return request;
    }
    /**
     * A failed odometer check asks for confirmation before the tank check; a null or passing
     * result goes straight on; a call failure re-enables save through checkFailed.
     */
    private void validateKm(AbastecimentoRequest request) {
        api.validarKmAbastecimento(request.idEmpresa, request.idVeiculo, request.hodometro, request.idCombustivel, request.data).enqueue(callback(result -> {
            if (result != null && !result.ok) confirmWarning("Atenção: hodômetro", result.mensagem, () -> validateTank(request));
            else validateTank(request);
        }, this::checkFailed));
    }
    private void validateTank(AbastecimentoRequest request) {
        api.validarTanque(request.idEmpresa, request.idVeiculo, request.qtdeLitros).enqueue(callback(result -> {
            // A null result is treated as passing. Cancelling either warning enables the save
            // button again.
            if (result != null && !result.ok) confirmWarning("Atenção: capacidade do tanque", result.mensagem, () -> persist(request));
            else persist(request);
        }, this::checkFailed));
    }
    /**
     * Success shows a toast and closes the screen, which leaves the button disabled; failure
     * re-enables it so the user can retry.
     */
    private void persist(AbastecimentoRequest request) {
        api.salvarAbastecimento(request).enqueue(callback(value -> {
            toast("Abastecimento salvo.");
            finish();
        }, message -> {
            findViewById(R.id.save).setEnabled(true);
            alert("Abastecimento", message);
        }));
    }
    /**
     * Cancelar calls dialog.cancel(), which runs the cancel listener, as the back key does, so
     * each way out but Continuar re-enables save. Continuar runs the next step and keeps the
     * button disabled.
     */
    private void confirmWarning(String title, String message, Runnable continueAction) {
        new AlertDialog.Builder(this).setTitle(title).setMessage((message == null ? "Valor fora do esperado." : message) + "\n\nDeseja continuar mesmo assim?")
                .setOnCancelListener(dialog -> findViewById(R.id.save).setEnabled(true))
                .setNegativeButton("Cancelar", (dialog, which) -> dialog.cancel()).setPositiveButton("Continuar", (dialog, which) -> continueAction.run()).show();
    }
    private void checkFailed(String message) {
        findViewById(R.id.save).setEnabled(true);
        alert("Atenção", message);
    }
    /**
     * TextInputLayout is also a ViewGroup, so its inner EditText is reached by the same recursion.
     */
    private void applyFieldColors(View root) {
        int muted = getColor(R.color.frota_muted);
        ColorStateList stateColor = ColorStateList.valueOf(muted);
        if (root instanceof TextInputLayout) {
            TextInputLayout layout = (TextInputLayout) root;
            layout.setDefaultHintTextColor(stateColor);
            layout.setHintTextColor(stateColor);
            layout.setHelperTextColor(stateColor);
        }
        if (root instanceof EditText) {
            EditText editText = (EditText) root;
            editText.setTextColor(getColor(R.color.frota_ink));
            editText.setHintTextColor(muted);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) applyFieldColors(group.getChildAt(i));
        }
    }

    /**
     * Uses the default locale's grouping separator, so 12450 may show as 12,450 or 12.450.
     */
    private String integerFormat(int value) {
        return new DecimalFormat("#,##0").format(value);
    }

    /**
     * The key listener limits typing to digits and the two separators; the filter checks the text
     * that would result from each edit.
     */
    private void configureThreeDecimalField(EditText editText) {
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        // Reject edits that would leave more than three decimal places
        editText.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            // Returning "" drops the edit: "5,12" plus "3" becomes "5,123" and is kept, but a
            // further "4" would make "5,1234" and is refused.
            return result.isEmpty() || result.matches("\\d*([.,]\\d{0,3})?") ? null : "";
        }});
        // This replaces any earlier focus listener on the field; on leaving, a non-empty value is
        // rewritten with three decimals.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && !value(editText).isEmpty()) editText.setText(formatThreeDecimals(decimal(editText)));
        });
    }

    /**
     * Comma decimal separator, no grouping and negatives clamped to zero: 5.1 gives "5,100" and −2
     * gives "0,000".
     */
    private String formatThreeDecimals(double value) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(new Locale("pt", "BR"));
        symbols.setDecimalSeparator(',');
        DecimalFormat formatter = new DecimalFormat("#0.000", symbols);
        formatter.setGroupingUsed(false);
        return formatter.format(Math.max(0, value));
    }

    /**
     * Only decimals == 4 gives four places; any other value gives two. Commas become dots, so 15
     * gives "15.00" whatever the locale.
     */
    private String format(double value, int decimals) {
        DecimalFormat formatter = new DecimalFormat(decimals == 4 ? "0.0000" : "0.00");
        return formatter.format(value).replace(',', '.');
    }
}
