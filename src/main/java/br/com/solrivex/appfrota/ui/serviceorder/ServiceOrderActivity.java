/*
 * Screen for opening a new service order or editing an existing one for the session's selected
 * vehicle. onCreate wires the form, requests the service catalog and, when an order id arrives in
 * the intent, the stored order; both responses call applyPendingOrder, so the form is filled
 * correctly whichever reply comes last. Services are picked in a dialog into selectedServiceIds,
 * and each change is checked against the server's last-execution data, which drops services
 * already in another open order and asks the user to confirm re-execution under warranty. A camera
 * or gallery image is kept as a URI and encoded into the request only at save time, and a
 * successful save closes the screen.
 */
package br.com.solrivex.appfrota.ui.serviceorder;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.model.Fornecedor;
import br.com.solrivex.appfrota.model.OrdemServicoRequest;
import br.com.solrivex.appfrota.model.ServicoOs;
import br.com.solrivex.appfrota.model.UltimaExecucaoServico;
import br.com.solrivex.appfrota.ui.common.BaseActivity;
import br.com.solrivex.appfrota.ui.common.ImageAttachmentUtils;
import br.com.solrivex.appfrota.ui.supplier.SupplierPickerActivity;
import br.com.solrivex.appfrota.ui.supplier.SupplierSelectionView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ServiceOrderActivity extends BaseActivity {
    public static final String EXTRA_ID_OS = "idOs";
    public static final String EXTRA_NUMERO_OS = "numeroOs";

    /**
     * Runs the same action whether an item is chosen or the selection becomes empty, so the
     * service dialog's filter refreshes in both cases.
     */
    private static final class SimpleItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private final Runnable action;

        private SimpleItemSelectedListener(Runnable action) {
            this.action = action;
        }

        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { action.run(); }
        @Override public void onNothingSelected(AdapterView<?> parent) { action.run(); }
    }

    /**
     * Service catalog from loadLookups; lookups by id in findService and the picker dialog read
     * it, and it stays empty until that response arrives.
     */
    private final List<ServicoOs> services = new ArrayList<>();
    /**
     * Ids whose warranty re-execution the user accepted (or that the loaded order already marked);
     * sent as confirmarReexecucaoGarantia and kept a subset of selectedServiceIds by the dialog's
     * retainAll.
     */
    private final Set<Integer> confirmedWarrantyServiceIds = new LinkedHashSet<>();
    /**
     * Insertion-ordered so the rendered rows and the saved request items keep the order in which
     * services were picked.
     */
    private final Set<Integer> selectedServiceIds = new LinkedHashSet<>();
    /**
     * Latest server status per service id, filled by validateSelectedServices; a missing entry
     * renders as "checking history".
     */
    private final Map<Integer, UltimaExecucaoServico> serviceStatus = new LinkedHashMap<>();

    /**
     * Order returned by loadOrder for the vehicle in use; it stays null for a new order or when
     * the order belongs to another vehicle, which makes applyPendingOrder a no-op.
     */
    private OrdemServicoRequest pendingOrder;
    /**
     * Zero or less means a new order; a positive value switches the title, validation and save to
     * edit mode.
     */
    private int idOs;

    private Spinner type;
    private RadioGroup execution;
    private SupplierSelectionView supplier;
    private EditText date;
    private EditText time;
    private EditText km;
    private EditText notes;
    private LinearLayout supplierContainer;
    private LinearLayout selectedServices;
    private Button save;

    private File photoFile;
    private Uri photoUri;
    /**
     * The capture's target; it becomes the attachment only when the camera returns OK, so a
     * cancelled capture leaves the earlier one as it was.
     */
    private File cameraFile;
    private Uri cameraUri;

    /**
     * Sets pendingSupplierApplied so that a stored order arriving later does not overwrite the
     * supplier the user just picked.
     */
    private final ActivityResultLauncher<Intent> supplierPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Fornecedor selected = SupplierPickerActivity.supplierFromResult(result);
                if (selected != null && supplier != null) {
                    supplier.setSupplier(selected);
                    pendingSupplierApplied = true;
                }
            });

    /**
     * Guards the supplier field so only the first of picker result or loaded order sets it;
     * applyPendingOrder can run twice.
     */
    private boolean pendingSupplierApplied;

    private final ActivityResultLauncher<Intent> camera = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The camera writes straight to cameraUri set in openCamera; only a capture taken
                // becomes the attachment, and no picture data is copied here.
                if (result.getResultCode() == RESULT_OK && cameraUri != null) {
                    photoFile = cameraFile;
                    photoUri = cameraUri;
                    toast("Foto da câmera anexada à O.S.");
                }
            });

    /**
     * The gallery image has no local file, so photoFile is cleared; a persistable read grant is
     * attempted so the URI can still be read at save time, and if the provider refuses, the
     * attachment is kept anyway.
     */
    private final ActivityResultLauncher<Intent> gallery = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Intent data = result.getData();
                if (result.getResultCode() == RESULT_OK && data != null && data.getData() != null) {
                    photoUri = data.getData();
                    photoFile = null;
                    try {
                        getContentResolver().takePersistableUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ignored) {}
                    toast("Imagem da galeria anexada à O.S.");
                }
            });

    /**
     * The camera target is restored before the session and vehicle checks, so a capture in
     * progress survives recreation even though the method may return early; without a vehicle the
     * screen closes itself.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The capture's target outlives a recreation while the camera app is in front.
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
        }
        if (!requireSession()) return;
        if (!requireVehicle()) { finish(); return; }
        setContentView(R.layout.activity_service_order);

        // Zero, the default when the extra is absent, means a new order.
        idOs = getIntent().getIntExtra(EXTRA_ID_OS, 0);
        String numeroOs = getIntent().getStringExtra(EXTRA_NUMERO_OS);

        type = findViewById(R.id.type);
        execution = findViewById(R.id.execution);
        supplier = findViewById(R.id.supplier);
        supplier.setOnSearchClickListener(v -> supplierPicker.launch(SupplierPickerActivity.createIntent(this, "OS")));
        date = findViewById(R.id.date);
        time = findViewById(R.id.time);
        km = findViewById(R.id.km);
        notes = findViewById(R.id.notes);
        supplierContainer = findViewById(R.id.supplierContainer);
        selectedServices = findViewById(R.id.selectedServices);
        save = findViewById(R.id.save);

        ((TextView) findViewById(R.id.title)).setText(idOs > 0
                ? "Editar O.S. " + (numeroOs == null ? "" : numeroOs)
                : "Nova ordem de serviço");
        ((TextView) findViewById(R.id.vehicle)).setText("Veículo em uso\n" + vehicleText());
        ((TextView) findViewById(R.id.openedBy)).setText("Aberta por\n" + session.nomeUsuario);

        // Labels follow the "CODE - text" form that selectCode and code depend on, e.g. "COR -
        // Corretiva" gives "COR".
        type.setAdapter(spinnerAdapter(Arrays.asList("COR - Corretiva", "PRE - Preventiva", "INS - Inspeção")));
        type.setSelection(0);
        date.setText(today());
        time.setText(nowTime());
        // Warranty status depends on the reference date, so leaving the date field drops earlier
        // warranty confirmations and revalidates the current selection.
        date.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && !selectedServiceIds.isEmpty()) {
                confirmedWarrantyServiceIds.clear();
                validateSelectedServices();
            }
        });

        // New orders default to internal execution; the listener keeps the supplier block shown
        // only for external execution.
        execution.check(R.id.executionInternal);
        execution.setOnCheckedChangeListener((group, checkedId) -> updateSupplierVisibility());

        findViewById(R.id.selectServices).setOnClickListener(v -> openServiceSelector());
        findViewById(R.id.camera).setOnClickListener(v -> showPhotoSourceDialog());
        findViewById(R.id.share).setOnClickListener(v -> share());
        save.setOnClickListener(v -> save());
        findViewById(R.id.back).setOnClickListener(v -> finish());

        // Both requests run in parallel; applyPendingOrder is called from each callback, so their
        // arrival order does not matter.
        loadLookups();
        if (idOs > 0) loadOrder();
    }

    /**
     * Keeps the capture target in the saved state because the camera app may run while this
     * activity is destroyed.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putParcelable("cameraUri", cameraUri);
        out.putSerializable("cameraFile", cameraFile);
    }

    /**
     * Replaces the catalog, then reapplies any order that arrived first, since its items were
     * skipped while the catalog was empty.
     */
    private void loadLookups() {
        api.servicosOs(session.idEmpresa, null).enqueue(callback(list -> {
            services.clear();
            if (list != null) services.addAll(list);
            applyPendingOrder();
            renderSelectedServices();
        }));
    }

    /**
     * An order for another vehicle is reported and save is disabled; pendingOrder stays unset so
     * nothing from it fills the form.
     */
    private void loadOrder() {
        api.ordemServico(idOs, session.idEmpresa).enqueue(callback(order -> {
            if (order == null) return;
            if (order.idVeiculo != selectedVehicle.idVeiculo) {
                alert("Editar O.S.", "Esta O.S. pertence a outro veículo.");
                save.setEnabled(false);
                return;
            }
            pendingOrder = order;
            applyPendingOrder();
        }));
    }

    /**
     * Safe to call twice: the header fields are simply rewritten, items are loaded only once the
     * catalog exists (and then revalidated), and the supplier is set at most once via
     * pendingSupplierApplied.
     */
    private void applyPendingOrder() {
        if (pendingOrder == null) return;
        selectCode(type, pendingOrder.tipoOS);
        // Only "E" (any case) means external; every other value, including null, selects internal.
        execution.check("E".equalsIgnoreCase(pendingOrder.tipoIE) ? R.id.executionExternal : R.id.executionInternal);
        // The stored date is cut to its first ten characters to keep the yyyy-MM-dd part.
        if (pendingOrder.dataAbertura != null) date.setText(isoDate(pendingOrder.dataAbertura));
        if (pendingOrder.horaAbertura != null) time.setText(pendingOrder.horaAbertura);
        if (pendingOrder.kmChamado != null) km.setText(String.valueOf(pendingOrder.kmChamado));
        notes.setText(pendingOrder.observacao == null ? "" : pendingOrder.observacao);
        // Items are applied only once the catalog is loaded, because rendering and saving skip ids
        // that findService cannot resolve.
        if (!services.isEmpty() && pendingOrder.itens != null) {
            selectedServiceIds.clear();
            confirmedWarrantyServiceIds.clear();
            for (OrdemServicoRequest.Item item : pendingOrder.itens) {
                selectedServiceIds.add(item.idServico);
                if (item.confirmarReexecucaoGarantia) confirmedWarrantyServiceIds.add(item.idServico);
            }
            renderSelectedServices();
            validateSelectedServices();
        }
        if (!pendingSupplierApplied) {
            supplier.setSelectedSupplierId(pendingOrder.idForn);
            pendingSupplierApplied = true;
        }
        updateSupplierVisibility();
    }

    /**
     * Edits a copy of the selection so Cancel discards changes; only the positive button writes it
     * back.
     */
    private void openServiceSelector() {
        if (services.isEmpty()) {
            alert("Serviços", "A lista de serviços ainda não foi carregada.");
            return;
        }
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_service_selection, null);
        Spinner group = content.findViewById(R.id.groupFilter);
        EditText search = content.findViewById(R.id.serviceSearch);
        ListView list = content.findViewById(R.id.serviceList);
        TextView count = content.findViewById(R.id.selectionCount);

        Set<Integer> temporarySelection = new LinkedHashSet<>(selectedServiceIds);
        List<ServicoOs> visible = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        groups.add("Todos os grupos");
        for (ServicoOs service : services) {
            String groupName = safe(service.descGrupo);
            if (!groupName.isEmpty() && !groups.contains(groupName)) groups.add(groupName);
        }
        group.setAdapter(spinnerAdapter(groups));

        // Rebuilds the visible list from the group filter and search text, keeping the pending checks.
        Runnable refresh = () -> {
            String selectedGroup = group.getSelectedItemPosition() <= 0 ? "" : groups.get(group.getSelectedItemPosition());
            // The search is trimmed and lowercased, and labels are lowercased the same way, giving
            // a case-insensitive substring match; e.g. "oleo" matches a label containing "Oleo".
            String query = search.getText() == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
            visible.clear();
            List<String> labels = new ArrayList<>();
            for (ServicoOs service : services) {
                String serviceGroup = safe(service.descGrupo);
                String label = service.label();
                if (!selectedGroup.isEmpty() && !selectedGroup.equals(serviceGroup)) continue;
                if (!query.isEmpty() && !label.toLowerCase(Locale.ROOT).contains(query)) continue;
                visible.add(service);
                labels.add(label);
            }
            // A fresh adapter clears the check marks, so the next line restores them from the
            // pending selection for the rows now visible.
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
            for (int i = 0; i < visible.size(); i++) list.setItemChecked(i, temporarySelection.contains(visible.get(i).resolvedId()));
            updateSelectionCount(count, temporarySelection.size());
        };

        list.setOnItemClickListener((parent, view, position, id) -> {
            // Positions index into visible, the filtered list, not into services; a checked
            // service hidden by the filter stays in the pending selection.
            int serviceId = visible.get(position).resolvedId();
            if (list.isItemChecked(position)) temporarySelection.add(serviceId);
            else temporarySelection.remove(serviceId);
            updateSelectionCount(count, temporarySelection.size());
        });
        group.setOnItemSelectedListener(new SimpleItemSelectedListener(refresh));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { refresh.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        refresh.run();

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Selecionar serviços")
                .setView(content)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Adicionar", null)
                .create();
        // The positive button's handler is replaced after show so the commit runs the code below;
        // it commits the selection, drops confirmations for services no longer chosen, then
        // renders and revalidates.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            selectedServiceIds.clear();
            selectedServiceIds.addAll(temporarySelection);
            confirmedWarrantyServiceIds.retainAll(selectedServiceIds);
            dialog.dismiss();
            renderSelectedServices();
            validateSelectedServices();
        }));
        dialog.show();
    }

    /**
     * Asks the server for the last execution of each selected service on this vehicle as of the
     * date field; idOsAtual is sent only when editing, so the current order can be told apart from
     * other open orders.
     */
    private void validateSelectedServices() {
        if (selectedServiceIds.isEmpty()) return;
        UltimaExecucaoServico.Request request = new UltimaExecucaoServico.Request();
        request.idVeiculo = selectedVehicle.idVeiculo;
        request.idOsAtual = idOs > 0 ? idOs : null;
        request.dataReferencia = value(date);
        request.idOsServicos.addAll(selectedServiceIds);
        api.ultimasExecucoes(session.idEmpresa, request).enqueue(callback(statuses -> {
            serviceStatus.clear();
            List<String> blocked = new ArrayList<>();
            if (statuses != null) {
                for (UltimaExecucaoServico status : statuses) {
                    serviceStatus.put(status.idOsServico, status);
                    // An open order blocks the service when creating a new order, or when editing
                    // and the open order is not this one.
                    if (status.emOsAberta && (idOs <= 0 || status.idOsAberta == null || status.idOsAberta != idOs)) {
                        // A service that is no longer selected is neither reported nor counted
                        // again.
                        if (!selectedServiceIds.remove(status.idOsServico)) continue;
                        ServicoOs service = findService(status.idOsServico);
                        // The open order's code is zero-padded to six digits, e.g. 42 becomes
                        // "000042"; a null code leaves the number blank.
                        String number = status.codOsAberta == null ? "" : String.format(Locale.getDefault(), "%06d", status.codOsAberta);
                        blocked.add((service == null ? "Serviço" : service.descricao) + " — O.S. " + number + " de " + formatDate(status.dataOsAberta));
                    }
                }
            }
            renderSelectedServices();
            if (!blocked.isEmpty()) {
                alert("Serviços já lançados", "Estes serviços já estão em O.S. aberta/em execução e não foram adicionados:\n\n" + joinLines(blocked));
            }
            List<UltimaExecucaoServico> pendingWarranty = new ArrayList<>();
            // This runs after the blocking removals, so a service just dropped for being in
            // another open order is never offered for warranty confirmation.
            if (statuses != null) for (UltimaExecucaoServico status : statuses) {
                if (status.emGarantia && selectedServiceIds.contains(status.idOsServico) && !confirmedWarrantyServiceIds.contains(status.idOsServico)) pendingWarranty.add(status);
            }
            if (!pendingWarranty.isEmpty()) {
                List<String> lines = new ArrayList<>();
                for (UltimaExecucaoServico status : pendingWarranty) {
                    ServicoOs service = findService(status.idOsServico);
                    lines.add((service == null ? "Serviço" : service.descricao)
                            + " — garantia até " + formatDate(status.dataVencimentoGarantia)
                            + " (" + status.diasRestantesGarantia + " dia(s))");
                }
                new AlertDialog.Builder(this)
                        .setTitle("Reexecução dentro da garantia")
                        .setMessage(joinLines(lines) + "\n\nDeseja lançar mesmo assim?")
                        .setNegativeButton("Cancelar", (dialog, which) -> {
                            // Declining removes every service in the prompt, not just one;
                            // accepting marks them all as confirmed.
                            for (UltimaExecucaoServico status : pendingWarranty) selectedServiceIds.remove(status.idOsServico);
                            renderSelectedServices();
                        })
                        .setPositiveButton("Lançar", (dialog, which) -> {
                            for (UltimaExecucaoServico status : pendingWarranty) confirmedWarrantyServiceIds.add(status.idOsServico);
                            renderSelectedServices();
                        })
                        .show();
            }
        }, message -> alert("Serviços", message)));
    }

    /**
     * Rebuilds the list from scratch each time; an empty selection shows a placeholder row
     * instead.
     */
    private void renderSelectedServices() {
        selectedServices.removeAllViews();
        if (selectedServiceIds.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("Nenhum serviço selecionado");
            empty.setTextColor(getColor(R.color.frota_muted));
            empty.setPadding(4, 14, 4, 8);
            selectedServices.addView(empty);
            return;
        }
        // Iterates over a copy because the remove buttons created here change selectedServiceIds
        // when clicked.
        for (Integer serviceId : new ArrayList<>(selectedServiceIds)) {
            ServicoOs service = findService(serviceId);
            // Ids missing from the catalog are not shown, and save skips them as well.
            if (service == null) continue;
            View row = LayoutInflater.from(this).inflate(R.layout.item_selected_service, selectedServices, false);
            ((TextView) row.findViewById(R.id.serviceName)).setText(service.label());
            String history = historyText(serviceStatus.get(serviceId));
            if (confirmedWarrantyServiceIds.contains(serviceId)) history += "\nREEXECUÇÃO EM GARANTIA CONFIRMADA";
            ((TextView) row.findViewById(R.id.serviceHistory)).setText(history);
            row.findViewById(R.id.removeService).setOnClickListener(v -> {
                selectedServiceIds.remove(serviceId);
                serviceStatus.remove(serviceId);
                renderSelectedServices();
            });
            selectedServices.addView(row);
        }
    }

    /**
     * Builds the history line under a selected service: pending, no prior execution, or the last
     * date with optional km and warranty details.
     */
    private String historyText(UltimaExecucaoServico status) {
        if (status == null) return "Verificando histórico...";
        if (status.dataUltimaExecucao == null) return "Sem execução anterior para este veículo";
        StringBuilder text = new StringBuilder("Última O.S.: ").append(formatDate(status.dataUltimaExecucao));
        // The km is printed with the default locale's grouping, e.g. 12345 becomes "12,345 km" or
        // "12.345 km".
        if (status.kmUltimaExecucao != null) text.append(" • ").append(String.format(Locale.getDefault(), "%,d km", status.kmUltimaExecucao));
        if (status.emGarantia) text.append("\nEM GARANTIA até ")
                .append(formatDate(status.dataVencimentoGarantia))
                .append(" • ").append(status.garantiaDias).append(" dias • ")
                .append(status.oficinaOrigem == null ? "Oficina não informada" : status.oficinaOrigem);
        return text.toString();
    }

    /**
     * Needs a km value that integer(km) accepts and at least one service; otherwise it alerts and
     * sends nothing.
     */
    private void save() {
        if (integer(km) == null || selectedServiceIds.isEmpty()) {
            alert("O.S.", "Informe o Km e selecione ao menos um serviço.");
            return;
        }
        OrdemServicoRequest request = new OrdemServicoRequest();
        request.idOs = idOs;
        request.idEmpresa = session.idEmpresa;
        request.idFilial = session.idFilial;
        request.opCad = session.idFunc;
        // The recording operator is always idFunc, but the order's employee is sent as null when
        // the session has no positive employee id.
        request.idFunc = session.idFunc > 0 ? session.idFunc : null;
        request.idVeiculo = selectedVehicle.idVeiculo;
        request.tipoOS = code(type);
        request.tipoIE = executionCode();
        request.dataAbertura = value(date);
        request.horaAbertura = value(time);
        request.kmChamado = integer(km);
        request.observacao = value(notes);
        // The supplier id is sent whenever one is selected, even if internal execution hides the
        // supplier block.
        Fornecedor selectedSupplier = supplier.getSelectedSupplier();
        if (selectedSupplier != null) request.idForn = selectedSupplier.resolvedId();
        for (Integer serviceId : selectedServiceIds) {
            ServicoOs service = findService(serviceId);
            if (service == null) continue;
            OrdemServicoRequest.Item item = new OrdemServicoRequest.Item();
            item.idServico = serviceId;
            item.descricaoServico = service.descricao;
            item.hh = service.hh;
            // The catalog's warranty days are sent with null or negative values clamped to 0, e.g.
            // -5 gives 0.
            item.garantiaDias = service.garantiaDias == null ? 0 : Math.max(0, service.garantiaDias);
            item.confirmarReexecucaoGarantia = confirmedWarrantyServiceIds.contains(serviceId);
            request.itens.add(item);
        }
        // Attachment failures only show a toast, and the order is still sent without the photo.
        attach(request);
        // Disabled while the request is in flight to avoid duplicate submissions, and re-enabled
        // only on error.
        save.setEnabled(false);
        api.salvarOsSimplificada(request).enqueue(callback(response -> {
            toast(idOs > 0 ? "O.S. atualizada." : "O.S. aberta com sucesso.");
            finish();
        }, message -> {
            save.setEnabled(true);
            alert("O.S.", message);
        }));
    }

    private void updateSupplierVisibility() {
        supplierContainer.setVisibility("E".equals(executionCode()) ? View.VISIBLE : View.GONE);
    }

    /**
     * "E" when the external option is checked, otherwise "I"; sent as tipoIE and used to toggle
     * the supplier block.
     */
    private String executionCode() {
        return execution.getCheckedRadioButtonId() == R.id.executionExternal ? "E" : "I";
    }

    private void showPhotoSourceDialog() {
        String[] options = {"Tirar foto com a câmera", "Escolher imagem da galeria"};
        new AlertDialog.Builder(this)
                .setTitle("Anexar foto")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) openCamera();
                    else openGallery();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Creates a fresh temp JPEG in the external cache (or the internal cache when none is
     * available) and exposes it through this app's FileProvider so the camera app can write the
     * image.
     */
    private void openCamera() {
        try {
            cameraFile = File.createTempFile("os_", ".jpg", getExternalCacheDir() == null ? getCacheDir() : getExternalCacheDir());
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The ClipData carries the URI grant to the receiving camera app along with the flags
            // above.
            intent.setClipData(ClipData.newRawUri("Foto da O.S.", cameraUri));

            // When no app handles image capture, the user is alerted and the camera is not
            // launched.
            List<ResolveInfo> cameraApps = getPackageManager().queryIntentActivities(intent, 0);
            if (cameraApps.isEmpty()) {
                alert("Câmera", "Nenhum aplicativo de câmera foi encontrado.");
                return;
            }
            // Each candidate camera app gets explicit read and write grants on the URI, in
            // addition to the intent flags.
            for (ResolveInfo app : cameraApps) {
                grantUriPermission(app.activityInfo.packageName, cameraUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            camera.launch(intent);
        } catch (Exception e) {
            alert("Câmera", e.getMessage());
        }
    }

    /**
     * Uses the document picker so a persistable read grant can be taken on the chosen image.
     */
    private void openGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            gallery.launch(intent);
        } catch (Exception e) {
            alert("Galeria", "Não foi possível abrir a galeria: " + e.getMessage());
        }
    }

    /**
     * Reads the chosen image through the content resolver, has ImageAttachmentUtils prepare the
     * bytes, and stores them as unwrapped Base64 under a fixed file name.
     */
    private void attach(OrdemServicoRequest request) {
        if (photoUri == null) return;
        try {
            byte[] bytes = ImageAttachmentUtils.prepareForUpload(getContentResolver(), photoUri);
            request.anexoNome = "foto_os.jpg";
            request.anexoBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            toast("Não foi possível anexar a foto.");
        }
    }

    /**
     * Shares a plain-text summary with the vehicle, opener, date, time, service count and notes.
     */
    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "O.S. SysFrota\nVeículo: " + vehicleText()
                + "\nAberta por: " + session.nomeUsuario
                + "\nData: " + value(date) + " " + value(time)
                + "\nServiços: " + selectedServiceIds.size()
                + "\nObs.: " + value(notes));
        // Targets one messaging app's package first; if starting it throws, the package is cleared
        // and a system chooser is shown instead.
        try {
            intent.setPackage("com.whatsapp");
            startActivity(intent);
        } catch (Exception e) {
            intent.setPackage(null);
            startActivity(Intent.createChooser(intent, "Compartilhar O.S."));
        }
    }

    /**
     * Linear search by resolvedId; null when the id is not in the loaded catalog.
     */
    private ServicoOs findService(int id) {
        for (ServicoOs service : services) if (service.resolvedId() == id) return service;
        return null;
    }

    /**
     * Uses one layout for the closed spinner and another for its dropdown rows.
     */
    private ArrayAdapter<String> spinnerAdapter(List<String> values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner_selected, values);
        adapter.setDropDownViewResource(R.layout.item_vehicle_dropdown);
        return adapter;
    }

    /**
     * Selects the first item whose label starts with the code plus a space, case-insensitively;
     * e.g. "pre" matches "PRE - Preventiva" but "PR" matches nothing, and an unmatched code leaves
     * the selection unchanged.
     */
    private void selectCode(Spinner spinner, String wanted) {
        if (wanted == null || spinner.getAdapter() == null) return;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (String.valueOf(spinner.getAdapter().getItem(i)).toUpperCase(Locale.ROOT)
                    .startsWith(wanted.toUpperCase(Locale.ROOT) + " ")) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Counterpart of selectCode: the selected item's text before the first space, e.g. "PRE -
     * Preventiva" gives "PRE"; null when nothing is selected.
     */
    private String code(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        if (item == null) return null;
        String text = String.valueOf(item).trim();
        int space = text.indexOf(' ');
        return space < 0 ? text : text.substring(0, space);
    }

    /**
     * Null becomes the empty string and other values are trimmed, so group names compare reliably.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }
    /**
     * Keeps the first ten characters, the yyyy-MM-dd part of a longer timestamp; shorter strings
     * pass through, and callers check for null first.
     */
    private static String isoDate(String value) { return value.length() >= 10 ? value.substring(0, 10) : value; }
    /**
     * Turns a yyyy-MM-dd prefix into dd/MM/yyyy; null or anything shorter than ten characters
     * gives "-".
     */
    private static String formatDate(String iso) {
        if (iso == null || iso.length() < 10) return "-";
        String normalized = iso.substring(0, 10);
        return normalized.substring(8, 10) + "/" + normalized.substring(5, 7) + "/" + normalized.substring(0, 4);
    }
    /**
     * Bulleted lines joined by newlines, e.g. ["a", "b"] gives "• a\n• b"; an empty list gives an
     * empty string.
     */
    private static String joinLines(List<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            if (builder.length() > 0) builder.append('\n');
            builder.append("• ").append(line);
        }
        return builder.toString();
    }
    /**
     * Zero shows "Nenhum serviço selecionado"; e.g. 3 shows "3 serviço(s) selecionado(s)".
     */
    private static void updateSelectionCount(TextView count, int size) {
        count.setText(size == 0 ? "Nenhum serviço selecionado" : size + " serviço(s) selecionado(s)");
    }
}
