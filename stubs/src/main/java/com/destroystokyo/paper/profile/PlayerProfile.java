// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package com.destroystokyo.paper.profile;

import java.util.Set;

public interface PlayerProfile {
    Set<ProfileProperty> getProperties();

    void setProperty(ProfileProperty property);
}
