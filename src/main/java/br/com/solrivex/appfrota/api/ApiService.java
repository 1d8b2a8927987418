/*
 * Retrofit interface that maps the app's calls to relative HTTP routes for authentication,
 * vehicles, trips, rentals, checklists, service orders, fueling and deliveries. Each method only
 * builds a Call: nothing is sent until the caller executes or enqueues it, and a Call runs once.
 * JSON replies are decoded into an ApiResponse envelope, so callers check ok() before reading
 * dados. The three photo-download routes return a raw streamed ResponseBody instead. Most routes
 * carry the company as an idEmpresa query parameter, but a few, such as login, salvarViagem or
 * atualizarLocalizacao, pass none in the URL.
 */
package br.com.solrivex.appfrota.api;

import br.com.solrivex.appfrota.model.AbastecimentoRequest;
import br.com.solrivex.appfrota.model.AbastecimentoResumo;
import br.com.solrivex.appfrota.model.ChecklistExecucao;
import br.com.solrivex.appfrota.model.ChecklistModelo;
import br.com.solrivex.appfrota.model.ChecklistRequests;
import br.com.solrivex.appfrota.model.CnhAlerta;
import br.com.solrivex.appfrota.model.Combustivel;
import br.com.solrivex.appfrota.model.EntregaRota;
import br.com.solrivex.appfrota.model.Fornecedor;
import br.com.solrivex.appfrota.model.Locacao;
import br.com.solrivex.appfrota.model.LocacaoMovimentoRequest;
import br.com.solrivex.appfrota.model.LoginRequest;
import br.com.solrivex.appfrota.model.LoginResult;
import br.com.solrivex.appfrota.model.LookupBundle;
import br.com.solrivex.appfrota.model.MobileRefreshRequest;
import br.com.solrivex.appfrota.model.OrdemServicoFoto;
import br.com.solrivex.appfrota.model.OrdemServicoRequest;
import br.com.solrivex.appfrota.model.OrdemServicoResumo;
import br.com.solrivex.appfrota.model.OrdemServicoServico;
import br.com.solrivex.appfrota.model.ServicoOs;
import br.com.solrivex.appfrota.model.UltimaExecucaoServico;
import br.com.solrivex.appfrota.model.ValidacaoResult;
import br.com.solrivex.appfrota.model.VehicleLocationRequest;
import br.com.solrivex.appfrota.model.Veiculo;
import br.com.solrivex.appfrota.model.Viagem;
import br.com.solrivex.appfrota.model.ViagemFechamentoRequest;
import br.com.solrivex.appfrota.model.ViagemInicioRequest;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL's path: a base
 * ending in /app/ sends login to /app/api/mobile/auth/login.
 */
public interface ApiService {
    /**
     * HTTP status and ok() are separate checks: a 2xx reply whose sucesso is false or absent still
     * decodes, leaving ok() false.
     */
    @POST("api/mobile/auth/login")
    Call<ApiResponse<LoginResult>> login(@Body LoginRequest request);

    /**
     * Takes the same request type as logout and returns a LoginResult in the same envelope shape
     * as login.
     */
    @POST("api/mobile/auth/refresh")
    Call<ApiResponse<LoginResult>> refresh(@Body MobileRefreshRequest request);

    /**
     * dados is typed Object, so Gson decodes any payload into generic maps, lists or numbers; only
     * sucesso and mensagem have a fixed type here.
     */
    @POST("api/mobile/auth/logout")
    Call<ApiResponse<Object>> logout(@Body MobileRefreshRequest request);

    /**
     * Primitive int query values are always sent, so idEmpresa 3 yields ?idEmpresa=3 and a zero is
     * sent as 0.
     */
    @GET("api/frota/veiculos/lookups")
    Call<ApiResponse<LookupBundle>> lookups(@Query("idEmpresa") int idEmpresa);

    /**
     * The boolean is written as text, so somenteAtivos false sends
     * ?idEmpresa=3&somenteAtivos=false rather than leaving out the filter.
     */
    @GET("api/frota/veiculos")
    Call<ApiResponse<List<Veiculo>>> veiculos(
            @Query("idEmpresa") int idEmpresa,
            @Query("somenteAtivos") boolean somenteAtivos
    );

    /**
     * For example, veiculo(12, 3) requests api/frota/veiculos/12?idEmpresa=3.
     */
    @GET("api/frota/veiculos/{id}")
    Call<ApiResponse<Veiculo>> veiculo(@Path("id") int id, @Query("idEmpresa") int idEmpresa);

