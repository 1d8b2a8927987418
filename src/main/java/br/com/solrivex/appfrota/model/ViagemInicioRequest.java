/*
 * Body for starting a trip: driver, departure date, departure km and notes, each under lowercase
 * and uppercase field names.
 */
package br.com.solrivex.appfrota.model;

public class ViagemInicioRequest {
    public Integer idmotorista;
    public Integer IDMOTORISTA;
    public String dtsaida;
    public String DTSAIDA;
    public int kmsaida;
    public int KMSAIDA;
    public String obs;
    public String OBS;
}
