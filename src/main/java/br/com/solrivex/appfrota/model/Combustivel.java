/*
 * Maps a fuel entry from JSON, and its id and description keys are accepted in camelCase,
 * PascalCase or upper case.
 */
package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

public class Combustivel {
    @SerializedName(value = "idCombustivel", alternate = {"IdCombustivel", "IDCOMBUSTIVEL"})
    public int idCombustivel;

    @SerializedName(value = "descricao", alternate = {"Descricao", "DESCRICAO"})
    public String descricao;
}