    /**
     * All three ids are primitives and always sent, so a zero id goes out as 0 rather than being
     * left out.
     */
    @GET("api/comercial/reservas-locacao/motorista")
    Call<ApiResponse<List<Locacao>>> locacoesMotorista(
            @Query("idEmpresa") int idEmpresa,
            @Query("idVeiculo") int idVeiculo,
            @Query("idMotorista") int idMotorista
    );

    /**
     * The nullable filters are dropped when null: viagens(3, null, 7, null) sends only
     * ?idEmpresa=3&idVeiculo=7.
     */
    @GET("api/frota/viagens")
    Call<ApiResponse<List<Viagem>>> viagens(
            @Query("idEmpresa") int idEmpresa,
            @Query("situacao") String situacao,
            @Query("idVeiculo") Integer idVeiculo,
            @Query("idMotorista") Integer idMotorista
    );

    /**
     * No id goes in the path or query, so any company or id data must travel inside the Viagem
     * body.
     */
    @POST("api/frota/viagens")
    Call<ApiResponse<Viagem>> salvarViagem(@Body Viagem viagem);

    /**
     * The trip id goes in the path and idEmpresa in the query, apart from the start data in the
     * body; the updated Viagem comes back.
     */
    @POST("api/frota/viagens/{id}/iniciar")
    Call<ApiResponse<Viagem>> iniciarViagem(
            @Path("id") int idViagem,
            @Query("idEmpresa") int idEmpresa,
            @Body ViagemInicioRequest request
    );

    /**
     * Mirrors iniciarViagem with a closing body; only the fechar segment selects the operation.
     */
    @POST("api/frota/viagens/{id}/fechar")
    Call<ApiResponse<Viagem>> fecharViagem(
            @Path("id") int idViagem,
            @Query("idEmpresa") int idEmpresa,
            @Body ViagemFechamentoRequest request
    );

    /**
     * Has no idEmpresa parameter, so the route is addressed by trip id alone, and the reply's
     * dados is untyped.
     */
    @POST("api/mobile/frota/viagens/{idViagem}/localizacao")
    Call<ApiResponse<Object>> atualizarLocalizacao(
            @Path("idViagem") int idViagem,
            @Body VehicleLocationRequest request
    );

