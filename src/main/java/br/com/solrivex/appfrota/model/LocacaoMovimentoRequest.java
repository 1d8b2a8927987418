/*
 * Request body for a Locacao movement, with date, time, km and driver.
 */
package br.com.solrivex.appfrota.model;

public class LocacaoMovimentoRequest {
    public int idEmpresa;
    public int opCad;
    public String data;
    public String hora;
    public int km;
    public int idMotorista;
}
