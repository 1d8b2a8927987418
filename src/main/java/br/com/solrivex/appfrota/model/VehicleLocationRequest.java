/*
 * Location fix sent for a vehicle: coordinates, optional accuracy, capture time and an operation
 * id.
 */
package br.com.solrivex.appfrota.model;

public class VehicleLocationRequest {
    public double latitude;
    public double longitude;
    public Double precisaoMetros;
    public String dataCaptura;
    public String idOperacao;
}
