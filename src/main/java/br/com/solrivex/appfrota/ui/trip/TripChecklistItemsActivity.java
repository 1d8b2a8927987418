/*
 * Shows and fills in one vehicle checklist, for either the departure or the return of a movement
 * that is a trip or a rental, then sends the user to a summary screen. onCreate reads the intent
 * and starts load, which either reopens an existing checklist execution or creates one from a
 * chosen model; showExecution then hands its items to the list adapter. saveAndContinue saves
 * every answer, checks that the API returned the same answers, uploads the queued photos one at a
 * time through uploadPhoto, and finally launches the summary. The pendingPhotos list is shared by
 * the item adapter, the photo dialog and the upload chain, and each private API helper picks the
 * rental or the trip endpoint from the rental flag.
 */
package br.com.solrivex.appfrota.ui.trip;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.solrivex.appfrota.R;
import br.com.solrivex.appfrota.api.ApiResponse;
import br.com.solrivex.appfrota.model.ChecklistExecucao;
import br.com.solrivex.appfrota.model.ChecklistModelo;
import br.com.solrivex.appfrota.model.ChecklistRequests;
import br.com.solrivex.appfrota.ui.common.BaseActivity;
import br.com.solrivex.appfrota.ui.common.ImageAttachmentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TripChecklistItemsActivity extends BaseActivity {
    public static final String EXTRA_MOVEMENT_TYPE = "movementType";
    public static final String EXTRA_MOVEMENT_ID = "movementId";
    public static final String EXTRA_TRIP_ID = "tripId";
    public static final String EXTRA_TRIP_LABEL = "tripLabel";
    public static final String EXTRA_MOMENT = "moment";
    public static final String EXTRA_EXECUTION_ID = "executionId";
    public static final String EXTRA_EXECUTION = "execution";
    public static final String EXTRA_BLOCKED = "blocked";
    private boolean rental;
    private int movementId;
    private String moment;
    private ChecklistExecucao execution;
    /**
     * Photos taken or picked but not yet uploaded. The main adapter and the photo dialog adapter
     * read this same list instance, and it is emptied only after every upload has succeeded.
     */
    private final List<TripChecklistAdapter.PendingPhoto> pendingPhotos = new ArrayList<>();
    private TripChecklistAdapter adapter;
    private TextView progress;
    private View loading;
    private View next;
    /**
     * Temporary camera output file and its content URI. The camera result handler reads photoUri,
     * so openCamera must set both before it launches the capture intent.
     */
    private File photoFile;
    private Uri photoUri;
    /**
     * Item that camera or gallery results are attached to, set in choosePhotoSource, because the
     * launcher callbacks don't say which item was meant.
     */
    private ChecklistExecucao.Item photoItem;
    /**
     * State of the photo manager dialog while it is open; its dismiss listener sets all four back
     * to null.
     */
    private ChecklistExecucao.Item managedPhotoItem;
    private AlertDialog photoDialog;
    private TripChecklistPhotoAdapter photoDialogAdapter;
    private View photoDialogEmpty;
    /**
     * Downloaded bytes of saved photos, keyed by photo id, so list rows and the viewer don't
     * download the same file twice.
     */
    private final Map<Integer, byte[]> savedPhotoCache = new HashMap<>();
    /**
     * A successful summary screen ends this screen too and passes its result data up to the
     * caller; any other result leaves the user on the checklist.
     */
    private final ActivityResultLauncher<Intent> summary =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    setResult(RESULT_OK, result.getData());
                    finish();
                }
            });
    /**
     * The camera writes the image to photoUri, so the result data itself isn't read.
     */
    private final ActivityResultLauncher<Intent> camera =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && photoUri != null) addSelectedPhoto(photoUri);
            });
    private final ActivityResultLauncher<Intent> gallery =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                if (result.getResultCode() == RESULT_OK && data != null && data.getData() != null) addSelectedPhoto(data.getData());
            });

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // When requireSession returns false, layout and loading are skipped.
        if (!requireSession()) return;
        setContentView(R.layout.activity_trip_checklist_items);
        rental = "LOC".equalsIgnoreCase(getIntent().getStringExtra(EXTRA_MOVEMENT_TYPE));
        // The movement id comes from EXTRA_MOVEMENT_ID, then from EXTRA_TRIP_ID, and is 0 when
        // neither extra is set.
        movementId = getIntent().getIntExtra(EXTRA_MOVEMENT_ID, getIntent().getIntExtra(EXTRA_TRIP_ID, 0));
        moment = getIntent().getStringExtra(EXTRA_MOMENT);
        // Any moment other than RET, in any letter case, becomes SAI; a missing extra also gives
        // SAI.
        if (!"RET".equalsIgnoreCase(moment)) moment = "SAI";
        ((TextView) findViewById(R.id.title)).setText("RET".equals(moment) ? "Checklist de retorno" : "Checklist de saída");
        ((TextView) findViewById(R.id.subtitle)).setText(getIntent().getStringExtra(EXTRA_TRIP_LABEL));
        progress = findViewById(R.id.progressText);
        loading = findViewById(R.id.loading);
        next = findViewById(R.id.next);
        RecyclerView list = findViewById(R.id.items);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter writes into the shared pendingPhotos list and calls back here to open the
        // photo dialog, load saved images and refresh the progress text.
        adapter = new TripChecklistAdapter(pendingPhotos, this::openPhotoManager, this::loadSavedPhoto, this::updateProgress);
        list.setAdapter(adapter);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        next.setOnClickListener(v -> saveAndContinue());
        load();
    }

    /**
     * Reuses an existing execution when there is one, otherwise goes on to the checklist models.
     */
    private void load() {
        setBusy(true);
        checklists().enqueue(callback(list -> {
            ChecklistExecucao selected = null;
            if (list != null) {
                // A PD execution is preferred over a CF one, and within each status the first in
                // API order wins.
                for (ChecklistExecucao item : list) if ("PD".equalsIgnoreCase(item.situacao)) { selected = item; break; }
                if (selected == null) for (ChecklistExecucao item : list) if ("CF".equalsIgnoreCase(item.situacao)) { selected = item; break; }
            }
            if (selected != null) loadExecution(selected.idViagemChecklist);
            else loadModels();
        }, this::failLoading));
    }

    private void loadModels() {
        checklistModels().enqueue(callback(models -> {
            // With no model there is nothing to fill in, so the screen closes with RESULT_OK; a
            // single model is created right away without asking.
            if (models == null || models.isEmpty()) { setResult(RESULT_OK); finish(); }
            else if (models.size() == 1) create(models.get(0));
            else {
                setBusy(false);
                String[] labels = new String[models.size()];
                for (int i = 0; i < models.size(); i++) labels[i] = models.get(i).label();
                new AlertDialog.Builder(this).setTitle("Selecione o checklist")
                        .setItems(labels, (dialog, which) -> create(models.get(which)))
                        .setNegativeButton("Cancelar", (dialog, which) -> finish()).show();
            }
        }, this::failLoading));
    }

    private void create(ChecklistModelo model) {
        setBusy(true);
        ChecklistRequests.Criar request = new ChecklistRequests.Criar();
        request.idChecklist = model.idChecklist;
        // The vehicle comes from selectedVehicle, which this class doesn't set; when it is null
        // the request carries no vehicle id.
        request.idVeiculo = selectedVehicle == null ? null : selectedVehicle.idVeiculo;
        request.momento = moment;
        request.opCad = session.idFunc;
        createChecklist(request).enqueue(callback(this::showExecution, this::failLoading));
    }

    private void loadExecution(int id) { checklist(id).enqueue(callback(this::showExecution, this::failLoading)); }

    private void showExecution(ChecklistExecucao value) {
        // A return checklist that is already confirmed isn't reopened for editing. It is blocked
        // when any item answered NC has severity 3 or more, and the result tells the caller
        // through EXTRA_BLOCKED. Voltar finishes without setting a result here.
        if (value != null && "CF".equalsIgnoreCase(value.situacao) && "RET".equals(moment)) {
            setBusy(false);
            boolean blocked = false;
            if (value.itens != null) for (ChecklistExecucao.Item item : value.itens)
                if ("NC".equalsIgnoreCase(item.resposta) && item.severidade >= 3) { blocked = true; break; }
            // Copied into an effectively final local so the dialog lambda can capture it.
            boolean finalBlocked = blocked;
            new AlertDialog.Builder(this).setTitle("Checklist já confirmado")
                    .setMessage(blocked ? "Este checklist possui não conformidade de severidade alta e bloqueia o movimento." : "Este checklist já foi confirmado. Você pode continuar o movimento.")
                    .setPositiveButton(blocked ? "Entendi" : "Continuar", (dialog, which) -> {
                        setResult(RESULT_OK, new Intent().putExtra(EXTRA_BLOCKED, finalBlocked));
                        finish();
                    })
                    .setNegativeButton("Voltar", (dialog, which) -> finish()).show();
            return;
        }
        execution = value;
        adapter.submit(value == null ? null : value.itens);
        setBusy(false);
        updateProgress();
        // Only a departure checklist reaches this point with status CF, because a CF return
        // checklist left through the dialog above.
        if (value != null && "CF".equalsIgnoreCase(value.situacao)) toast("Checklist confirmado aberto para correção.");
    }

    /**
     * Answers are saved before photos are uploaded, and the summary starts only after both steps
     * succeed.
     */
    private void saveAndContinue() {
        if (execution == null) return;
        // Incomplete checklists are refused before any request is made.
        if (adapter.hasPendingAnswers()) { alert("Checklist", "Responda todos os itens antes de continuar."); return; }
        setBusy(true);
        ChecklistRequests.SalvarItens request = new ChecklistRequests.SalvarItens();
        request.opResp = session.idFunc;
        // Every item is sent, including its observation, and the save needs execution.itens to be
        // non-null.
        for (ChecklistExecucao.Item item : execution.itens) {
            ChecklistRequests.Resposta response = new ChecklistRequests.Resposta();
            response.idViagemChecklistItem = item.idViagemChecklistItem;
            response.resposta = item.resposta;
            response.observacao = item.observacao;
            request.itens.add(response);
        }
        saveChecklistItems(execution.idViagemChecklist, request).enqueue(callback(returned -> {
            if (!answersMatch(request, returned)) {
                failLoading("A API não devolveu as respostas recém-salvas. Atualize a tela e tente novamente.");
                return;
            }
            // The returned execution replaces the local one, in the adapter too, so uploaded photo
            // records and later edits on screen go to the item list that the next save sends.
            execution = returned;
            adapter.submit(returned.itens);
            uploadPhoto(0);
        }, this::failLoading));
    }

    /**
     * Works the queue through chained callbacks: every upload is sent with index 0, and after a
     * success the photo is removed, so the same index now points at the next one. When a photo
     * fails, it and the photos after it stay queued, and pressing next again saves the answers and
     * starts the uploads over.
     */
    private void uploadPhoto(int index) {
        // An empty queue, either from the start or after the last success, leads straight to the
        // summary screen with the updated execution.
        if (index >= pendingPhotos.size()) {
            pendingPhotos.clear();
            setBusy(false);
            Intent intent = new Intent(this, TripChecklistSummaryActivity.class)
                    .putExtra(EXTRA_MOVEMENT_ID, movementId)
                    .putExtra(EXTRA_MOVEMENT_TYPE, rental ? "LOC" : "VIA")
                    .putExtra(EXTRA_EXECUTION_ID, execution.idViagemChecklist)
                    .putExtra(EXTRA_EXECUTION, execution);
            summary.launch(intent);
            return;
        }
        TripChecklistAdapter.PendingPhoto photo = pendingPhotos.get(index);
        ChecklistRequests.FotoUpload request = new ChecklistRequests.FotoUpload();
        request.idViagemChecklistItem = photo.itemId;
        request.nomeArquivo = photo.name;
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON request
        // field.
        request.arquivo = Base64.encodeToString(photo.data, Base64.NO_WRAP);
        request.opCad = session.idFunc;
        addChecklistPhoto(execution.idViagemChecklist, request).enqueue(callback(returned -> {
            // The server's photo record is added to its matching item so that the execution passed
            // to the summary lists it; the list is created if the item had none.
            if (execution.itens != null) for (ChecklistExecucao.Item item : execution.itens) if (item.idViagemChecklistItem == photo.itemId) { if (item.fotos==null) item.fotos = new ArrayList<>(); item.fotos.add(returned); break; }
            pendingPhotos.remove(index);
            uploadPhoto(index);
        }, error -> {
            setBusy(false);
            // The size is shown in whole KB and is at least 1; for example 300 bytes gives 0 and
            // is raised to 1, and 2,500,000 bytes gives 2441.
            long kb = Math.max(1, photo.data.length / 1024);
            alert("Foto do checklist", "Não foi possível enviar " + photo.name + " (" + kb + " KB)." + "\n\n" + error);
        }));
    }

    /**
     * Stores the item before asking, because the camera or gallery result arrives later in
     * addSelectedPhoto.
     */
    private void choosePhotoSource(ChecklistExecucao.Item item) {
        photoItem = item;
        new AlertDialog.Builder(this).setTitle("Adicionar foto ao item")
                .setItems(new String[]{"Tirar foto", "Escolher do aparelho"}, (dialog, which) -> {
                    if (which == 0) openCamera(); else openGallery();
                }).setNegativeButton("Cancelar", null).show();
    }

    /**
     * Builds a dialog listing the saved and pending photos of one item in a two-column grid, with
     * actions to view, delete and add photos.
     */
    private void openPhotoManager(ChecklistExecucao.Item item) {
        managedPhotoItem = item;
        View view = getLayoutInflater().inflate(R.layout.dialog_trip_checklist_photos, null, false);
        ((TextView) view.findViewById(R.id.dialogDescription)).setText(item.descricao == null ? "Item do checklist" : item.descricao);
        photoDialogEmpty = view.findViewById(R.id.dialogEmpty);
        RecyclerView recycler = view.findViewById(R.id.dialogPhotos);
        recycler.setLayoutManager(new GridLayoutManager(this, 2));
        photoDialogAdapter = new TripChecklistPhotoAdapter(this::loadSavedPhoto, new TripChecklistPhotoAdapter.Actions() {
            @Override public void view(TripChecklistPhotoAdapter.PhotoRef photo) { viewPhoto(photo); }
            @Override public void delete(TripChecklistPhotoAdapter.PhotoRef photo) { confirmDeletePhoto(photo); }
        });
        recycler.setAdapter(photoDialogAdapter);
        view.findViewById(R.id.dialogAddPhoto).setOnClickListener(v -> choosePhotoSource(item));
        photoDialog = new AlertDialog.Builder(this).setView(view)
                .setNegativeButton("Fechar", null).create();
        // Clearing these references makes refreshPhotoUi update only the main list once the dialog
        // is closed.
        photoDialog.setOnDismissListener(dialog -> {
            photoDialog = null;
            photoDialogAdapter = null;
            photoDialogEmpty = null;
            managedPhotoItem = null;
        });
        refreshPhotoUi();
        photoDialog.show();
    }

    /**
     * Always refreshes the main item list; the dialog grid and its empty-state view are updated
     * only while the dialog is open.
     */
    private void refreshPhotoUi() {
        adapter.notifyDataSetChanged();
        if (photoDialogAdapter == null || managedPhotoItem == null) return;
        photoDialogAdapter.submit(managedPhotoItem, pendingPhotos);
        if (photoDialogEmpty != null) photoDialogEmpty.setVisibility(photoDialogAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void confirmDeletePhoto(TripChecklistPhotoAdapter.PhotoRef photo) {
        new AlertDialog.Builder(this).setTitle("Excluir foto").setMessage("Deseja excluir esta foto do item?")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Excluir", (dialog, which) -> deletePhoto(photo)).show();
    }

    /**
     * A pending photo exists only on the device, so removing it from the queue is enough. A saved
     * photo is deleted on the server first, and the local record and cached bytes are dropped only
     * when the API answers true.
     */
    private void deletePhoto(TripChecklistPhotoAdapter.PhotoRef photo) {
        if (!photo.isSaved()) {
            pendingPhotos.remove(photo.pending);
            refreshPhotoUi();
            return;
        }
        if (execution == null) return;
        deleteChecklistPhoto(execution.idViagemChecklist, photo.saved.idViagemChecklistFoto).enqueue(callback(deleted -> {
            if (!Boolean.TRUE.equals(deleted)) { alert("Foto", "A foto não foi encontrada para exclusão."); return; }
            if (managedPhotoItem != null && managedPhotoItem.fotos != null)
                managedPhotoItem.fotos.removeIf(item -> item.idViagemChecklistFoto == photo.saved.idViagemChecklistFoto);
            savedPhotoCache.remove(photo.saved.idViagemChecklistFoto);
            refreshPhotoUi();
            toast("Foto excluída.");
        }, error -> alert("Foto", error)));
    }

    /**
     * The view is tagged with the photo id so that a response arriving after a recycled row was
     * rebound to another photo is ignored. Failed downloads and read errors leave whatever image
     * the view already shows.
     */
    private void loadSavedPhoto(ChecklistExecucao.Foto photo, ImageView target) {
        int id = photo.idViagemChecklistFoto;
        target.setTag(id);
        byte[] cached = savedPhotoCache.get(id);
        if (cached != null) { setImageIfCurrent(target, id, cached, 500); return; }
        // Downloads need the execution id, so nothing is loaded until an execution is shown.
        if (execution == null) return;
        checklistPhotoFile(execution.idViagemChecklist, id).enqueue(new Callback<ResponseBody>() {
            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) return;
                try {
                    byte[] data = response.body().bytes();
                    savedPhotoCache.put(id, data);
                    setImageIfCurrent(target, id, data, 500);
                } catch (Exception ignored) { }
            }
            @Override public void onFailure(Call<ResponseBody> call, Throwable cause) { }
        });
    }

    /**
     * The bitmap is decoded only when the view still belongs to this photo id, and it is scaled to
     * at most maxSide.
     */
    private void setImageIfCurrent(ImageView target, int id, byte[] data, int maxSide) {
        Object tag = target.getTag();
        if (tag instanceof Integer && ((Integer) tag) == id) {
            Bitmap bitmap = ImageAttachmentUtils.decodeForDisplay(data, maxSide);
            if (bitmap != null) target.setImageBitmap(bitmap);
        }
    }

    private void viewPhoto(TripChecklistPhotoAdapter.PhotoRef photo) {
        ImageView image = new ImageView(this);
        // Converts 12 dp to pixels; at density 2.0 this gives 24 px of padding.
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        image.setPadding(pad, pad, pad, pad);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(R.drawable.ic_photo);
        // Saved photos go through the shared loader at 500 px, and pending ones are decoded here
        // from memory at up to 1200 px; the placeholder stays when decoding returns null.
        if (photo.isSaved()) loadSavedPhoto(photo.saved, image);
        else {
            Bitmap bitmap = ImageAttachmentUtils.decodeForDisplay(photo.pending.data, 1200);
            if (bitmap != null) image.setImageBitmap(bitmap);
        }
        new AlertDialog.Builder(this).setTitle(photo.name()).setView(image).setPositiveButton("Fechar", null).show();
    }

    private void openCamera() {
        try {
            // Uses the external cache directory and falls back to the internal cache when that
            // returns null.
            photoFile = File.createTempFile("checklist_", ".jpg", getExternalCacheDir() == null ? getCacheDir() : getExternalCacheDir());
            // FileProvider resolves the URI through the authority packageName plus .fileprovider,
            // so that authority has to match a provider declared for this app.
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The clip data carries the URI so the grant flags on the intent also cover the output
            // file given in EXTRA_OUTPUT.
            intent.setClipData(ClipData.newRawUri("Foto do checklist", photoUri));
            List<ResolveInfo> cameras = getPackageManager().queryIntentActivities(intent, 0);
            if (cameras.isEmpty()) {
                alert("Câmera", "Nenhum aplicativo de câmera foi encontrado.");
                return;
            }
            // Each activity that can take the capture also gets an explicit read and write grant
            // on the file URI.
            for (ResolveInfo app : cameras)
                grantUriPermission(app.activityInfo.packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            camera.launch(intent);
        } catch (Exception error) { alert("Câmera", error.getMessage()); }
    }

    private void openGallery() {
        // OPEN_DOCUMENT restricted to openable images; the chosen URI comes back in the result
        // data.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        gallery.launch(intent);
    }

    /**
     * The image is turned into upload bytes at once and queued for the item chosen in
     * choosePhotoSource; for item 42 the name looks like checklist_42_ followed by the current
     * milliseconds and .jpg.
     */
    private void addSelectedPhoto(Uri uri) {
        if (photoItem == null || uri == null) return;
        try {
            byte[] data = ImageAttachmentUtils.prepareForUpload(getContentResolver(), uri);
            pendingPhotos.add(new TripChecklistAdapter.PendingPhoto(photoItem.idViagemChecklistItem,
                    "checklist_" + photoItem.idViagemChecklistItem + "_" + System.currentTimeMillis() + ".jpg", data));
            refreshPhotoUi();
            toast("Foto adicionada e otimizada.");
        } catch (Exception error) { alert("Foto", error.getMessage()); }
    }

    private void updateProgress() { progress.setText(adapter.answeredCount() + " de " + adapter.itemCount() + " itens respondidos"); }
    /**
     * The next button stays disabled while a request is running, so a save can't be started twice.
     */
    private void setBusy(boolean busy) { loading.setVisibility(busy ? View.VISIBLE : View.GONE); next.setEnabled(!busy); }
    /**
     * Failure handler for the network callbacks: it clears the busy state and shows the message.
     */
    private void failLoading(String message) { setBusy(false); alert("Checklist", message); }

    // Every submitted answer must come back from the API with the same value.
    private boolean answersMatch(ChecklistRequests.SalvarItens request, ChecklistExecucao returned) {
        // The first returned item with the same id decides. An answer sent as null never matches,
        // and letter case is ignored, so a sent nc matches a returned NC.
        if (returned == null || returned.itens == null) return false;
        for (ChecklistRequests.Resposta expected : request.itens) {
            boolean found = false;
            for (ChecklistExecucao.Item actual : returned.itens) {
                if (actual.idViagemChecklistItem == expected.idViagemChecklistItem) {
                    found = expected.resposta != null && expected.resposta.equalsIgnoreCase(actual.resposta);
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Each API helper below calls the rental endpoint when the movement type was LOC and the trip
     * endpoint otherwise, with the same movement and company ids.
     */
    private Call<ApiResponse<List<ChecklistExecucao>>> checklists() {
        return rental ? api.checklistsLocacao(movementId, session.idEmpresa, moment)
                : api.checklistsViagem(movementId, session.idEmpresa, moment);
    }

    private Call<ApiResponse<List<ChecklistModelo>>> checklistModels() {
        return rental ? api.modelosChecklistLocacao(movementId, session.idEmpresa)
                : api.modelosChecklistViagem(movementId, session.idEmpresa);
    }

    private Call<ApiResponse<ChecklistExecucao>> createChecklist(ChecklistRequests.Criar request) {
        return rental ? api.criarChecklistLocacao(movementId, session.idEmpresa, request)
                : api.criarChecklistViagem(movementId, session.idEmpresa, request);
    }

    private Call<ApiResponse<ChecklistExecucao>> checklist(int id) {
        return rental ? api.checklistLocacao(movementId, id, session.idEmpresa)
                : api.checklistViagem(movementId, id, session.idEmpresa);
    }

    private Call<ApiResponse<ChecklistExecucao>> saveChecklistItems(int id, ChecklistRequests.SalvarItens request) {
        return rental ? api.salvarItensChecklistLocacao(movementId, id, session.idEmpresa, request)
                : api.salvarItensChecklistViagem(movementId, id, session.idEmpresa, request);
    }

    private Call<ApiResponse<ChecklistExecucao.Foto>> addChecklistPhoto(int id, ChecklistRequests.FotoUpload request) {
        return rental ? api.adicionarFotoChecklistLocacao(movementId, id, session.idEmpresa, request)
                : api.adicionarFotoChecklistViagem(movementId, id, session.idEmpresa, request);
    }

    private Call<ApiResponse<Boolean>> deleteChecklistPhoto(int executionId, int photoId) {
        return rental ? api.excluirFotoChecklistLocacao(movementId, executionId, photoId, session.idEmpresa)
                : api.excluirFotoChecklistViagem(movementId, executionId, photoId, session.idEmpresa);
    }

    private Call<ResponseBody> checklistPhotoFile(int executionId, int photoId) {
        return rental ? api.arquivoFotoChecklistLocacao(movementId, executionId, photoId, session.idEmpresa)
                : api.arquivoFotoChecklistViagem(movementId, executionId, photoId, session.idEmpresa);
    }

}
