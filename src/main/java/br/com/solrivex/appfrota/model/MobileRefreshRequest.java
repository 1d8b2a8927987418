/*
 * Wraps one refresh token as a request body, set through the constructor.
 */
package br.com.solrivex.appfrota.model;

public class MobileRefreshRequest {
    public String refreshToken;

    public MobileRefreshRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
