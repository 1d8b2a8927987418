/*
 * A generic id, code and description entry, used for each LookupBundle list, with a label for
 * display.
 */
package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

public class SimpleLookup {
    @SerializedName(value = "id", alternate = {"Id"})
    public int id;

    @SerializedName(value = "codigo", alternate = {"Codigo"})
    public String codigo;

    @SerializedName(value = "descricao", alternate = {"Descricao"})
    public String descricao;

    @SerializedName(value = "complemento", alternate = {"Complemento"})
    public String complemento;

    /**
     * Code "10" with description "Matriz" gives "10 - Matriz". A blank code leaves only the
     * description, or "" when that is null.
     */
    public String label() {
        if (codigo != null && !codigo.trim().isEmpty()) return codigo + " - " + descricao;
        return descricao == null ? "" : descricao;
    }
}
