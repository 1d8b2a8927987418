/*
 * Request body for a service order, carrying header data, an optional base64 attachment and its
 * list of service items.
 */
package br.com.solrivex.appfrota.model;

import java.util.ArrayList;
import java.util.List;

public class OrdemServicoRequest {
    public int idOs;
    public int idEmpresa;
    public int idVeiculo;
    public Integer idForn;
    public Integer idFunc;
    /**
     * Type defaults to "COR" and tipoIE to "I" unless the caller sets others.
     */
    public String tipoOS = "COR";
    public String tipoIE = "I";
    public String dataAbertura;
    public String horaAbertura;
    public Integer kmChamado;
    public boolean osSimplificada;
    public String observacao;
    public int opCad;
    public String anexoBase64;
    public String anexoNome;
    public int idFilial;
    /**
     * Starts empty, and each entry references one service by idServico.
     */
    public List<Item> itens = new ArrayList<>();

    public static class Item {
        public int idOsItem;
        public int idServico;
        public boolean confirmarReexecucaoGarantia;
        public String descricaoServico;
        public int garantiaDias;
        public String hh;
    }
}
