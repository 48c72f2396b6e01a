/*
 * Read-only view of an identity's integer stats, from energy and health through agility,
 * resilience and food.
 */
package io.gitlab.torrotra.api.model;

public interface IdentityStats {
    int getEnergy();
    int getHealth();
    int getStrength();
    int getDefense();
    int getWisdom();
    int getLuck();
    int getAgility();
    int getResilience();
    int getFood();
}
