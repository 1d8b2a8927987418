/*
 * Carries the outcome of a validation: a success flag and a message.
 */
package br.com.solrivex.appfrota.model;

public class ValidacaoResult {
    public boolean ok;
    public String mensagem;
}