    /**
     * Trip checklist routes form a set: modelos lists templates, the collection GET and POST list
     * and create executions, and the idExecucao routes read one execution, save its items, confirm
     * it and manage its photos.
     */
    @GET("api/frota/viagens/{idViagem}/checklists/modelos")
    Call<ApiResponse<List<ChecklistModelo>>> modelosChecklistViagem(
            @Path("idViagem") int idViagem,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * A null momento is left out of the query, so no moment filter is sent.
     */
    @GET("api/frota/viagens/{idViagem}/checklists")
    Call<ApiResponse<List<ChecklistExecucao>>> checklistsViagem(
            @Path("idViagem") int idViagem,
            @Query("idEmpresa") int idEmpresa,
            @Query("momento") String momento
    );

    /**
     * Creation is a POST on the collection; the item, confirm and photo calls then address the
     * execution by idExecucao under the same trip.
     */
    @POST("api/frota/viagens/{idViagem}/checklists")
    Call<ApiResponse<ChecklistExecucao>> criarChecklistViagem(
            @Path("idViagem") int idViagem,
            @Query("idEmpresa") int idEmpresa,
            @Body ChecklistRequests.Criar request
    );

    /**
     * The execution is nested under the trip in the path, so both ids have to refer to the same
     * trip.
     */
    @GET("api/frota/viagens/{idViagem}/checklists/{idExecucao}")
    Call<ApiResponse<ChecklistExecucao>> checklistViagem(
            @Path("idViagem") int idViagem,
            @Path("idExecucao") int idExecucao,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * A PUT on the itens sub-resource with a SalvarItens body; the whole execution is returned.
     */
    @PUT("api/frota/viagens/{idViagem}/checklists/{idExecucao}/itens")
    Call<ApiResponse<ChecklistExecucao>> salvarItensChecklistViagem(
            @Path("idViagem") int idViagem,
            @Path("idExecucao") int idExecucao,
            @Query("idEmpresa") int idEmpresa,
            @Body ChecklistRequests.SalvarItens request
    );

    /**
     * Confirmation is its own POST with a Confirmar body, separate from saving items.
     */
    @POST("api/frota/viagens/{idViagem}/checklists/{idExecucao}/confirmar")
    Call<ApiResponse<ChecklistExecucao>> confirmarChecklistViagem(
            @Path("idViagem") int idViagem,
            @Path("idExecucao") int idExecucao,
            @Query("idEmpresa") int idEmpresa,
            @Body ChecklistRequests.Confirmar request
    );

    @POST("api/frota/viagens/{idViagem}/checklists/{idExecucao}/fotos")
    Call<ApiResponse<ChecklistExecucao.Foto>> adicionarFotoChecklistViagem(
            @Path("idViagem") int idViagem,
            @Path("idExecucao") int idExecucao,
            @Query("idEmpresa") int idEmpresa,
            @Body ChecklistRequests.FotoUpload request
    );

    /**
     * Photos are removed by numeric idFoto; dados is a Boolean, which decodes as null if the reply
     * omits it.
     */
    @DELETE("api/frota/viagens/{idViagem}/checklists/{idExecucao}/fotos/{idFoto}")
    Call<ApiResponse<Boolean>> excluirFotoChecklistViagem(
            @Path("idViagem") int idViagem,
            @Path("idExecucao") int idExecucao,
            @Path("idFoto") int idFoto,
            @Query("idEmpresa") int idEmpresa
    );

    @Streaming
    @GET("api/frota/viagens/{idViagem}/checklists/{idExecucao}/fotos/{idFoto}")
    Call<ResponseBody> arquivoFotoChecklistViagem(
            @Path("idViagem") int idViagem,
            @Path("idExecucao") int idExecucao,
            @Path("idFoto") int idFoto,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * Rental checklists repeat the trip checklist routes under reservas-locacao, with idLocacao in
     * place of idViagem and the same request and reply types.
     */
    @GET("api/comercial/reservas-locacao/{idLocacao}/checklists/modelos")
    Call<ApiResponse<List<ChecklistModelo>>> modelosChecklistLocacao(
            @Path("idLocacao") int idLocacao,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * As with trips, a null momento drops the moment filter.
     */
    @GET("api/comercial/reservas-locacao/{idLocacao}/checklists")
    Call<ApiResponse<List<ChecklistExecucao>>> checklistsLocacao(
            @Path("idLocacao") int idLocacao,
            @Query("idEmpresa") int idEmpresa,
            @Query("momento") String momento
    );

    @GET("api/comercial/reservas-locacao/{idLocacao}/checklists/{idExecucao}")
    Call<ApiResponse<ChecklistExecucao>> checklistLocacao(
            @Path("idLocacao") int idLocacao,
            @Path("idExecucao") int idExecucao,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * Creates a rental execution; later calls address it by idExecucao under the same idLocacao.
     */
    @POST("api/comercial/reservas-locacao/{idLocacao}/checklists")
    Call<ApiResponse<ChecklistExecucao>> criarChecklistLocacao(
            @Path("idLocacao") int idLocacao,
            @Query("idEmpresa") int idEmpresa,
            @Body ChecklistRequests.Criar request
    );

    @PUT("api/comercial/reservas-locacao/{idLocacao}/checklists/{idExecucao}/itens")
    Call<ApiResponse<ChecklistExecucao>> salvarItensChecklistLocacao(
            @Path("idLocacao") int idLocacao,
            @Path("idExecucao") int idExecucao,
            @Query("idEmpresa") int idEmpresa,
            @Body ChecklistRequests.SalvarItens request
    );

    /**
     * Confirmation uses the same Confirmar body as the trip variant.
     */
    @POST("api/comercial/reservas-locacao/{idLocacao}/checklists/{idExecucao}/confirmar")
    Call<ApiResponse<ChecklistExecucao>> confirmarChecklistLocacao(
            @Path("idLocacao") int idLocacao,
            @Path("idExecucao") int idExecucao,
            @Query("idEmpresa") int idEmpresa,
            @Body ChecklistRequests.Confirmar request
    );

    /**
     * Same converter-based JSON upload as the trip photo route, returning only the new Foto.
     */
    @POST("api/comercial/reservas-locacao/{idLocacao}/checklists/{idExecucao}/fotos")
    Call<ApiResponse<ChecklistExecucao.Foto>> adicionarFotoChecklistLocacao(
            @Path("idLocacao") int idLocacao,
            @Path("idExecucao") int idExecucao,
            @Query("idEmpresa") int idEmpresa,
            @Body ChecklistRequests.FotoUpload request
    );

    @DELETE("api/comercial/reservas-locacao/{idLocacao}/checklists/{idExecucao}/fotos/{idFoto}")
    Call<ApiResponse<Boolean>> excluirFotoChecklistLocacao(
            @Path("idLocacao") int idLocacao,
            @Path("idExecucao") int idExecucao,
            @Path("idFoto") int idFoto,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * Same streaming contract as the trip photo download: the caller reads and then closes the
     * body, with no envelope to check.
     */
    @Streaming
    @GET("api/comercial/reservas-locacao/{idLocacao}/checklists/{idExecucao}/fotos/{idFoto}")
    Call<ResponseBody> arquivoFotoChecklistLocacao(
            @Path("idLocacao") int idLocacao,
            @Path("idExecucao") int idExecucao,
            @Path("idFoto") int idFoto,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * Sends idFunc and idMotorista as two separate ids, and both are always present in the query.
     */
    @GET("api/mobile/frota/motorista/alerta-cnh")
    Call<ApiResponse<CnhAlerta>> alertaCnh(
            @Query("idEmpresa") int idEmpresa,
            @Query("idFunc") int idFunc,
            @Query("idMotorista") int idMotorista
    );

    /**
     * situacao is a free String, and a null value leaves it out of the query.
     */
    @GET("api/mobile/frota/ordens-servico")
    Call<ApiResponse<List<OrdemServicoResumo>>> ordensServicoAbertas(
            @Query("idEmpresa") int idEmpresa,
            @Query("idVeiculo") int idVeiculo,
            @Query("situacao") String situacao
    );

    /**
     * Service-order photos are listed per order and, unlike checklist photos, are addressed by
     * file name instead of a numeric id.
     */
    @GET("api/mobile/frota/ordens-servico/{id}/fotos")
    Call<ApiResponse<List<OrdemServicoFoto>>> fotosDaOs(
            @Path("id") int idOrdemServico,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * The upload body is OrdemServicoFoto.Upload, and the reply is a single OrdemServicoFoto.
     */
    @POST("api/mobile/frota/ordens-servico/{id}/fotos")
    Call<ApiResponse<OrdemServicoFoto>> adicionarFotoDaOs(
            @Path("id") int idOrdemServico,
            @Query("idEmpresa") int idEmpresa,
            @Body OrdemServicoFoto.Upload request
    );

    /**
     * Retrofit URL-encodes nomeArquivo as a path segment, so "foto 1.jpg" is sent as foto%201.jpg.
     */
    @DELETE("api/mobile/frota/ordens-servico/{id}/fotos/{nomeArquivo}")
    Call<ApiResponse<Boolean>> excluirFotoDaOs(
            @Path("id") int idOrdemServico,
            @Path("nomeArquivo") String nomeArquivo,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * Streams the file named by nomeArquivo, with the same close-the-body contract and no
     * envelope.
     */
    @Streaming
    @GET("api/mobile/frota/ordens-servico/{id}/fotos/{nomeArquivo}")
    Call<ResponseBody> arquivoFotoDaOs(
            @Path("id") int idOrdemServico,
            @Path("nomeArquivo") String nomeArquivo,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * A POST rather than a GET so the list can travel in the Request body, while idEmpresa still
     * goes in the query.
     */
    @POST("api/mobile/frota/ordens-servico/validar-servicos")
    Call<ApiResponse<List<UltimaExecucaoServico>>> ultimasExecucoes(
            @Query("idEmpresa") int idEmpresa,
            @Body UltimaExecucaoServico.Request request
    );

    /**
     * A null idOsGrupo leaves out the group filter and sends only idEmpresa.
     */
    @GET("api/frota/os-servicos/view")
    Call<ApiResponse<List<ServicoOs>>> servicosOs(
            @Query("idEmpresa") int idEmpresa,
            @Query("idOsGrupo") Integer idOsGrupo
    );

    /**
     * The reply is typed OrdemServicoRequest, the same type salvarOsSimplificada sends, so a
     * fetched order already has the shape that call takes.
     */
    @GET("api/mobile/frota/ordens-servico/{id}")
    Call<ApiResponse<OrdemServicoRequest>> ordemServico(
            @Path("id") int idOrdemServico,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * No id or idEmpresa goes in the URL; everything travels in the body, and dados is untyped.
     */
    @POST("api/mobile/frota/ordens-servico/simplificada")
    Call<ApiResponse<Object>> salvarOsSimplificada(@Body OrdemServicoRequest request);

    /**
     * Uses a different route prefix from the other service-order calls but takes the same id and
     * idEmpresa pair.
     */
    @GET("api/os-exec/{id}/itens")
    Call<ApiResponse<List<OrdemServicoServico>>> servicosDaOs(
            @Path("id") int idOrdemServico,
            @Query("idEmpresa") int idEmpresa
    );

    /**
     * Both ids are primitives and always sent.
     */
    @GET("api/mobile/frota/combustiveis-veiculo")
    Call<ApiResponse<List<Combustivel>>> combustiveisVeiculo(
            @Query("idEmpresa") int idEmpresa,
            @Query("idVeiculo") int idVeiculo
    );

    /**
     * uso and q are optional: null values are left out, so fornecedores(3, null, "posto") sends
     * ?idEmpresa=3&q=posto.
     */
    @GET("api/mobile/frota/fornecedores")
    Call<ApiResponse<List<Fornecedor>>> fornecedores(
            @Query("idEmpresa") int idEmpresa,
            @Query("uso") String uso,
            @Query("q") String q
    );

    /**
     * Dates are sent exactly as the caller formats them, and a null bound is left out of the
     * query.
     */
    @GET("api/mobile/frota/abastecimentos")
    Call<ApiResponse<List<AbastecimentoResumo>>> abastecimentos(
            @Query("idEmpresa") int idEmpresa,
            @Query("idVeiculo") int idVeiculo,
            @Query("dataInicial") String dataInicial,
            @Query("dataFinal") String dataFinal
    );

    /**
     * dados is an Integer, so an absent kilometer value decodes as null and needs a null check
     * before unboxing.
     */
    @GET("api/mobile/frota/abastecimentos/ultimo-km")
    Call<ApiResponse<Integer>> ultimoKmAbastecimento(
            @Query("idEmpresa") int idEmpresa,
            @Query("idVeiculo") int idVeiculo,
            @Query("idCombustivel") int idCombustivel,
            @Query("data") String data
    );

    /**
     * Like the other body-only saves, it puts no company or id in the URL and returns untyped
     * dados.
     */
    @POST("api/mobile/frota/abastecimentos")
    Call<ApiResponse<Object>> salvarAbastecimento(@Body AbastecimentoRequest request);

    /**
     * The check arrives as a ValidacaoResult inside the envelope, so ok() reports the request
     * outcome apart from the validation result itself.
     */
    @GET("api/mobile/frota/abastecimentos/validar-km")
    Call<ApiResponse<ValidacaoResult>> validarKmAbastecimento(
            @Query("idEmpresa") int idEmpresa,
            @Query("idVeiculo") int idVeiculo,
            @Query("km") int km,
            @Query("idCombustivel") int idCombustivel,
            @Query("data") String data
    );

    /**
     * litros is a double written with String.valueOf, so 40.5 sends litros=40.5 and 40 sends
     * litros=40.0.
     */
    @GET("api/mobile/frota/abastecimentos/validar-tanque")
    Call<ApiResponse<ValidacaoResult>> validarTanque(
            @Query("idEmpresa") int idEmpresa,
            @Query("idVeiculo") int idVeiculo,
            @Query("litros") double litros
    );

    /**
     * Returns one EntregaRota for the trip rather than a list, and needs vehicle and driver ids as
     * well as the trip.
     */
    @GET("api/mobile/frota/viagens/{idViagem}/entregas")
    Call<ApiResponse<EntregaRota>> entregasViagem(
            @Path("idViagem") int idViagem,
            @Query("idEmpresa") int idEmpresa,
            @Query("idVeiculo") int idVeiculo,
            @Query("idMotorista") int idMotorista
    );

    /**
     * The path names both the trip and the stop; the reply is the nested Confirmacao type.
     */
    @POST("api/mobile/frota/viagens/{idViagem}/entregas/{idParada}/confirmar")
    Call<ApiResponse<EntregaRota.Confirmacao>> confirmarEntrega(
            @Path("idViagem") int idViagem,
            @Path("idParada") int idParada,
            @Body EntregaRota.ConfirmarRequest request
    );

    // ---- Locações (ações do motorista) ----

    /** Executa a locação pelo motorista. */
    @POST("api/comercial/reservas-locacao/{id}/executar-motorista")
    Call<ApiResponse<Boolean>> executarLocacaoMotorista(
            @Path("id") int idLocacao,
            @Body LocacaoMovimentoRequest request
    );

    /** Registra o retorno da locação pelo motorista. */
    @PUT("api/comercial/reservas-locacao/{id}/retorno-motorista")
    Call<ApiResponse<Boolean>> retornarLocacaoMotorista(
            @Path("id") int idLocacao,
            @Body LocacaoMovimentoRequest request
    );
}
