// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package com.destroystokyo.paper.profile;

import java.util.Objects;

/**
 * Unlike Paper's class, this stub carries no signature, so equality covers only name and value.
 */
public final class ProfileProperty {
    private final String name;
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = Objects.requireNonNull(name, "ProfileProperty name can not be null");
        this.value = Objects.requireNonNull(value, "ProfileProperty value can not be null");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty other && name.equals(other.name) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
