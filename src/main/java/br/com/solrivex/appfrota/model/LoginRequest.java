/*
 * Request body carrying login and password for authentication.
 */
package br.com.solrivex.appfrota.model;

public class LoginRequest {
    public String login;
    public String senha;
}
