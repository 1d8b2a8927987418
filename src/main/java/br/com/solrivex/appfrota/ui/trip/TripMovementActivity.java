/*
 * Lets a driver pick one of the selected vehicle's trips and either start it or register its
 * return, depending on the status extra in the launching intent. onCreate sets up the screen, load
 * asks the API for trips matching company, status, vehicle and driver, choose shows them in a
 * picker, and start or close opens a form dialog. Confirming the form sends the request, and only
 * on a successful reply is location tracking for that trip started or stopped. The status field is
 * read once in onCreate and decides both the title and which form opens.
 */
package br.com.solrivex.appfrota.ui.trip;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.location.VehicleLocationService;
import br.com.solrivex.appfrota.model.Viagem;
import br.com.solrivex.appfrota.model.ViagemFechamentoRequest;
import br.com.solrivex.appfrota.model.ViagemInicioRequest;
import br.com.solrivex.appfrota.ui.common.BaseActivity;

import java.util.List;

public class TripMovementActivity extends BaseActivity {
    /**
     * Intent extra key; only the value "AB" leads to the start flow, any other value (including
     * null) leads to the return flow.
     */
    public static final String STATUS = "status";

    private String status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before the layout is set when there is no session, since load and the forms read
        // session fields.
        if (!requireSession()) return;
        setContentView(R.layout.activity_trip_movement);
        status = getIntent().getStringExtra(STATUS);
        ((TextView) findViewById(R.id.title)).setText("AB".equals(status) ? "Iniciar viagem" : "Retorno de viagem");
        ((TextView) findViewById(R.id.vehicle)).setText(vehicleText());
        findViewById(R.id.load).setOnClickListener(v -> load());
        findViewById(R.id.back).setOnClickListener(v -> finish());
    }

    private void load() {
        // Guards the selectedVehicle dereference on the next line.
        if (!requireVehicle()) return;
        api.viagens(session.idEmpresa, status, selectedVehicle.idVeiculo, session.idMotorista).enqueue(callback(this::choose));
    }

    private void choose(List<Viagem> trips) {
        // A null or empty reply shows an alert and no picker.
        if (trips == null || trips.isEmpty()) { alert("Viagens", "Nenhuma viagem encontrada para o veiculo/situacao."); return; }
        String[] labels = new String[trips.size()];
        for (int i = 0; i < trips.size(); i++) {
            Viagem trip = trips.get(i);
            // Uses codviagem when present, otherwise codViagem; for example codviagem 12 with a
            // null destino gives "#12 - ".
            labels[i] = "#" + (trip.codviagem != null ? trip.codviagem : trip.codViagem) + " - " + (trip.destino == null ? "" : trip.destino);
        }
        // Labels were built in list order, so the clicked index i maps straight back to the same
        // trip.
        new AlertDialog.Builder(this).setTitle("Selecione a viagem").setItems(labels, (d, i) -> {
            Viagem selected = trips.get(i);
            if ("AB".equals(status)) start(selected); else close(selected);
        }).show();
    }

    private EditText field(LinearLayout root, String hint, String value, int type) {
        EditText input = new EditText(this); input.setHint(hint); input.setText(value); input.setInputType(type); root.addView(input); return input;
    }

    private LinearLayout form() {
        // Converts 16dp to pixels; on a density of 2.0 the padding is 32 px.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); int padding = (int)(16*getResources().getDisplayMetrics().density); root.setPadding(padding,padding,padding,padding); return root;
    }

    private void start(Viagem trip) {
        LinearLayout root = form();
        // Prefilled from the session but editable, so the typed value is what gets sent.
        EditText driver = field(root, "ID Motorista", session.idMotorista == null ? "" : String.valueOf(session.idMotorista), InputType.TYPE_CLASS_NUMBER);
        EditText date = field(root, "Data de saida", today(), InputType.TYPE_CLASS_DATETIME);
        EditText time = field(root, "Hora de saida", nowTime(), InputType.TYPE_CLASS_DATETIME);
        EditText km = field(root, "KM saida", trip.kmsaida == null ? "" : String.valueOf(trip.kmsaida), InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this).setTitle("Executar viagem #" + trip.resolvedId()).setView(root).setNegativeButton("Cancelar", null).setPositiveButton("Iniciar", (d,w) -> {
            // The positive button of an AlertDialog.Builder dismisses the dialog, so after this
            // alert the user must pick the trip again.
            if (integer(driver) == null || empty(date) || empty(time) || integer(km) == null) { alert("Viagem", "Preencha todos os campos."); return; }
            // Each value is set under both lowercase and uppercase field names; a time typed as
            // "08:30" becomes "<date>T08:30:00", so times are expected as hours:minutes.
            ViagemInicioRequest request = new ViagemInicioRequest(); request.idmotorista = request.IDMOTORISTA = integer(driver); request.dtsaida = request.DTSAIDA = value(date)+"T"+value(time)+":00"; request.kmsaida = request.KMSAIDA = integer(km); request.OBS = request.obs = "Inicio confirmado pelo app Android.";
            // Tracking starts only inside the success callback, so a failed request leaves no
            // tracking running.
            api.iniciarViagem(trip.resolvedId(), session.idEmpresa, request).enqueue(callback(v -> { VehicleLocationService.start(this, trip.resolvedId()); toast("Viagem iniciada."); }));
        }).show();
    }

    private void close(Viagem trip) {
        LinearLayout root = form();
        EditText date = field(root, "Data de retorno", today(), InputType.TYPE_CLASS_DATETIME);
        EditText time = field(root, "Hora de retorno", nowTime(), InputType.TYPE_CLASS_DATETIME);
        // Prefilled with the departure mileage, which is the lowest value the check below accepts.
        EditText km = field(root, "KM retorno", trip.kmsaida == null ? "" : String.valueOf(trip.kmsaida), InputType.TYPE_CLASS_NUMBER);
        CheckBox weigh = new CheckBox(this); weigh.setText("Lancar pesagem"); root.addView(weigh);
        EditText ticket = field(root, "Numero do ticket", "", InputType.TYPE_CLASS_TEXT);
        EditText peso = field(root, "Peso bruto", "", InputType.TYPE_CLASS_NUMBER);
        EditText valor = field(root, "Valor tonelada", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(this).setTitle("Retorno #" + trip.resolvedId()).setView(root).setNegativeButton("Cancelar", null).setPositiveButton("Registrar", (d,w) -> {
            Integer retorno = integer(km);
            // The return mileage may not be lower than the departure mileage
            if (empty(date) || empty(time) || retorno == null || (trip.kmsaida != null && retorno < trip.kmsaida)) { alert("Viagem", "Informe data, hora e KM de retorno valido."); return; }
            ViagemFechamentoRequest request = new ViagemFechamentoRequest(); request.dtretorno = request.DTRETORNO = value(date)+"T"+value(time)+":00"; request.kmretorno = request.KMRETORNO = retorno; request.OBS = request.obs = "Encerramento confirmado pelo app Android.";
            // Ticket, weight and price are read only when the box is checked, and the weighing
            // reuses the return timestamp as its movement date.
            if (weigh.isChecked()) { ViagemFechamentoRequest.MovimentoLoc movement = new ViagemFechamentoRequest.MovimentoLoc(); movement.dataMovimento = request.dtretorno; movement.numeroTicket = value(ticket); movement.pesoBruto = integer(peso); movement.valorTonelada = decimal(valor); request.MovimentoLoc = request.movimentoLoc = movement; }
            // Tracking for this trip stops only after the server accepts the closing.
            api.fecharViagem(trip.resolvedId(), session.idEmpresa, request).enqueue(callback(v -> { VehicleLocationService.stop(this, trip.resolvedId()); toast("Retorno registrado."); }));
        }).show();
    }
}
