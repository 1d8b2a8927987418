package br.com.solrivex.appfrota.ui.fuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.solrivex.appfrota.FleetTest;
import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.ui.supplier.SupplierPickerActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FuelActivityTest extends FleetTest {
    private FuelActivity form;

    @Test
    public void listAddOpensTheFormThatSavesWithLastKmAverageAndPickedSupplier() {
        openForm();
        Spinner fuel = form.findViewById(R.id.fuel);
        assertEquals(2, fuel.getCount());
        assertEquals("Diesel S10", fuel.getSelectedItem());
        // The first result for "verde" is the supplier stored below as idFornecedor 401.
        pickSupplier(form, "verde", 0);
        type(R.id.km, "49530");
        type(R.id.liters, "50");
        type(R.id.unitPrice, "5,900");
        form.findViewById(R.id.calculate).performClick();
        // Total is litres times unit price: 50 × 5.900 = 295.00.
        assertEquals("295.00", text(R.id.total));
        // Distance is this km less the last km shown, 49530 − 49080 = 450; the average is 450 / 50
        // L = 9.00 km/L.
        assertEquals("Rodado: 450 km  •  Média: 9.00 km/L", text(R.id.consumption));
        form.findViewById(R.id.save).performClick();
        // A second tap while the checks run finds save disabled.
        assertFalse(form.findViewById(R.id.save).isEnabled());
        waitUntil(form::isFinishing);
        JsonObject saved = lastEntry();
        assertEquals(49530, saved.get("km").getAsInt());
        assertEquals(401, saved.get("idFornecedor").getAsInt());
        assertEquals(1, saved.get("idCombustivel").getAsInt());
        assertEquals(201, saved.get("idMotorista").getAsInt());
        assertEquals(295.0, saved.get("valorTotal").getAsDouble(), 1e-9);
    }

    @Test
    public void supplierSearchListsFuelSuppliersOnlyAndThePickIsShownUntilCleared() {
        openForm();
        // Row 1 is the second of the two results for "ltda"; its name and tax number fill the
        // supplier card.
        SupplierPickerActivity picker = pickSupplier(form, "ltda", 1);
        assertEquals("2 fornecedores encontrados", text(picker.findViewById(R.id.supplierSearchCount)));
        assertEquals("Centro Automotivo Goiás Ltda", text(R.id.supplierSelectionTitle));
        assertEquals("34.567.890/0001-12", text(R.id.supplierSelectionDetails));
        form.findViewById(R.id.supplierSelectionClear).performClick();
        assertEquals("Pesquisar fornecedor", text(R.id.supplierSelectionTitle));
        form.findViewById(R.id.save).performClick();
        assertEquals("Selecione um fornecedor habilitado para abastecimento.", dialogMessage());
    }

    @Test
    public void saveAsksForEachMissingFieldAndStoresNothing() {
        openForm();
        int before = entries();
        pickSupplier(form, "verde", 0);
        // Save stops at the first missing field, in this order: time, litres, km, then price or
        // total.
        type(R.id.time, "");
        saveExpecting("Informe a data e a hora.");
        type(R.id.time, "08:15");
        saveExpecting("Informe a quantidade de litros.");
        type(R.id.liters, "40");
        // "49.600" with a dot is refused as an odometer reading, while 49600 passes.
        type(R.id.km, "49.600");
        saveExpecting("Informe um hodômetro válido.");
        type(R.id.km, "49600");
        saveExpecting("Informe o preço unitário ou o valor total.");
        assertEquals(before, entries());
    }

    @Test
    public void priceOutOfRangeAndServerKmAndTankAnswersAskBeforeSaving() {
        openForm();
        int before = entries();
        pickSupplier(form, "verde", 0);
        // Each value trips one warning: 49000 is below the last 49080, 300 L exceeds the 275 L
        // tank, and 12 is above the 3 to 10 price range.
        type(R.id.km, "49000");
        type(R.id.liters, "300");
        type(R.id.unitPrice, "12");
        String price = "Valor unitário informado (12,000) está fora da faixa permitida de 3,000 a 10,000.";
        String km = "O KM informado (49000) deve ser maior que o último KM registrado para o combustível (49080).";
        form.findViewById(R.id.save).performClick();
        answer(price, DialogInterface.BUTTON_POSITIVE);
        // Declining the km warning cancels the save: nothing is stored and save is enabled again.
        answer(km, DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, entries());
        assertTrue(form.findViewById(R.id.save).isEnabled());

        form.findViewById(R.id.save).performClick();
        answer(price, DialogInterface.BUTTON_POSITIVE);
        answer(km, DialogInterface.BUTTON_POSITIVE);
        answer("A quantidade informada (300,00 L) excede a capacidade do tanque do veículo (275,00 L).", DialogInterface.BUTTON_POSITIVE);
        waitUntil(form::isFinishing);
        JsonObject saved = lastEntry();
        assertEquals(before + 1, entries());
        assertEquals(49000, saved.get("km").getAsInt());
        assertEquals(300.0, saved.get("litros").getAsDouble(), 1e-9);
        assertEquals(12.0, saved.get("valorUnitario").getAsDouble(), 1e-9);
    }

    @Test
    public void totalIsPriceLessDiscountTimesLitresAndAPriceIsWorkedBackFromTheTotal() {
        openForm();
        type(R.id.unitPrice, "12,3456");
        // A price with four decimals is refused and the field emptied.
        assertEquals("", text(R.id.unitPrice));
        type(R.id.unitPrice, "5,5");
        type(R.id.discount, "0,1");
        type(R.id.liters, "40");
        // Leaving a field formats it, so prices and discount show three decimals.
        focus(R.id.unitPrice);
        focus(R.id.discount);
        focus(R.id.liters);
        assertEquals("5,500", text(R.id.unitPrice));
        assertEquals("0,100", text(R.id.discount));
        form.findViewById(R.id.calculate).performClick();
        // Total is (price − discount) × litres: (5.500 − 0.100) × 40 = 216.00.
        assertEquals("216.00", text(R.id.total));

        type(R.id.unitPrice, "");
        // With the price empty, leaving the total works it back: 216 / 40 + 0.100 = 5.500.
        focus(R.id.total);
        focus(R.id.notes);
        assertEquals("5,500", text(R.id.unitPrice));

        // Emptied again, the price is worked back at save, so 5.5 and 216 are stored.
        type(R.id.unitPrice, "");
        pickSupplier(form, "verde", 0);
        type(R.id.km, "49600");
        form.findViewById(R.id.save).performClick();
        waitUntil(form::isFinishing);
        JsonObject saved = lastEntry();
        assertEquals(5.5, saved.get("valorUnitario").getAsDouble(), 1e-9);
        assertEquals(216.0, saved.get("valorTotal").getAsDouble(), 1e-9);
    }

    private void openForm() {
        loginDriver();
        FuelListActivity list = open(FuelListActivity.class, new Intent(app, FuelListActivity.class)).get();
        list.findViewById(R.id.add).performClick();
        form = follow(FuelActivity.class);
        // Later checks compare against this last km, so the form must have loaded it from the
        // server first.
        waitUntil(() -> text(R.id.lastKm).equals("Último KM: 49,080"));
    }

    private void type(int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return text(form.findViewById(id));
    }

    private void focus(int id) {
        assertTrue(form.findViewById(id).requestFocus());
    }

    private void saveExpecting(String message) {
        form.findViewById(R.id.save).performClick();
        assertEquals(message, dialogMessage());
    }

    /** Waits for the warning with this message and taps the button. */
    private static void answer(String message, int button) {
        String shown = message + "\n\nDeseja continuar mesmo assim?";
        // Matching a showing dialog with this exact text keeps an earlier, dismissed warning from
        // being answered again.
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && shown.equals(dialogMessage()));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private int entries() {
        return server.data().getAsJsonArray("abastecimentos").size();
    }

    private JsonObject lastEntry() {
        // The last element is the newest record, the one the form just saved.
        return server.data().getAsJsonArray("abastecimentos").get(entries() - 1).getAsJsonObject();
    }
}
