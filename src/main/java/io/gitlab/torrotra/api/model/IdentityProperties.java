package io.gitlab.torrotra.api.model;

/**
 * Level, exp, stat points and the look of an identity.
 */
public interface IdentityProperties {
    int getLevel();
    int getExp();
    int getStatPoints();
    String getHeadText();
    String getModel();
}
