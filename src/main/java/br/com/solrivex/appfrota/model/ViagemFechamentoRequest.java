/*
 * Body for closing a trip: return date, return km, notes and an optional movement record, each
 * under lowercase and uppercase field names.
 */
package br.com.solrivex.appfrota.model;

public class ViagemFechamentoRequest {
    public String dtretorno;
    public String DTRETORNO;
    public int kmretorno;
    public int KMRETORNO;
    public String obs;
    public String OBS;
    public MovimentoLoc movimentoLoc;
    public MovimentoLoc MovimentoLoc;

    /**
     * Optional weighing or ticket data attached to the closing, with boxed numbers left null when
     * not provided.
     */
    public static class MovimentoLoc {
        public String numeroTicket;
        public String dataMovimento;
        public Integer pesoBruto;
        public Double valorTonelada;
    }
}
