/*
 * Groups the request bodies for checklist actions: creating a run, saving item answers, confirming
 * with an optional signature and uploading a photo. The private constructor stops the holder class
 * itself from being instantiated.
 */
package br.com.solrivex.appfrota.model;

import java.util.ArrayList;
import java.util.List;

public final class ChecklistRequests {
    private ChecklistRequests() {}

    public static class Criar {
        public int opCad;
        public int idChecklist;
        public Integer idVeiculo;
        public String momento;
    }

    public static class Resposta {
        public int idViagemChecklistItem;
        public String resposta;
        public String observacao;
    }

    public static class SalvarItens {
        public int opResp;
        /**
         * Starts empty, and each entry targets one run item by its id.
         */
        public List<Resposta> itens = new ArrayList<>();
    }

    public static class Confirmar {
        public int opConf;
        public String observacao;
        public String assinatura;
        public String assinaturaNome;
        public String assinaturaTipoMime;
        public String assinaturaDocumento;
    }

    public static class FotoUpload {
        public int opCad;
        public Integer idViagemChecklistItem;
        public String arquivo;
        public String nomeArquivo;
        public String descricao;
        /**
         * Defaults to "image/jpeg" unless set.
         */
        public String tipoMime = "image/jpeg";
    }
}
