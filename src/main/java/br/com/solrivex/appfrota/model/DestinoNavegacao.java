package br.com.solrivex.appfrota.model;

import java.util.Locale;

/**
 * Destination text for the maps link of a delivery stop.
 */
public final class DestinoNavegacao {
    private DestinoNavegacao() {}

    /**
     * "lat,lon" with dots whatever the device locale, e.g. "-23.550520,-46.633308", when both
     * coordinates are given; else the trimmed address; else null.
     */
    public static String destino(Double latitude, Double longitude, String endereco) {
        if (latitude != null && longitude != null) return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
        return endereco == null || endereco.trim().isEmpty() ? null : endereco.trim();
    }
}
