/*
 * Describes a checklist template and builds its one-line label.
 */
package br.com.solrivex.appfrota.model;

public class ChecklistModelo {
    public int idChecklist;
    public Integer codigo;
    public String descricao;
    public int quantidadeItens;

    public String label() {
        // Code 7, description "Saida" and 3 items give "0007 - Saida (3 itens)". A null code drops
        // the prefix, and a null description shows "Checklist".
        String prefixo = codigo == null ? "" : String.format("%04d - ", codigo);
        return prefixo + (descricao == null ? "Checklist" : descricao) + " (" + quantidadeItens + " itens)";
    }
}
