// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit.event;

import org.jetbrains.annotations.NotNull;

public abstract class Event {
    public abstract @NotNull HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
