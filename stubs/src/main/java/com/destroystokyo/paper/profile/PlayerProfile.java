// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

public interface PlayerProfile {
    UUID getId();

    Set<ProfileProperty> getProperties();

    void setProperty(ProfileProperty property);
}
