// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit.event;

/** The stand-in's plugin manager keeps the registrations; events only hand this out. */
public class HandlerList {
}
