/*
 * Maps an alert object from the server JSON. Gson's alternate names let each key arrive in
 * camelCase or PascalCase.
 */
package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

public class CnhAlerta {
    @SerializedName(value = "possuiAlerta", alternate = {"PossuiAlerta"})
    public boolean possuiAlerta;

    @SerializedName(value = "classificacao", alternate = {"Classificacao"})
    public String classificacao;

    @SerializedName(value = "mensagem", alternate = {"Mensagem"})
    public String mensagem;

    @SerializedName(value = "numeroCnh", alternate = {"NumeroCnh"})
    public String numeroCnh;

    @SerializedName(value = "validadeCnh", alternate = {"ValidadeCnh"})
    public String validadeCnh;

    @SerializedName(value = "diasParaVencer", alternate = {"DiasParaVencer"})
    public Integer diasParaVencer;

    /**
     * Returns true only when classificacao is "VENCIDA" in any letter case. A null classification
     * gives false.
     */
    public boolean vencida() {
        return "VENCIDA".equalsIgnoreCase(classificacao);
    }
}
