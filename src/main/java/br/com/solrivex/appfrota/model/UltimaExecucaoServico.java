package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps, per service, the server's report on its last execution (km, date, warranty window and days
 * left) and on any open order holding it. The nested Request sends the vehicle, a reference date,
 * the current order id and the service ids to check. Keys are read in camelCase or PascalCase.
 */
public class UltimaExecucaoServico {
    @SerializedName(value = "idOsServico", alternate = {"IdOsServico"})
    public int idOsServico;

    /**
     * Reads codOsUltimaExecucao, and also codOs, in either casing into this one field.
     */
    @SerializedName(value = "codOsUltimaExecucao", alternate = {"CodOsUltimaExecucao", "codOs", "CodOs"})
    public Integer codOs;

    @SerializedName(value = "kmUltimaExecucao", alternate = {"KmUltimaExecucao"})
    public Integer kmUltimaExecucao;

    @SerializedName(value = "dataUltimaExecucao", alternate = {"DataUltimaExecucao"})
    public String dataUltimaExecucao;

    /**
     * Primitive ints and booleans read 0 or false when absent, while the boxed fields stay null.
     */
    @SerializedName(value = "garantiaDias", alternate = {"GarantiaDias"})
    public int garantiaDias;

    @SerializedName(value = "dataVencimentoGarantia", alternate = {"DataVencimentoGarantia"})
    public String dataVencimentoGarantia;

    @SerializedName(value = "emGarantia", alternate = {"EmGarantia"})
    public boolean emGarantia;

    @SerializedName(value = "diasRestantesGarantia", alternate = {"DiasRestantesGarantia"})
    public int diasRestantesGarantia;

    @SerializedName(value = "oficinaOrigem", alternate = {"OficinaOrigem"})
    public String oficinaOrigem;

    @SerializedName(value = "emOsAberta", alternate = {"EmOsAberta"})
    public boolean emOsAberta;

    /**
     * Boxed, like the other open-order fields, so they stay null when the JSON omits them.
     */
    @SerializedName(value = "idOsAberta", alternate = {"IdOsAberta"})
    public Integer idOsAberta;

    @SerializedName(value = "codOsAberta", alternate = {"CodOsAberta"})
    public Integer codOsAberta;

    @SerializedName(value = "dataOsAberta", alternate = {"DataOsAberta"})
    public String dataOsAberta;

    @SerializedName(value = "kmOsAberta", alternate = {"KmOsAberta"})
    public Integer kmOsAberta;

    public static class Request {
        public int idVeiculo;
        public String dataReferencia;
        /**
         * Nullable, so a request can leave out the current order.
         */
        public Integer idOsAtual;
        /**
         * Starts empty, with one entry per service id to look up.
         */
        public List<Integer> idOsServicos = new ArrayList<>();
    }
}
