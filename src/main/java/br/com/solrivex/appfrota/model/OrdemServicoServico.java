package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

/**
 * Maps one service line of a service order and builds a two-line label from its description,
 * status and optional HH value.
 */
public class OrdemServicoServico {
    @SerializedName(value = "idOsItem", alternate = {"IdOsItem"})
    public int idOsItem;

    @SerializedName(value = "status", alternate = {"Status"})
    public String status;

    /**
     * The JSON key descServ fills this field named descricao.
     */
    @SerializedName(value = "descServ", alternate = {"DescServ"})
    public String descricao;

    @SerializedName(value = "hh", alternate = {"HH"})
    public String hh;

    /**
     * A blank description becomes "Serviço" and a blank status becomes "Pendente". The HH part is
     * added only when hh is not blank, so "Troca", "OK" and "2" give "Troca\nStatus: OK  •  HH:
     * 2".
     */
    public String label() {
        String servico = descricao == null || descricao.trim().isEmpty() ? "Serviço" : descricao.trim();
        String situacao = status == null || status.trim().isEmpty() ? "Pendente" : status.trim();
        return servico + "\nStatus: " + situacao + (hh == null || hh.trim().isEmpty() ? "" : "  •  HH: " + hh);
    }
}
