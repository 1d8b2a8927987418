/*
 * Maps a service-order summary row from the server and derives display text for its status, type
 * and opening date. Keys are read in camelCase or PascalCase. The service, done and pending counts
 * come from the server and are not recomputed here.
 */
package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

public class OrdemServicoResumo {
    @SerializedName(value = "idOs", alternate = {"IdOs"})
    public int idOs;

    @SerializedName(value = "numeroOs", alternate = {"NumeroOs"})
    public String numeroOs;

    @SerializedName(value = "idVeiculo", alternate = {"IdVeiculo"})
    public int idVeiculo;

    @SerializedName(value = "codFrota", alternate = {"CodFrota"})
    public String codFrota;

    @SerializedName(value = "veiculo", alternate = {"Veiculo"})
    public String veiculo;

    @SerializedName(value = "placa", alternate = {"Placa"})
    public String placa;

    @SerializedName(value = "tipoOs", alternate = {"TipoOs"})
    public String tipoOs;

    @SerializedName(value = "situacao", alternate = {"Situacao"})
    public String situacao;

    @SerializedName(value = "dataAbertura", alternate = {"DataAbertura"})
    public String dataAbertura;

    @SerializedName(value = "horaAbertura", alternate = {"HoraAbertura"})
    public String horaAbertura;

    @SerializedName(value = "kmChamado", alternate = {"KmChamado"})
    public Integer kmChamado;

    @SerializedName(value = "tipoIe", alternate = {"TipoIe"})
    public String tipoIe;

    @SerializedName(value = "quantidadeServicos", alternate = {"QuantidadeServicos"})
    public int quantidadeServicos;

    @SerializedName(value = "quantidadeConcluidos", alternate = {"QuantidadeConcluidos"})
    public int quantidadeConcluidos;

    @SerializedName(value = "quantidadePendentes", alternate = {"QuantidadePendentes"})
    public int quantidadePendentes;

    /**
     * Only "EXE" in any case shows "Em execução", and every other value, null included, shows
     * "Aberta".
     */
    public String situacaoDescricao() {
        return "EXE".equalsIgnoreCase(situacao) ? "Em execução" : "Aberta";
    }

    /**
     * "PRE" and "INS" map to their labels case-insensitively. Every other code, null included,
     * falls back to "Corretiva".
     */
    public String tipoDescricao() {
        if ("PRE".equalsIgnoreCase(tipoOs)) return "Preventiva";
        if ("INS".equalsIgnoreCase(tipoOs)) return "Inspeção";
        return "Corretiva";
    }

    /**
     * Slices the first ten characters by position: 8-9 become the day, 5-6 the month and 0-3 the
     * year, so yyyy-MM-dd becomes dd/MM/yyyy. Null or shorter input gives "-".
     */
    public String dataFormatada() {
        if (dataAbertura == null || dataAbertura.length() < 10) return "-";
        String data = dataAbertura.substring(0, 10);
        return data.substring(8, 10) + "/" + data.substring(5, 7) + "/" + data.substring(0, 4);
    }
}
