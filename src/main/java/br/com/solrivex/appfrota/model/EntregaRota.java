/*
 * Models a delivery route on a trip, with its ordered stops and each stop's items.
 * ConfirmarRequest carries the outcome for one stop, its GPS reading and base64 photos.
 * Confirmacao returns the updated stop along with flags that tell whether the stop was out of
 * sequence or already processed. Every list starts empty.
 */
package br.com.solrivex.appfrota.model;

import java.util.ArrayList;
import java.util.List;

public class EntregaRota {
    public int idViagem;
    public int codViagem;
    public int idRota;
    public int codRota;
    public String descricao;
    public String situacao;
    /**
     * These counts are plain fields and are not derived from paradas here.
     */
    public int totalParadas;
    public int pendentes;
    public int concluidas;
    public List<Parada> paradas = new ArrayList<>();

    public static class Parada {
        public int idRotaParada;
        public int idDemanda;
        public int ordem;
        public String nomeDestinatario;
        public String telefoneDestinatario;
        public String enderecoFormatado;
        public String enderecoNavegacao;
        public String pontoReferencia;
        public Double latitude;
        public Double longitude;
        public Double latitudeDestino;
        public Double longitudeDestino;
        public String numeroPedido;
        public String observacaoDemanda;
        public String situacao;
        public Integer sequenciaExecucao;
        public String dataConclusao;
        public String observacaoConfirmacao;
        public boolean foraSequencia;
        public Double precisaoGpsMetros;
        public String statusGps;
        public long quantidadeFotos;
        public List<Item> itens = new ArrayList<>();

        /**
         * Returns true only for "PE" in any case, and null gives false. descricaoSituacao, by
         * contrast, labels null and any unknown code as "Pendente".
         */
        public boolean pendente() {
            return "PE".equalsIgnoreCase(situacao);
        }

        /**
         * Maps "ET", "PA", "NE" and "CA" case-insensitively. "PE", null and any other code fall
         * through to "Pendente".
         */
        public String descricaoSituacao() {
            if ("ET".equalsIgnoreCase(situacao)) return "Entregue";
            if ("PA".equalsIgnoreCase(situacao)) return "Entrega parcial";
            if ("NE".equalsIgnoreCase(situacao)) return "Não entregue";
            if ("CA".equalsIgnoreCase(situacao)) return "Cancelada";
            return "Pendente";
        }
    }

    public static class Item {
        public String sku;
        public String descricao;
        public double quantidade;
        public String unidade;
        public Integer qtdeVolumes;
        public Double pesoTotal;
    }

    public static class FotoUpload {
        public String nomeArquivo;
        /**
         * Defaults to "image/jpeg" unless set.
         */
        public String contentType = "image/jpeg";
        public String conteudoBase64;
    }

    public static class ConfirmarRequest {
        public int idEmpresa;
        public int idVeiculo;
        public Integer idMotorista;
        public int idUsuario;
        public String idOperacao;
        public String situacao;
        public String observacao;
        public Double latitude;
        public Double longitude;
        public Double precisaoGpsMetros;
        public String dataLocalizacaoGps;
        public String statusGps;
        /**
         * Starts empty, and each entry carries one photo as base64 text.
         */
        public List<FotoUpload> fotos = new ArrayList<>();
    }

    public static class Confirmacao {
        public Parada parada;
        public boolean foraSequencia;
        public boolean jaProcessada;
        public String mensagem;
    }
}
