/*
 * Represents one checklist run tied to a trip, with its items and each item's photos. Every nested
 * type is Serializable, so the whole tree can be passed as one serialized object. Both lists start
 * empty rather than null.
 */
package br.com.solrivex.appfrota.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChecklistExecucao implements Serializable {
    public int idViagemChecklist;
    public int idViagem;
    public int idChecklist;
    public String momento;
    public String situacao;
    public String observacao;
    public String dataConfirmacao;
    public String dataCadastro;
    public Integer codigoChecklist;
    public String descricaoChecklist;
    /**
     * Starts as an empty list, and each entry holds its own list of photos.
     */
    public List<Item> itens = new ArrayList<>();

    public static class Item implements Serializable {
        public int idViagemChecklistItem;
        public int idChecklistItem;
        public int ordemGrupo;
        public String grupo;
        public Integer idChecklistGrupo;
        public int ordemItem;
        public String descricao;
        /**
         * Defaults to 1 unless set.
         */
        public int severidade = 1;
        /**
         * Defaults to "PD" until another answer is stored.
         */
        public String resposta = "PD";
        public String observacao;
        public List<Foto> fotos = new ArrayList<>();
    }

    public static class Foto implements Serializable {
        public int idViagemChecklistFoto;
        public int idViagemChecklist;
        /**
         * Boxed, so a photo can have a null item id.
         */
        public Integer idViagemChecklistItem;
        public String nomeArquivo;
        public String descricao;
        public String tipoMime;
        public Long tamanhoBytes;
    }
}
