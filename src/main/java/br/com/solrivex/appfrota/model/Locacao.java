/*
 * Holds one Locacao record for a vehicle and turns its codes, number and departure and return
 * date-times into display text. Both date-time getters share one private formatter.
 */
package br.com.solrivex.appfrota.model;

import java.util.Locale;

public class Locacao {
    public int idLocacao;
    public Integer codLocacao;
    public int idVeiculo;
    public String dataSaida;
    public String dataRetorno;
    public String horaSaida;
    public String horaRetorno;
    public String cliente;
    public String destino;
    public String tipo;
    public String situacao;
    public Integer idMotorista;
    public Integer kmInicial;
    public Integer kmFinal;

    /**
     * Returns true only for "EXE" in any case, and null gives false.
     */
    public boolean emExecucao() {
        return "EXE".equalsIgnoreCase(situacao);
    }

    /**
     * Any status other than "EXE", null included, shows as "Em aberto".
     */
    public String situacaoDescricao() {
        return emExecucao() ? "Em execução" : "Em aberto";
    }

    /**
     * "CT" and "AV" get fixed labels. Any other non-blank code is shown trimmed, and null or blank
     * gives "Não informado".
     */
    public String tipoDescricao() {
        if ("CT".equalsIgnoreCase(tipo)) return "Locação sob contrato";
        if ("AV".equalsIgnoreCase(tipo)) return "Avulsa";
        return tipo == null || tipo.trim().isEmpty() ? "Não informado" : tipo.trim();
    }

    /**
     * Pads to six digits, so 42 gives "000042". Digits follow the default locale.
     */
    public String numero() {
        return codLocacao == null ? "-" : String.format(Locale.getDefault(), "%06d", codLocacao);
    }

    public String dataHoraSaida() {
        return formatarDataHora(dataSaida, horaSaida);
    }

    public String dataHoraRetorno() {
        return formatarDataHora(dataRetorno, horaRetorno);
    }

    /**
     * Reorders a yyyy-MM-dd prefix to dd/MM/yyyy and leaves "-" when the date is short or does not
     * split into three parts. The time is trimmed and cut to five characters, so "08:30:00"
     * becomes "08:30". A missing date with a time present gives "- 08:30".
     */
    private String formatarDataHora(String data, String hora) {
        String dataFormatada = "-";
        if (data != null && data.length() >= 10) {
            String dia = data.substring(0, 10);
            String[] partes = dia.split("-");
            if (partes.length == 3) dataFormatada = partes[2] + "/" + partes[1] + "/" + partes[0];
        }
        if (hora == null || hora.trim().isEmpty()) return dataFormatada;
        String horario = hora.trim();
        if (horario.length() > 5) horario = horario.substring(0, 5);
        return dataFormatada + " " + horario;
    }
}
