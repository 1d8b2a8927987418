/*
 * Maps a service that can be chosen for a service order, with its HH value, km and day fields,
 * warranty days and group. resolvedId and label choose its id and display text.
 */
package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

public class ServicoOs {
    @SerializedName(value = "idOsServico", alternate = {"IdOsServico", "IDOSSERVICO"})
    public int idOsServico;

    @SerializedName(value = "idServico", alternate = {"IdServico"})
    public int idServico;

    @SerializedName(value = "codOsServico", alternate = {"CodOsServico", "CODOSSERVICO"})
    public Integer codOsServico;

    @SerializedName(value = "descricao", alternate = {"Descricao", "DESCRICAO"})
    public String descricao;

    @SerializedName(value = "hh", alternate = {"HH"})
    public String hh;

    /**
     * This field and qtDiasFora also accept underscore key forms. All three Integer fields stay
     * null when absent.
     */
    @SerializedName(value = "kmFora", alternate = {"KmFora", "Km_Fora"})
    public Integer kmFora;

    @SerializedName(value = "qtDiasFora", alternate = {"QtDiasFora", "QtDias_Fora"})
    public Integer qtDiasFora;

    @SerializedName(value = "garantiaDias", alternate = {"GarantiaDias", "GARANTIADIAS"})
    public Integer garantiaDias;

    @SerializedName(value = "descGrupo", alternate = {"DescGrupo"})
    public String descGrupo;

    /**
     * Returns idOsServico when it is positive and idServico otherwise, so with both unset the
     * result is 0.
     */
    public int resolvedId() {
        return idOsServico > 0 ? idOsServico : idServico;
    }

    /**
     * Prefixes the group when it is not blank, so group "Motor" and description "Revisão" give
     * "Motor - Revisão". Otherwise it returns descricao alone.
     */
    public String label() {
        if (descGrupo != null && !descGrupo.trim().isEmpty()) return descGrupo + " - " + descricao;
        return descricao;
    }
}
