/*
 * Maps a supplier record whose id may arrive under either of two keys, and whose document number
 * may arrive as cnpj or cgc in several casings. resolvedId and label pick the usable id and the
 * display name.
 */
package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

public class Fornecedor {
    @SerializedName(value = "idForn", alternate = {"IdForn", "IDFORN"})
    public int idForn;

    @SerializedName(value = "idFornecedor", alternate = {"IdFornecedor"})
    public int idFornecedor;

    @SerializedName(value = "nome", alternate = {"Nome", "NOME"})
    public String nome;

    @SerializedName(value = "fantasia", alternate = {"Fantasia", "FANTASIA"})
    public String fantasia;

    @SerializedName(value = "cnpj", alternate = {"Cnpj", "CNPJ", "cgc", "Cgc", "CGC"})
    public String cnpj;

    @SerializedName(value = "usaAbastecimento", alternate = {"UsaAbastecimento"})
    public boolean usaAbastecimento;

    @SerializedName(value = "usaOs", alternate = {"UsaOs"})
    public boolean usaOs;

    @SerializedName(value = "descCateg", alternate = {"DescCateg"})
    public String descCateg;

    /**
     * Prefers idForn when it is positive and falls back to idFornecedor otherwise. idForn 0 with
     * idFornecedor 12 gives 12, and with both unset the result is 0.
     */
    public int resolvedId() {
        return idForn > 0 ? idForn : idFornecedor;
    }

    /**
     * Returns fantasia unless it is null or blank, then nome, then "". A fantasia that is returned
     * is not trimmed.
     */
    public String label() {
        if (fantasia != null && !fantasia.trim().isEmpty()) return fantasia;
        return nome == null ? "" : nome;
    }
}
