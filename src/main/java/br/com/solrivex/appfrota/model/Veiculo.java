/*
 * Vehicle record read from JSON, with each field accepting several key spellings, plus a display
 * label built from fleet code or plate and description.
 */
package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

public class Veiculo {
    @SerializedName(value = "idVeiculo", alternate = {"IdVeiculo", "IDVEICULO"})
    public int idVeiculo;

    @SerializedName(value = "codFrota", alternate = {"CodFrota", "CODFROTA"})
    public String codFrota;

    @SerializedName(value = "placa", alternate = {"Placa", "PLACA"})
    public String placa;

    @SerializedName(value = "descricao", alternate = {"Descricao", "DESCRICAO", "DescVeiculo"})
    public String descricao;

    @SerializedName(value = "localizacao", alternate = {"Localizacao", "LOCALIZACAO"})
    public String localizacao;

    @SerializedName(value = "tanque", alternate = {"Tanque", "TANQUE"})
    public Double tanque;

    @SerializedName(value = "idEmpresa", alternate = {"IdEmpresa", "IDEMPRESA"})
    public Integer idEmpresa;

    @SerializedName(value = "idCCusto", alternate = {"IdCCusto", "IDCCUSTO"})
    public Integer idCCusto;

    @SerializedName(value = "idFilial", alternate = {"IdFilial", "IDFILIAL"})
    public Integer idFilial;

    @SerializedName(value = "descFilial", alternate = "DescFilial")
    public String descFilial;

    /**
     * Prefers codFrota and falls back to placa when codFrota is blank. For example, codFrota "12"
     * with descricao "Truck" gives "12 - Truck". With neither code nor plate, only the description
     * is returned, or "" if that is blank too. With a code but a blank description, the result
     * ends in " - ".
     */
    public String label() {
        String frota = nonEmpty(codFrota) ? codFrota : placa;
        String desc = nonEmpty(descricao) ? descricao : "";
        if (frota == null || frota.trim().isEmpty()) return desc;
        return frota + " - " + desc;
    }

    /**
     * Null, empty and whitespace-only strings all count as empty.
     */
    private static boolean nonEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
