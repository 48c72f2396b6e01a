package io.gitlab.torrotra.api.model;

import java.util.Map;

/**
 * Reprezentuje profesję (klasę) w grze.
 */
public interface Profession {

    /** Unikalny identyfikator profesji (np. "warrior"). */
    String getSystemCode();

    /** Nazwa wyświetlana w grze (np. "Wojownik"). */
    String getDisplayName();

    /** Konfiguracja doświadczenia specyficzna dla profesji. */
    Map<String, Object> getExpConfig();

    /** Bazowe statystyki profesji. */
    Map<String, Integer> getBaseStats();

    /** Ustawienie losowości statystyk, zapisane jako tekst. */
    String getStatsRandom();
}
