/*
 * Holds one fuel-fill summary row and turns its raw values into display text, returning "-" for
 * any value that is missing.
 */
package br.com.solrivex.appfrota.model;

import java.text.DecimalFormat;

public class AbastecimentoResumo {
    public int idAbastece;
    public Integer codigo;
    public String data;
    public String hora;
    public Integer km;
    public Double litros;
    public String combustivel;
    public Double valorUnitario;
    public Double valorTotal;
    public String fornecedor;
    public String numeroRecibo;

    /**
     * Takes the first ten characters as yyyy-MM-dd and reorders them to dd/MM/yyyy. Shorter or
     * null input gives "-", and a day that does not split into three parts is returned unchanged.
     */
    public String dataFormatada() {
        if (data == null || data.length() < 10) return "-";
        String dia = data.substring(0, 10);
        String[] partes = dia.split("-");
        if (partes.length == 3) return partes[2] + "/" + partes[1] + "/" + partes[0];
        return dia;
    }

    public String numeroFormatado() {
        // Zero and negative codes count as missing, and 42 becomes "000042".
        if (codigo == null || codigo <= 0) return "-";
        return String.format("%06d", codigo);
    }

    public String litrosFormatados() {
        if (litros == null) return "-";
        // Uses three decimals with grouping, and the separators follow the default locale.
        return new DecimalFormat("#,##0.000").format(litros) + " L";
    }

    /**
     * Uses two decimals after an "R$ " prefix, and the separators follow the default locale.
     */
    public String dinheiro(Double value) {
        if (value == null) return "-";
        return "R$ " + new DecimalFormat("#,##0.00").format(value);
    }
}
