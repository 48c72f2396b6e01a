/*
 * Builds the candidates for the argument position being typed, then keeps only those that start
 * with the last typed word, ignoring case.
 */
package io.gitlab.torrotra.foliamc.tabcompleter;

import io.gitlab.torrotra.common.MCIdentityManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/**
 * Completes /identity: the subcommands (the admin ones only for mcidentity.admin), "get" after
 * ability or rune, and the registered profession codes and "random" after get.
 */
public class MCIdentityTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Non-admins get only help, check and unuse, and nothing after the first word, since every
        // second-word branch needs this flag.
        boolean admin = sender.hasPermission("mcidentity.admin");
        List<String> options = new ArrayList<>();

        if (args.length == 1) {
            options.add("help");
            options.add("check");
            options.add("unuse");
            if (admin) {
                options.add("ability");
                options.add("rune");
                options.add("get");
            }
        } else if (admin && args.length == 2
                && (args[0].equalsIgnoreCase("ability") || args[0].equalsIgnoreCase("rune"))) {
            options.add("get");
        } else if (admin && args.length == 2 && args[0].equalsIgnoreCase("get")) {
            // The map is read on every call, so the list follows whatever professions it holds at
            // that moment.
            options.addAll(MCIdentityManager.getRegisteredProfessions().keySet());
            options.add("random");
        }

        // Example: args "get", "TA" give typed "ta"; of the profession codes plus "random", a code
        // such as "tanker" stays and "random" is dropped. With no args the prefix is empty and
        // every option is kept.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        options.removeIf(option -> !option.toLowerCase().startsWith(typed));
        return options;
    }
}
