package br.com.solrivex.appfrota.model;

import java.util.Locale;

/**
 * Destination text for the maps link of a delivery stop.
 */
public final class DestinoNavegacao {
    private DestinoNavegacao() {}

    /**
     * "lat,lon" with dots whatever the device locale, e.g. "-23.550520,-46.633308", when both
     * coordinates are usable; else the trimmed address; else null. 0,0 counts as missing.
     */
    public static String destino(Double latitude, Double longitude, String endereco) {
        if (usable(latitude, 90) && usable(longitude, 180) && (latitude != 0 || longitude != 0)) {
            return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
        }
        return endereco == null || endereco.trim().isEmpty() ? null : endereco.trim();
    }

    private static boolean usable(Double value, double limit) {
        return value != null && !value.isNaN() && Math.abs(value) <= limit;
    }
}
