/*
 * Maps the login response: the token and refresh token with their expiry strings, plus the user's
 * name and the ids returned with it. Each key is read in camelCase or PascalCase.
 */
package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

public class LoginResult {
    @SerializedName(value = "token", alternate = {"Token"})
    public String token;

    @SerializedName(value = "refreshToken", alternate = {"RefreshToken"})
    public String refreshToken;

    /**
     * Expiry values stay as the server's strings, and nothing parses them here.
     */
    @SerializedName(value = "tokenExpiraEm", alternate = {"TokenExpiraEm"})
    public String tokenExpiraEm;

    @SerializedName(value = "refreshTokenExpiraEm", alternate = {"RefreshTokenExpiraEm"})
    public String refreshTokenExpiraEm;

    @SerializedName(value = "nomeUsuario", alternate = {"NomeUsuario"})
    public String nomeUsuario;
    @SerializedName(value = "idFunc", alternate = {"IdFunc"})
    public int idFunc;
    @SerializedName(value = "idEmpresa", alternate = {"IdEmpresa"})
    public int idEmpresa;
    @SerializedName(value = "idFilial", alternate = {"IdFilial"})
    public int idFilial;
    /**
     * This id and idMotorista are boxed, so they can be null when absent. The int ids read 0 when
     * absent.
     */
    @SerializedName(value = "idVeiculoAtual", alternate = {"IdVeiculoAtual"})
    public Integer idVeiculoAtual;
    @SerializedName(value = "idMotorista", alternate = {"IdMotorista"})
    public Integer idMotorista;
    @SerializedName(value = "descVeiculoAtual", alternate = {"DescVeiculoAtual"})
    public String descVeiculoAtual;
}
