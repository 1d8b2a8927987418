/*
 * Trip record read from JSON where the same value can arrive under camelCase or lowercase keys,
 * each mapped to its own field. The resolved* accessors merge each pair by preferring the
 * lowercase field, and driverName, statusDescription and formattedDate build display text from the
 * merged values. situacao and finalidade start with defaults so a payload without them still has a
 * status and purpose.
 */
package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

public class Viagem {
    /**
     * idViagem and idviagem are separate fields fed by different key spellings; read the id
     * through resolvedId.
     */
    @SerializedName(value = "idViagem", alternate = "IdViagem")
    public int idViagem;

    @SerializedName(value = "idviagem", alternate = "IDVIAGEM")
    public int idviagem;

    @SerializedName(value = "idVeiculo", alternate = "IdVeiculo")
    public int idVeiculo;

    @SerializedName(value = "idveiculo", alternate = "IDVEICULO")
    public int idveiculo;

    @SerializedName(value = "placa", alternate = "PLACA")
    public String placa;

    @SerializedName(value = "descVeiculo", alternate = "DescVeiculo")
    public String descVeiculo;

    /**
     * Starts as "AB" so a trip whose JSON has no situacao key reads as open.
     */
    @SerializedName(value = "situacao", alternate = "SITUACAO")
    public String situacao = "AB";

    @SerializedName(value = "idMotorista", alternate = "IdMotorista")
    public Integer idMotorista;

    @SerializedName(value = "idmotorista", alternate = "IDMOTORISTA")
    public Integer idmotorista;

    @SerializedName(value = "nomeMotorista", alternate = "NomeMotorista")
    public String nomeMotorista;

    @SerializedName(value = "idMotoristaPrev", alternate = "IdMotoristaPrev")
    public Integer idMotoristaPrev;

    @SerializedName(value = "idmotorista_prev", alternate = "IDMOTORISTA_PREV")
    public Integer idmotorista_prev;

    @SerializedName(value = "nomeMotoristaPrev", alternate = "NomeMotoristaPrev")
    public String nomeMotoristaPrev;

    @SerializedName(value = "finalidade", alternate = "FINALIDADE")
    public String finalidade = "OT";

    @SerializedName(value = "destino", alternate = "DESTINO")
    public String destino;

    @SerializedName(value = "obs", alternate = "OBS")
    public String obs;

    @SerializedName(value = "kmSaida", alternate = "KmSaida")
    public Integer kmSaida;

    @SerializedName(value = "kmsaida", alternate = "KMSAIDA")
    public Integer kmsaida;

    @SerializedName(value = "dtSaidaPrev", alternate = "DtSaidaPrev")
    public String dtSaidaPrev;

    @SerializedName(value = "dtsaida_prev", alternate = "DTSAIDA_PREV")
    public String dtsaida_prev;

    @SerializedName(value = "dtRetornoPrev", alternate = "DtRetornoPrev")
    public String dtRetornoPrev;

    @SerializedName(value = "dtretorno_prev", alternate = "DTRETORNO_PREV")
    public String dtretorno_prev;

    @SerializedName(value = "dtSaida", alternate = "DtSaida")
    public String dtSaida;

    @SerializedName(value = "dtsaida", alternate = "DTSAIDA")
    public String dtsaida;

    @SerializedName(value = "dtRetorno", alternate = "DtRetorno")
    public String dtRetorno;

    @SerializedName(value = "dtretorno", alternate = "DTRETORNO")
    public String dtretorno;

    @SerializedName(value = "idEmpresa", alternate = "IdEmpresa")
    public int idEmpresa;

    @SerializedName(value = "idempresa", alternate = "IDEMPRESA")
    public int idempresa;

    @SerializedName(value = "idCcusto", alternate = "IdCcusto")
    public Integer idCcusto;

    @SerializedName(value = "idccusto", alternate = "IDCCUSTO")
    public Integer idccusto;

    @SerializedName(value = "idFilial", alternate = "IdFilial")
    public int idFilial;

    @SerializedName(value = "idfilial", alternate = "IDFILIAL")
    public int idfilial;

    @SerializedName(value = "idFuncResp", alternate = "IdFuncResp")
    public int idFuncResp;

    @SerializedName(value = "idfuncresp", alternate = "IDFUNCRESP")
    public int idfuncresp;

    @SerializedName(value = "prevretorno", alternate = {"PREVRETORNO", "PrevRetorno"})
    public String prevretorno;

    @SerializedName(value = "kmRetorno", alternate = "KmRetorno")
    public Integer kmRetorno;

    @SerializedName(value = "kmretorno", alternate = "KMRETORNO")
    public Integer kmretorno;

    @SerializedName(value = "codViagem", alternate = "CodViagem")
    public Integer codViagem;

    @SerializedName(value = "codviagem", alternate = "CODVIAGEM")
    public Integer codviagem;

    @SerializedName(value = "opcad", alternate = {"OPCAD", "OpCad"})
    public Integer opcad;

    /**
     * As an int, idviagem is 0 when its keys were absent, so positivity rather than null decides.
     * For example, idviagem 0 with idViagem 57 returns 57.
     */
    public int resolvedId() {
        return idviagem > 0 ? idviagem : idViagem;
    }

    /**
     * Covers a situacao set to null after construction, which would otherwise bypass the "AB"
     * default.
     */
    public String resolvedSituacao() {
        return situacao == null ? "AB" : situacao;
    }

    /**
     * The code and km accessors test for null because those fields are boxed Integers; a lowercase
     * value of 0 still wins over the camelCase one.
     */
    public Integer resolvedCode() {
        return codviagem != null ? codviagem : codViagem;
    }

    public Integer resolvedStartKm() {
        return kmsaida != null ? kmsaida : kmSaida;
    }

    public String resolvedDeparturePlanned() {
        return dtsaida_prev != null ? dtsaida_prev : dtSaidaPrev;
    }

    public String resolvedReturnPlanned() {
        return dtretorno_prev != null ? dtretorno_prev : dtRetornoPrev;
    }

    public String resolvedDeparture() {
        return dtsaida != null ? dtsaida : dtSaida;
    }

    /**
     * Any situacao other than "EXE" (case-insensitive), including unknown codes, is shown as open.
     */
    public String statusDescription() {
        return "EXE".equalsIgnoreCase(resolvedSituacao()) ? "Em execução" : "Em aberto";
    }

    /**
     * A trip in execution shows the actual driver and any other trip shows the planned one. If the
     * chosen name is blank, the planned name is tried, so a running trip with no actual driver
     * still shows its planned driver. If both are blank, a placeholder text is returned; names are
     * trimmed.
     */
    public String driverName() {
        String name = "EXE".equalsIgnoreCase(resolvedSituacao()) ? nomeMotorista : nomeMotoristaPrev;
        if (name == null || name.trim().isEmpty()) name = nomeMotoristaPrev;
        return name == null || name.trim().isEmpty() ? "Motorista não informado" : name.trim();
    }

    /**
     * Expects a year-month-day prefix of ten characters. Those characters are split on hyphens,
     * and three parts are reordered as day/month/year with slashes, so any time portion after them
     * is dropped. A ten-character prefix that does not split into three parts is returned
     * unchanged. Null or shorter input gives "-".
     */
    public String formattedDate(String value) {
        if (value == null || value.length() < 10) return "-";
        String day = value.substring(0, 10);
        String[] parts = day.split("-");
        return parts.length == 3 ? parts[2] + "/" + parts[1] + "/" + parts[0] : day;
    }
}
