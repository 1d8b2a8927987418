/*
 * Carries one fuel-fill entry as plain public fields, filled by the caller and sent as a request
 * body, with no logic of its own.
 */
package br.com.solrivex.appfrota.model;

public class AbastecimentoRequest {
    /**
     * Defaults to "E" unless the caller sets another type.
     */
    public String tipo = "E";
    public int idEmpresa;
    public int idFilial;
    public String data;
    public String hora;
    public int idCombustivel;
    public double qtdeLitros;
    public int idVeiculo;
    /**
     * Boxed ids such as this one can stay null, while the primitive ids and amounts default to
     * zero when not set.
     */
    public Integer idMotorista;
    public Integer idFornecedor;
    public Integer hodometro;
    public Integer horimetro;
    public double valorUnitario;
    public double valorDesconto;
    public double valorTotal;
    public String numeroRecibo;
    public String dataVencimento;
    public String observacao;
    public int opCad;
}
