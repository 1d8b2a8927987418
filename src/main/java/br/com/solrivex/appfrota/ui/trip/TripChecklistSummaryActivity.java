/*
 * Shows a review of a checklist execution before it is confirmed: answer counts, a warning based
 * on severity, general notes and an optional signature. The execution comes from the intent when
 * it is passed there. Otherwise it is fetched, and the rental flag picks the locação or viagem
 * endpoint for both loading and confirming. render fills execution and blocksMovement, and confirm
 * needs both. A successful confirmation returns RESULT_OK with the blocked flag to the caller.
 */
package br.com.solrivex.appfrota.ui.trip;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.api.ApiResponse;
import br.com.solrivex.appfrota.model.ChecklistExecucao;
import br.com.solrivex.appfrota.model.ChecklistRequests;
import br.com.solrivex.appfrota.ui.common.BaseActivity;
import br.com.solrivex.appfrota.ui.common.SignatureView;

import java.io.Serializable;

import retrofit2.Call;

/** Review answers, read non-conformities and capture confirmation signature. */
public class TripChecklistSummaryActivity extends BaseActivity {
    /**
     * Null until render runs. confirm does nothing while it is null.
     */
    private ChecklistExecucao execution;
    private EditText notes;
    private View loading;
    private View confirm;
    private SignatureView signature;
    private int movementId;
    private int executionId;
    private boolean rental;
    /**
     * Set in render when any non-conformity has high severity. It is sent back in the result so
     * the caller can treat the movement as blocked.
     */
    private boolean blocksMovement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!requireSession()) return;
        setContentView(R.layout.activity_trip_checklist_summary);

        // The rental flag is set only when the movement-type extra equals "LOC", ignoring case. A
        // missing extra means a trip.
        rental = "LOC".equalsIgnoreCase(getIntent().getStringExtra(TripChecklistItemsActivity.EXTRA_MOVEMENT_TYPE));
        // The movement id falls back to the trip-id extra, and then to 0 when neither is present.
        movementId = getIntent().getIntExtra(TripChecklistItemsActivity.EXTRA_MOVEMENT_ID, getIntent().getIntExtra(TripChecklistItemsActivity.EXTRA_TRIP_ID, 0));
        executionId = getIntent().getIntExtra(TripChecklistItemsActivity.EXTRA_EXECUTION_ID, 0);

        notes = findViewById(R.id.generalNotes);
        loading = findViewById(R.id.loading);
        confirm = findViewById(R.id.confirm);
        signature = findViewById(R.id.signature);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.clearSignature).setOnClickListener(v -> signature.clear());
        confirm.setOnClickListener(v -> confirm());

        // An execution passed in the intent is shown directly, with no network call.
        Serializable cached = getIntent().getSerializableExtra(TripChecklistItemsActivity.EXTRA_EXECUTION);
        if (cached instanceof ChecklistExecucao) render((ChecklistExecucao) cached);
        else load();
    }

    private void load() {
        setBusy(true);
        // On success, render also clears the busy state.
        checklist().enqueue(callback(this::render, error -> {
            setBusy(false);
            alert("Checklist", error);
        }));
    }

    private void render(ChecklistExecucao checklist) {
        execution = checklist;
        ((TextView) findViewById(R.id.title)).setText("RET".equalsIgnoreCase(checklist.momento) ? "Revisar retorno" : "Revisar saída");
        ((TextView) findViewById(R.id.checklistName)).setText(checklist.descricaoChecklist == null
                ? (rental ? "Checklist da locação" : "Checklist da viagem") : checklist.descricaoChecklist);
        notes.setText(checklist.observacao == null ? "" : checklist.observacao);

        int ok = 0;
        int low = 0;
        int medium = 0;
        int high = 0;
        int na = 0;
        int photos = 0;
        // checklist.itens must be non-null. Answers other than OK, NA or NC fall into no bucket.
        // For NC, severity 3 or more counts as high, exactly 2 as medium, and anything else as
        // low. Example: items OK, NC severity 3, NC severity 1 and NA give ok=1, high=1, low=1,
        // na=1.
        for (ChecklistExecucao.Item item : checklist.itens) {
            if ("OK".equalsIgnoreCase(item.resposta)) ok++;
            else if ("NA".equalsIgnoreCase(item.resposta)) na++;
            else if ("NC".equalsIgnoreCase(item.resposta)) {
                if (item.severidade >= 3) high++;
                else if (item.severidade == 2) medium++;
                else low++;
            }
            // Photos are counted for every item whatever its answer, but only saved photos on the
            // execution count.
            if (item.fotos != null) photos += item.fotos.size();
        }
        // The summary adds the N/A part only when na is above 0. Example: "1 conforme(s) • 2 não
        // conforme(s) • 1 N/A", then the photo count on the next line.
        int totalNc = low + medium + high;
        ((TextView) findViewById(R.id.summary)).setText(ok + " conforme(s) • " + totalNc + " não conforme(s)"
                + (na > 0 ? " • " + na + " N/A" : "") + "\n" + photos + " foto(s) anexada(s)");
        blocksMovement = high > 0;
        TextView warning = findViewById(R.id.warning);
        // The warning is hidden first so that rendering again without non-conformities clears an
        // earlier warning.
        warning.setVisibility(View.GONE);
        // High severity takes precedence. Medium and low only produce the milder notice when no
        // high item exists.
        if (high > 0) {
            warning.setVisibility(View.VISIBLE);
            warning.setText("Há " + high + " não conformidade(s) de severidade alta. O checklist poderá ser confirmado, mas o movimento será bloqueado.");
        } else if (medium > 0 || low > 0) {
            warning.setVisibility(View.VISIBLE);
            warning.setText("As não conformidades serão encaminhadas para tratamento conforme as regras do SysFrota.");
        }
        setBusy(false);
    }

    private void confirm() {
        if (execution == null) return;
        setBusy(true);
        ChecklistRequests.Confirmar request = new ChecklistRequests.Confirmar();
        request.opConf = session.idFunc;
        request.observacao = value(notes);
        // The signature is optional. Without one, the request carries no signature fields.
        if (signature.hasSignature()) {
            byte[] png = signature.toPng();
            // An empty PNG stops before any network call and re-enables the button, so the user
            // can clear the pad and retry.
            if (png == null || png.length == 0) {
                setBusy(false);
                alert("Assinatura", "Não foi possível preparar a assinatura. Limpe e tente novamente.");
                return;
            }
            // NO_WRAP keeps the Base64 text on one line with no line breaks.
            request.assinatura = Base64.encodeToString(png, Base64.NO_WRAP);
            request.assinaturaTipoMime = "image/png";
            request.assinaturaNome = session.nomeUsuario;
        }
        confirmChecklist(request).enqueue(callback(checklist -> {
            toast("Checklist confirmado.");
            // The caller reads EXTRA_BLOCKED to learn whether a high-severity item blocks the
            // movement.
            setResult(RESULT_OK, new Intent().putExtra(TripChecklistItemsActivity.EXTRA_BLOCKED, blocksMovement));
            finish();
        }, error -> {
            setBusy(false);
            alert("Checklist", error);
        }));
    }

    /**
     * Disabling confirm while busy blocks duplicate submissions during a request.
     */
    private void setBusy(boolean value) {
        loading.setVisibility(value ? View.VISIBLE : View.GONE);
        confirm.setEnabled(!value);
    }

    /**
     * Both endpoints take the same movement id, execution id and company id. Only the rental flag
     * chooses between them.
     */
    private Call<ApiResponse<ChecklistExecucao>> checklist() {
        return rental ? api.checklistLocacao(movementId, executionId, session.idEmpresa)
                : api.checklistViagem(movementId, executionId, session.idEmpresa);
    }

    private Call<ApiResponse<ChecklistExecucao>> confirmChecklist(ChecklistRequests.Confirmar request) {
        return rental ? api.confirmarChecklistLocacao(movementId, executionId, session.idEmpresa, request)
                : api.confirmarChecklistViagem(movementId, executionId, session.idEmpresa, request);
    }
}
