/*
 * Generic reply envelope: Gson reads lowercase or capitalized keys, and a missing sucesso stays
 * false, so ok() returns false.
 */
package br.com.solrivex.appfrota.api;

import com.google.gson.annotations.SerializedName;

public class ApiResponse<T> {
    @SerializedName(value = "sucesso", alternate = {"Sucesso"}) public boolean sucesso;
    @SerializedName(value = "mensagem", alternate = {"Mensagem"}) public String mensagem;
    @SerializedName(value = "dados", alternate = {"Dados"}) public T dados;

    public boolean ok() { return sucesso; }
}
