/*
 * Handles the /identity player command and builds its chest menus and key items for an identity
 * system whose data sits behind an asynchronous provider. Each subcommand either answers at once
 * or asks the provider for sessions, abilities, runes, professions or identity records. It then
 * hops back to the player's own entity scheduler to touch inventories or send chat, first checking
 * that the plugin is still enabled and the player online. Identity key items are player heads
 * tagged in their persistent data with an identity UUID, which the check subcommand reads back.
 * Unequipping works with the plugin's swap lock and cooldown, so that concurrent requests and
 * early logouts leave the worn identity consistent.
 */
package io.gitlab.torrotra.foliamc.commands;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.gitlab.torrotra.api.model.Ability;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.ActiveIdentitySession;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentitySession;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.api.model.Rune;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.foliamc.MCIdentityPlugin;
import io.gitlab.torrotra.foliamc.util.HeadTexture;
import io.gitlab.torrotra.foliamc.util.ItemStackSerializer;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

/**
 * Registered as a command executor. It holds one plugin reference and two persistent data keys
 * built from it; NamespacedKey equality goes by namespace and key name, so tags written through
 * one instance can be read through any other built for the same plugin.
 */
public class MCIdentityCommand implements CommandExecutor {
    private final MCIdentityPlugin plugin;
    /**
     * Tag holding the identity UUID as text. Both kinds of key item write it, and check reads it
     * to decide whether the held item is an identity key.
     */
    private final NamespacedKey identityKey;
    /**
     * Tag holding the profession code. Only the profession-based key item gets it; the random
     * unidentified key does not.
     */
    private final NamespacedKey professionKey;

    /**
     * The key names, not the plugin object, decide what the tags on items look like, so renaming
     * either string leaves tags on items already handed out unread by this class.
     */
    public MCIdentityCommand(MCIdentityPlugin plugin) {
        this.plugin = plugin;
        this.identityKey = new NamespacedKey(plugin, "identity_uuid");
        this.professionKey = new NamespacedKey(plugin, "profession_code");
    }

    /**
     * Dispatches on the first argument, matched without regard to case. Senders that are not
     * players get a plain-text refusal and true. An unrecognised first argument returns false,
     * which Bukkit answers with the command's usage text. Provider calls hand back futures
     * immediately, so every async branch returns true before its result exists, and the real reply
     * comes later from a task scheduled on the player.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (sender instanceof Player player) {
            // A bare /identity opens the main menu, without any permission check.
            if (args.length == 0) {
                openIdentityGui(player);
                return true;
            }

            if (args[0].equalsIgnoreCase("help")) {
                sendHelp(player);
                return true;
            }

            if (args[0].equalsIgnoreCase("ability")) {
                // The ability branch needs the word get and a system code. Anything else after
                // ability, including a missing code, shows help instead of an error, and the
                // permission check runs only once both parts are present.
                if (args.length >= 3 && args[1].equalsIgnoreCase("get")) {
                    if (!player.hasPermission("mcidentity.admin")) {
                        player.sendMessage(Component.text("You do not have permission to use this command!", NamedTextColor.RED));
                        return true;
                    }

                    // Lowercased for the error message; the match itself ignores case anyway.
                    String abilityCode = args[2].toLowerCase();

                    // The filter runs on whatever thread completes the provider's future, and the
                    // first ability whose system code matches wins. Because of that thread, all
                    // inventory and chat work is pushed onto the player's scheduler.
                    MCIdentityProvider.instance.getAbilities().thenAccept(abilities -> {
                        Optional<Ability> optAbility = abilities.stream()
                                .filter(a -> a.getSystemCode().equalsIgnoreCase(abilityCode))
                                .findFirst();

                        if (optAbility.isEmpty()) {
                            // A null retired callback means nothing at all happens if the player
                            // entity is gone before the task gets to run.
                            player.getScheduler().run(plugin, task -> {
                                if (plugin.isEnabled() && player.isOnline()) {
                                    player.sendMessage(Component.text("Ability '" + abilityCode + "' not found!", NamedTextColor.RED));
                                }
                            }, null);
                            return;
                        }

                        Ability ability = optAbility.get();

                        player.getScheduler().run(plugin, task -> {
                            if (plugin.isEnabled() && player.isOnline()) {
                                ItemStack item = new ItemStack(Material.PAPER);
                                ItemMeta meta = item.getItemMeta();
                                if (meta != null) {
                                    // Any type other than ACTIVE is labelled Passive. An active
                                    // global ability shown as X therefore becomes the name "X
                                    // <Active> <Global>" on the paper.
                                    String typeStr = ability.getAbilityType() == AbilityType.ACTIVE ? "Active" : "Passive";
                                    StringBuilder nameBuilder = new StringBuilder();
                                    nameBuilder.append(ability.getDisplayName()).append(" <").append(typeStr).append(">");
                                    if (ability.isGlobal()) {
                                        nameBuilder.append(" <Global>");
                                    }
                                    meta.displayName(Component.text(nameBuilder.toString()).decoration(TextDecoration.ITALIC, false));
                                    item.setItemMeta(meta);
                                }
                                player.getInventory().addItem(item);
                                player.sendMessage(Component.text("You received the ability item for: " + ability.getDisplayName(), NamedTextColor.GREEN));
                            }
                        }, null);
                    });
                    return true;
                } else {
                    sendHelp(player);
                    return true;
                }
            }

            // Same shape as the ability branch: permission only after get and a code are given,
            // lookup by system code ignoring case, and a flint named with the rune's display name
            // followed by " Rune".
            if (args[0].equalsIgnoreCase("rune")) {
                if (args.length >= 3 && args[1].equalsIgnoreCase("get")) {
                    if (!player.hasPermission("mcidentity.admin")) {
                        player.sendMessage(Component.text("You do not have permission to use this command!", NamedTextColor.RED));
                        return true;
                    }

                    String runeCode = args[2].toLowerCase();

                    MCIdentityProvider.instance.getRunes().thenAccept(runes -> {
                        Optional<Rune> optRune = runes.stream()
                                .filter(r -> r.getSystemCode().equalsIgnoreCase(runeCode))
                                .findFirst();

                        if (optRune.isEmpty()) {
                            player.getScheduler().run(plugin, task -> {
                                if (plugin.isEnabled() && player.isOnline()) {
                                    player.sendMessage(Component.text("Rune '" + runeCode + "' not found!", NamedTextColor.RED));
                                }
                            }, null);
                            return;
                        }

                        Rune rune = optRune.get();

                        player.getScheduler().run(plugin, task -> {
                            if (plugin.isEnabled() && player.isOnline()) {
                                // The display name is the only thing set on the flint; it carries
                                // no persistent data tag.
                                ItemStack item = new ItemStack(Material.FLINT);
                                ItemMeta meta = item.getItemMeta();
                                if (meta != null) {
                                    meta.displayName(Component.text(rune.getDisplayName() + " Rune").decoration(TextDecoration.ITALIC, false));
                                    item.setItemMeta(meta);
                                }
                                player.getInventory().addItem(item);
                                player.sendMessage(Component.text("You received the rune item for: " + rune.getDisplayName(), NamedTextColor.GREEN));
                            }
                        }, null);
                    });
                    return true;
                } else {
                    sendHelp(player);
                    return true;
                }
            }

            if (args[0].equalsIgnoreCase("get")) {
                // The permission check comes before the argument count, so a player without admin
                // permission never sees the usage line.
                if (!player.hasPermission("mcidentity.admin")) {
                    player.sendMessage(Component.text("You do not have permission to use this command!", NamedTextColor.RED));
                    return true;
                }
                if (args.length >= 2) {
                    String professionCode = args[1].toLowerCase();
                    // An optional third argument is passed on unchanged as the head texture value
                    // and overrides the profession's default textures.
                    String customTexture = args.length >= 3 ? args[2] : null;

                    // random is handled before the profession lookup, so a profession whose system
                    // code is random cannot be given through this branch.
                    if (professionCode.equalsIgnoreCase("random")) {
                        createRandomIdentityItem(player, customTexture);
                        return true;
                    }

                    MCIdentityProvider.instance.getProfessions().thenAccept(professions -> {
                        Optional<Profession> optProfession = professions.stream()
                                .filter(p -> p.getSystemCode().equalsIgnoreCase(professionCode))
                                .findFirst();

                        if (optProfession.isEmpty()) {
                            player.getScheduler().run(plugin, task -> {
                                if (plugin.isEnabled() && player.isOnline()) {
                                    player.sendMessage(Component.text("Error: Profession '" + professionCode + "' does not exist!", NamedTextColor.RED));
                                }
                            }, null);
                            return;
                        }

                        Profession profession = optProfession.get();
                        // Runs on the provider's completion thread. createIdentityItem only builds
                        // data objects there and defers item creation to the player's scheduler.
                        createIdentityItem(player, profession, customTexture);
                    });
                } else {
                    player.sendMessage(Component.text("Usage: /identity get <profession|random> [head texture]", NamedTextColor.RED));
                }
                return true;
            }

            if (args[0].equalsIgnoreCase("unuse")) {
                // The cooldown is checked before the swap lock is taken, so a player still on
                // cooldown never holds the lock.
                if (plugin.isOnSwapCooldown(player.getUniqueId())) {
                    String remaining = plugin.formatTime(plugin.getRemainingSwapCooldownMillis(player.getUniqueId()));
                    player.sendMessage(Component.text("You must wait " + remaining + " before swapping identities!", NamedTextColor.RED));
                    return true;
                }
                // An unuse sent again before the first is saved is ignored, so the key comes back once.
                if (!plugin.startSwap(player.getUniqueId())) return true;

                // Every path from here releases the lock through endSwap. The empty branch does it
                // directly and the store chain does it in whenComplete. exceptionally covers a
                // failed session lookup, or an exception thrown in this lambda before the store
                // chain is attached.
                MCIdentityProvider.instance.getSession(player.getUniqueId()).thenAccept(optSession -> {
                    if (optSession.isEmpty()) {
                        plugin.endSwap(player.getUniqueId());
                        player.getScheduler().run(plugin, task -> {
                            if (plugin.isEnabled() && player.isOnline()) {
                                player.sendMessage(Component.text("You are not currently wearing an identity!", NamedTextColor.RED));
                            }
                        }, null);
                        return;
                    }

                    IdentitySession session = optSession.get();
                    // Both values are captured before the session is cleared, so the retired
                    // callback below can put the same identity back.
                    UUID identityUuid = session.getIdentityUniqueId();
                    String base64 = session.getContentKey();

                    // The active identity is cleared first. The cooldown is set and the item
                    // returned only after the store confirms; what does not fit is dropped at the
                    // player's feet, and if the player has left by then the identity is put back
                    // on. If the stored content key is null, the session is cleared but no item
                    // comes back and no message is sent.
                    MCIdentityProvider.instance.setActiveIdentity(player.getUniqueId(), null, null).thenAccept(v -> {
                        plugin.setSwapCooldown(player.getUniqueId());

                        if (base64 != null) {
                            try {
                                // Deserialization runs on the provider's thread. If it throws, the
                                // player is told and the stack trace printed, but by then the
                                // session has already been cleared and the cooldown set.
                                ItemStack item = ItemStackSerializer.deserialize(base64);
                                player.getScheduler().run(plugin, task -> {
                                    if (plugin.isEnabled() && player.isOnline()) {
                                        player.getInventory().addItem(item).values().forEach(leftover ->
                                                player.getWorld().dropItemNaturally(player.getLocation(), leftover));
                                        player.sendMessage(Component.text("Identity unequipped and returned to inventory.", NamedTextColor.GREEN));
                                    }
                                }, () -> MCIdentityProvider.instance.setActiveIdentity(player.getUniqueId(), identityUuid, base64));
                                // The unequip is logged as soon as the hand-back is scheduled, not
                                // after the item actually lands in the inventory.
                                MCIdentityProvider.instance.logAction(player.getUniqueId(), identityUuid, ActionType.UNEQUIP);
                            } catch (Exception e) {
                                player.getScheduler().run(plugin, task -> {
                                    if (plugin.isEnabled() && player.isOnline()) {
                                        player.sendMessage(Component.text("Failed to recover identity item!", NamedTextColor.RED));
                                    }
                                }, null);
                                e.printStackTrace();
                            }
                        }
                    }).whenComplete((v, ex) -> plugin.endSwap(player.getUniqueId()));
                }).exceptionally(ex -> {
                    plugin.endSwap(player.getUniqueId());
                    return null;
                });
                return true;
            }

            if (args[0].equalsIgnoreCase("check")) {
                // The main hand is checked first; the off hand and the rest of the inventory are
                // not looked at.
                ItemStack item = player.getInventory().getItemInMainHand();
                boolean checkedHand = false;

                // Air and items without meta skip straight to the worn-identity fallback.
                if (item.getType() != Material.AIR && item.hasItemMeta()) {
                    ItemMeta meta = item.getItemMeta();
                    String uuidStr = meta.getPersistentDataContainer().get(identityKey, PersistentDataType.STRING);

                    if (uuidStr != null) {
                        // The tag is expected to hold a UUID string as the item creators below
                        // write it; UUID.fromString throws IllegalArgumentException for anything
                        // else.
                        UUID uuid = UUID.fromString(uuidStr);
                        // The database lookup and its reply happen asynchronously. checkedHand
                        // stops the fallback, so only the held key is reported even while an
                        // identity is also worn.
                        fetchAndDisplayIdentityInfo(player, uuid);
                        checkedHand = true;
                    }
                }

                if (!checkedHand) {
                    // The worn identity comes from the in-memory session in MCIdentityManager,
                    // read synchronously and without the provider. This differs from unuse and the
                    // menus, which ask the provider for the session.
                    Optional<ActiveIdentitySession> optRamSession = MCIdentityManager.getSession(player.getUniqueId());
                    if (optRamSession.isPresent()) {
                        ActiveIdentitySession session = optRamSession.get();
                        renderIdentityInfo(player, session.identityUuid(), session.identityKey(), session.properties(), session.stats());
                    } else {
                        player.sendMessage(Component.text("You are not wearing an identity and not holding an identity key!", NamedTextColor.RED));
                    }
                }
                return true;
            }

            return false;
        }
        sender.sendMessage("This command can only be used by players.");
        return true;
    }

    /**
     * Player commands are always listed. The admin lines appear only with mcidentity.admin, the
     * same permission that gates the three admin branches of onCommand.
     */
    private void sendHelp(Player player) {
        player.sendMessage(Component.text("--- MCIdentity Help ---", NamedTextColor.GOLD, TextDecoration.BOLD));
        player.sendMessage(Component.text("/identity", NamedTextColor.YELLOW).append(Component.text(" - Open the main Identity GUI.", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("/identity help", NamedTextColor.YELLOW).append(Component.text(" - Show this help message.", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("/identity check", NamedTextColor.YELLOW).append(Component.text(" - Check the identity key in hand or equipped identity.", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("/identity unuse", NamedTextColor.YELLOW).append(Component.text(" - Unequip your current active identity.", NamedTextColor.GRAY)));
        
        if (player.hasPermission("mcidentity.admin")) {
            player.sendMessage(Component.text("--- Admin Commands ---", NamedTextColor.RED, TextDecoration.BOLD));
            player.sendMessage(Component.text("/identity ability get <system code>", NamedTextColor.YELLOW).append(Component.text(" - Get an ability item.", NamedTextColor.GRAY)));
            player.sendMessage(Component.text("/identity rune get <system code>", NamedTextColor.YELLOW).append(Component.text(" - Get a rune item.", NamedTextColor.GRAY)));
            player.sendMessage(Component.text("/identity get <profession|random> [texture]", NamedTextColor.YELLOW).append(Component.text(" - Give an identity key item.", NamedTextColor.GRAY)));
        }
    }

    /**
     * Fetches the session from the provider, then builds a nine-slot menu on the player's
     * scheduler. Slot 2 holds the ability button, slot 6 the rune button and slot 4 the worn key;
     * the other slots are black filler. If the session's content key is null or fails to
     * deserialize, slot 4 stays empty. Red glass appears there only when there is no session at
     * all.
     */
    public void openIdentityGui(Player player) {
        MCIdentityProvider.instance.getSession(player.getUniqueId()).thenAccept(optSession -> {
            // Switch back to the region thread for the player
            player.getScheduler().run(plugin, task -> {
                if (!plugin.isEnabled() || !player.isOnline()) return;

                // The title is translatable, with "Identity GUI" as the fallback text when no
                // translation exists.
                Inventory gui = Bukkit.createInventory(player, 9, Component.translatable("mcidentity.gui.title", "Identity GUI"));

                ItemStack blackGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
                ItemMeta meta = blackGlass.getItemMeta();
                if (meta != null) {
                    meta.displayName(Component.empty());
                    blackGlass.setItemMeta(meta);
                }

                // Slots 2, 4 and 6 are skipped so that the buttons and identity slot set below
                // land on empty slots instead of overwriting filler.
                for (int i = 0; i < 9; i++) {
                    if (i != 4 && i != 6 && i != 2) {
                        gui.setItem(i, blackGlass);
                    }
                }

                gui.setItem(6, createCustomHead(HeadTexture.getRuneGui(plugin), "mcidentity.gui.button.rune", "Rune GUI"));
                gui.setItem(2, createCustomHead(HeadTexture.getAbilityGui(plugin), "mcidentity.gui.button.ability", "Ability GUI"));

                if (optSession.isPresent()) {
                    String base64 = optSession.get().getContentKey();
                    if (base64 != null) {
                        try {
                            // The worn key is rebuilt from the session's stored base64 content, so
                            // what appears is the item as it was saved when equipped.
                            ItemStack identityItem = ItemStackSerializer.deserialize(base64);
                            gui.setItem(4, identityItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ItemStack redGlass = new ItemStack(Material.RED_STAINED_GLASS_PANE);
                    ItemMeta redMeta = redGlass.getItemMeta();
                    if (redMeta != null) {
                        redMeta.displayName(Component.text("Identity Slot", NamedTextColor.RED).decoration(TextDecoration.ITALIC, false));
                        redGlass.setItemMeta(redMeta);
                    }
                    gui.setItem(4, redGlass);
                }

                player.openInventory(gui);
            }, null);
        });
    }

    /**
     * Needs an active session from the provider; without one, only a message is sent. It then
     * fetches the identity's equipped abilities, keyed by logical slot 1 to 10, together with the
     * full ability list, and renders a 54-slot grid once both complete. If either future fails,
     * allOf completes exceptionally and thenAccept is skipped, so neither a menu nor a message
     * appears.
     */
    public void openIdentityAbilityGui(Player player) {
        MCIdentityProvider.instance.getSession(player.getUniqueId()).thenAccept(optSession -> {
            if (optSession.isEmpty()) {
                player.getScheduler().run(plugin, t -> {
                    if (plugin.isEnabled() && player.isOnline()) player.sendMessage(Component.text("You must have an active identity session!", NamedTextColor.RED));
                }, null);
                return;
            }
            UUID identityUuid = optSession.get().getIdentityUniqueId();

            CompletableFuture<Map<Integer, String>> equippedFuture = MCIdentityProvider.instance.getEquippedAbilities(identityUuid);
            CompletableFuture<Collection<Ability>> abilitiesFuture = MCIdentityProvider.instance.getAbilities();

            CompletableFuture.allOf(equippedFuture, abilitiesFuture).thenAccept(v -> {
                // Move back to player's region thread
                player.getScheduler().run(plugin, task -> {
                    if (!plugin.isEnabled() || !player.isOnline()) return;

                    // join does not block here, because allOf has already seen both futures
                    // complete.
                    Map<Integer, String> equipped = equippedFuture.join();
                    Collection<Ability> allAbilities = abilitiesFuture.join();

                    // Maps system code to display name for labelling filled slots.
                    // Collectors.toMap throws IllegalStateException if two abilities share a
                    // system code, which ends the task before the menu opens.
                    Map<String, String> abilityNameMap = allAbilities.stream().collect(Collectors.toMap(
                            Ability::getSystemCode,
                            Ability::getDisplayName
                    ));

                    Inventory gui = Bukkit.createInventory(player, 54, Component.translatable("mcidentity.gui.ability.title", "Ability GUI"));

                    ItemStack blackGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
                    ItemMeta blackMeta = blackGlass.getItemMeta();
                    if (blackMeta != null) {
                        blackMeta.displayName(Component.empty());
                        blackGlass.setItemMeta(blackMeta);
                    }

                    // Ten inventory slots act as ability slots, and their labels double as
                    // fallbacks for the translation keys. Map.of has no fixed iteration order, so
                    // numbering comes from guiSlotOrder instead.
                    Map<Integer, String> abilitySlots = Map.of(
                            10, "Ability slot 1", 12, "Ability slot 2", 14, "Ability slot 3", 16, "Ability slot 4",
                            29, "Ability slot 5", 31, "Ability slot 6", 33, "Ability slot 7",
                            48, "Ability slot 8", 50, "Ability slot 9", 53, "Ability slot ultimate"
                    );

                    // Position plus one is the logical slot number the equipped map uses:
                    // inventory slot 10 is 1, 29 is 5, 50 is 9 and 53 is 10, the ultimate.
                    int[] guiSlotOrder = {10, 12, 14, 16, 29, 31, 33, 48, 50, 53};

                    // Slot 45 gets the back button, the ten ability slots get lime or red glass,
                    // and every other slot gets black filler.
                    for (int i = 0; i < 54; i++) {
                        if (i == 45) {
                            gui.setItem(45, createCustomHead(HeadTexture.getBackButton(plugin), "mcidentity.gui.button.back", "Back to Identity GUI"));
                            continue;
                        }

                        if (abilitySlots.containsKey(i)) {
                            int logicSlot = -1;
                            // Linear search over ten entries. Every key of abilitySlots is present
                            // in guiSlotOrder, so logicSlot is always set to 1 through 10 here.
                            for (int j = 0; j < guiSlotOrder.length; j++) {
                                if (guiSlotOrder[j] == i) {
                                    logicSlot = j + 1;
                                    break;
                                }
                            }

                            String abilityCode = equipped.get(logicSlot);
                            // An equipped code that the ability list does not contain shows as an
                            // empty red slot, the same as nothing equipped.
                            if (abilityCode != null && abilityNameMap.containsKey(abilityCode)) {
                                ItemStack limeGlass = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
                                ItemMeta limeMeta = limeGlass.getItemMeta();
                                if (limeMeta != null) {
                                    limeMeta.displayName(Component.text(abilityNameMap.get(abilityCode), NamedTextColor.GREEN).decoration(TextDecoration.ITALIC, false));
                                    limeGlass.setItemMeta(limeMeta);
                                }
                                gui.setItem(i, limeGlass);
                            } else {
                                String name = abilitySlots.get(i);
                                // The last word of the label becomes the key suffix: "Ability slot
                                // 5" gives mcidentity.gui.ability.slot.5. Slot 53 is forced to
                                // ultimate, which is also the last word of its label.
                                String key = "mcidentity.gui.ability.slot." + (i == 53 ? "ultimate" : name.substring(name.lastIndexOf(" ") + 1));
                                
                                ItemStack redGlass = new ItemStack(Material.RED_STAINED_GLASS_PANE);
                                ItemMeta redMeta = redGlass.getItemMeta();
                                if (redMeta != null) {
                                    redMeta.displayName(Component.translatable(key, name).color(NamedTextColor.RED).decoration(TextDecoration.ITALIC, false));
                                    redGlass.setItemMeta(redMeta);
                                }
                                gui.setItem(i, redGlass);
                            }
                            continue;
                        }

                        gui.setItem(i, blackGlass);
                    }

                    player.openInventory(gui);
                }, null);
            });
        });
    }

    /**
     * Same flow and layout as the ability menu. The equipped map comes from getRunes with the
     * identity UUID, display names come from getRunes with no argument, and translation keys live
     * under mcidentity.gui.rune.
     */
    public void openIdentityRuneGui(Player player) {
        MCIdentityProvider.instance.getSession(player.getUniqueId()).thenAccept(optSession -> {
            if (optSession.isEmpty()) {
                player.getScheduler().run(plugin, t -> {
                    if (plugin.isEnabled() && player.isOnline()) player.sendMessage(Component.text("You must have an active identity session!", NamedTextColor.RED));
                }, null);
                return;
            }
            UUID identityUuid = optSession.get().getIdentityUniqueId();

            CompletableFuture<Map<Integer, String>> equippedFuture = MCIdentityProvider.instance.getRunes(identityUuid);
            CompletableFuture<Collection<Rune>> runesFuture = MCIdentityProvider.instance.getRunes();

            CompletableFuture.allOf(equippedFuture, runesFuture).thenAccept(v -> {
                player.getScheduler().run(plugin, task -> {
                    if (!plugin.isEnabled() || !player.isOnline()) return;

                    Map<Integer, String> equipped = equippedFuture.join();
                    Collection<Rune> allRunes = runesFuture.join();

                    // As in the ability menu, two runes with the same system code make toMap
                    // throw, and no menu opens.
                    Map<String, String> runeNameMap = allRunes.stream().collect(Collectors.toMap(
                            Rune::getSystemCode,
                            Rune::getDisplayName
                    ));

                    Inventory gui = Bukkit.createInventory(player, 54, Component.translatable("mcidentity.gui.rune.title", "Rune GUI"));

                    ItemStack blackGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
                    ItemMeta blackMeta = blackGlass.getItemMeta();
                    if (blackMeta != null) {
                        blackMeta.displayName(Component.empty());
                        blackGlass.setItemMeta(blackMeta);
                    }

                    Map<Integer, String> runeSlots = Map.of(
                            10, "Rune slot 1", 12, "Rune slot 2", 14, "Rune slot 3", 16, "Rune slot 4",
                            29, "Rune slot 5", 31, "Rune slot 6", 33, "Rune slot 7",
                            48, "Rune slot 8", 50, "Rune slot 9", 53, "Rune slot ultimate"
                    );
                    int[] guiSlotOrder = {10, 12, 14, 16, 29, 31, 33, 48, 50, 53};

                    for (int i = 0; i < 54; i++) {
                        if (i == 45) {
                            gui.setItem(45, createCustomHead(HeadTexture.getBackButton(plugin), "mcidentity.gui.button.back", "Back to Identity GUI"));
                            continue;
                        }
                        if (runeSlots.containsKey(i)) {
                            int logicSlot = -1;
                            for (int j = 0; j < guiSlotOrder.length; j++) {
                                if (guiSlotOrder[j] == i) {
                                    // Inventory slot 10 maps to rune slot 1 and slot 53 to rune
                                    // slot 10, the ultimate, exactly as in the ability menu.
                                    logicSlot = j + 1;
                                    break;
                                }
                            }

                            String runeCode = equipped.get(logicSlot);
                            if (runeCode != null && runeNameMap.containsKey(runeCode)) {
                                ItemStack limeGlass = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
                                ItemMeta limeMeta = limeGlass.getItemMeta();
                                if (limeMeta != null) {
                                    limeMeta.displayName(Component.text(runeNameMap.get(runeCode), NamedTextColor.GREEN).decoration(TextDecoration.ITALIC, false));
                                    limeGlass.setItemMeta(limeMeta);
                                }
                                gui.setItem(i, limeGlass);
                            } else {
                                String name = runeSlots.get(i);
                                // "Rune slot 7" gives mcidentity.gui.rune.slot.7; slot 53 gives
                                // mcidentity.gui.rune.slot.ultimate.
                                String key = "mcidentity.gui.rune.slot." + (i == 53 ? "ultimate" : name.substring(name.lastIndexOf(" ") + 1));
                                
                                ItemStack redGlass = new ItemStack(Material.RED_STAINED_GLASS_PANE);
                                ItemMeta redMeta = redGlass.getItemMeta();
                                if (redMeta != null) {
                                    redMeta.displayName(Component.translatable(key, name).color(NamedTextColor.RED).decoration(TextDecoration.ITALIC, false));
                                    redGlass.setItemMeta(redMeta);
                                }
                                gui.setItem(i, redGlass);
                            }
                            continue;
                        }
                        gui.setItem(i, blackGlass);
                    }
                    player.openInventory(gui);
                }, null);
            });
        });
    }

    /**
     * Skins a player head with a texture value by attaching a newly created profile that carries a
     * textures property. The name is a translatable component with fallback text and no italics.
     * If the meta is null, a plain unnamed head is returned.
     */
    private ItemStack createCustomHead(String texture, String translationKey, String fallback) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.translatable(translationKey, fallback).decoration(TextDecoration.ITALIC, false));
            // A random profile UUID is used on each call, so no two heads built here share a
            // profile identity.
            PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID());
            profile.setProperty(new ProfileProperty("textures", texture));
            meta.setPlayerProfile(profile);
            head.setItemMeta(meta);
        }
        return head;
    }

    /**
     * Loads the identity key first, and a missing key stops there with a message. Properties and
     * stats are then loaded in parallel, and both must be present or the player is told the data
     * is incomplete. If any of these futures fails, the chain stops without a message.
     */
    private void fetchAndDisplayIdentityInfo(Player player, UUID uuid) {
        MCIdentityProvider.instance.getIdentityKey(uuid).thenAccept(optKey -> {
            if (optKey.isEmpty()) {
                player.getScheduler().run(plugin, task -> {
                    if (plugin.isEnabled() && player.isOnline()) player.sendMessage(Component.text("Identity data not found in database.", NamedTextColor.RED));
                }, null);
                return;
            }

            IdentityKey key = optKey.get();
            CompletableFuture<Optional<IdentityProperties>> propsFuture = MCIdentityProvider.instance.getProperties(uuid);
            CompletableFuture<Optional<IdentityStats>> statsFuture = MCIdentityProvider.instance.getStats(uuid);

            CompletableFuture.allOf(propsFuture, statsFuture).thenAccept(v -> {
                // Both joins return at once, since allOf has completed; the values are read on the
                // provider's thread and only chat goes through the scheduler.
                Optional<IdentityProperties> optProps = propsFuture.join();
                Optional<IdentityStats> optStats = statsFuture.join();
                
                player.getScheduler().run(plugin, task -> {
                    if (!plugin.isEnabled() || !player.isOnline()) return;

                    if (optProps.isPresent() && optStats.isPresent()) {
                        renderIdentityInfo(player, uuid, key, optProps.get(), optStats.get());
                    } else {
                        player.sendMessage(Component.text("Identity data is incomplete in database.", NamedTextColor.RED));
                    }
                }, null);
            });
        });
    }

    /**
     * Sends a gold header and then one chat line per field, reading only the objects passed in and
     * doing no lookups of its own. The check command feeds it either database records through
     * fetchAndDisplayIdentityInfo or the in-memory session directly.
     */
    private void renderIdentityInfo(Player player, UUID uuid, IdentityKey key, IdentityProperties props, IdentityStats stats) {
        player.sendMessage(Component.text("--- Identity Data ---", NamedTextColor.GOLD, TextDecoration.BOLD));
        player.sendMessage(Component.text("UUID: ", NamedTextColor.GRAY).append(Component.text(uuid.toString(), NamedTextColor.WHITE)));
        player.sendMessage(Component.text("Profession: ", NamedTextColor.GRAY).append(Component.text(key.getProfessionCode(), NamedTextColor.GREEN)));
        player.sendMessage(Component.text("Level: ", NamedTextColor.GRAY).append(Component.text(props.getLevel(), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("Exp: ", NamedTextColor.GRAY).append(Component.text(props.getExp(), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("Stat Points: ", NamedTextColor.GRAY).append(Component.text(props.getStatPoints(), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("Health: ", NamedTextColor.GRAY).append(Component.text(stats.getHealth(), NamedTextColor.RED)));
        player.sendMessage(Component.text("Food: ", NamedTextColor.GRAY).append(Component.text(stats.getFood(), NamedTextColor.GOLD)));

        player.sendMessage(Component.text("Energy: ", NamedTextColor.GRAY).append(Component.text(stats.getEnergy(), NamedTextColor.BLUE)));
        player.sendMessage(Component.text("Strength: ", NamedTextColor.GRAY).append(Component.text(stats.getStrength(), NamedTextColor.DARK_RED)));
        player.sendMessage(Component.text("Defense: ", NamedTextColor.GRAY).append(Component.text(stats.getDefense(), NamedTextColor.GRAY)));
        player.sendMessage(Component.text("Wisdom: ", NamedTextColor.GRAY).append(Component.text(stats.getWisdom(), NamedTextColor.LIGHT_PURPLE)));
        player.sendMessage(Component.text("Luck: ", NamedTextColor.GRAY).append(Component.text(stats.getLuck(), NamedTextColor.GOLD)));
        player.sendMessage(Component.text("Agility: ", NamedTextColor.GRAY).append(Component.text(stats.getAgility(), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("Resilience: ", NamedTextColor.GRAY).append(Component.text(stats.getResilience(), NamedTextColor.DARK_GREEN)));
    }

    private void createRandomIdentityItem(Player player, String customTexture) {
        player.getScheduler().run(plugin, task -> {
            if (!plugin.isEnabled() || !player.isOnline()) return;

            UUID identityUuid = UUID.randomUUID();
            ItemStack item = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) item.getItemMeta();

            if (meta != null) {
                // A custom texture given in the command wins; otherwise the plugin's unidentified
                // default texture is used.
                String activeTexture = customTexture != null ? customTexture : HeadTexture.getUnidentified(plugin);
                PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID());
                profile.setProperty(new ProfileProperty("textures", activeTexture));
                meta.setPlayerProfile(profile);

                meta.displayName(Component.text("[", NamedTextColor.GRAY)
                        .append(Component.text("Unidentified Identity", NamedTextColor.WHITE).decoration(TextDecoration.OBFUSCATED, true))
                        .append(Component.text("]", NamedTextColor.GRAY))
                        .decoration(TextDecoration.ITALIC, false));

                meta.getPersistentDataContainer().set(identityKey, PersistentDataType.STRING, identityUuid.toString());
                item.setItemMeta(meta);
            }

            player.getInventory().addItem(item);
            player.sendMessage(Component.text("Random Identity item given!", NamedTextColor.GREEN));
        }, null);
    }

    /**
     * Builds a new identity for a profession in memory, persists it with createIdentity, and only
     * then hands over a tagged head. If the store call fails, nothing is given and no message is
     * sent. Key, properties and stats are anonymous implementations that return values fixed at
     * construction, and the identity starts at level 1 with no exp and no stat points.
     */
    private void createIdentityItem(Player player, Profession profession, String customTexture) {
        UUID identityUuid = UUID.randomUUID();
        String professionCode = profession.getSystemCode();
        String displayName = profession.getDisplayName();
        
        String activeTexture = customTexture;
        if (activeTexture == null) {
            // Without a custom texture, one of the profession's default textures is picked at
            // random. An empty list leaves the texture null, and the head is then given without a
            // profile, keeping its default skin.
            List<String> textures = HeadTexture.getProfessionDefaults(plugin, professionCode);
            if (!textures.isEmpty()) {
                activeTexture = textures.get(new Random().nextInt(textures.size()));
            }
        }
        final String resolvedTexture = activeTexture;
        
        IdentityKey key = new IdentityKey() {
            @Override public UUID getUniqueId() { return identityUuid; }
            @Override public String getProfessionCode() { return professionCode; }
        };

        IdentityProperties props = new IdentityProperties() {
            @Override public int getLevel() { return 1; }
            @Override public int getExp() { return 0; }
            @Override public int getStatPoints() { return 0; }
            @Override public String getHeadText() { return resolvedTexture; }
            @Override public String getModel() { return null; }
        };

        Map<String, Integer> baseStats = profession.getBaseStats();
        String statsRandomConfig = profession.getStatsRandom();
        
        Random random = new Random();
        int pointsToDistribute = 0;
        
        try {
            // stats_random is either "min~max" or a single number. For "3~7", nextInt(5) yields 0
            // to 4, so the total is 3 to 7 inclusive, while "5" gives exactly 5. A value that does
            // not parse is logged and leaves 0. A tilde form without exactly two parts, such as
            // "1~2~3", leaves 0 without a warning.
            if (statsRandomConfig.contains("~")) {
                String[] parts = statsRandomConfig.split("~");
                if (parts.length == 2) {
                    int min = Integer.parseInt(parts[0].trim());
                    int max = Integer.parseInt(parts[1].trim());
                    pointsToDistribute = random.nextInt((max - min) + 1) + min;
                }
            } else {
                pointsToDistribute = Integer.parseInt(statsRandomConfig.trim());
            }
        } catch (NumberFormatException e) {
            plugin.getLogger().warning("Invalid stats_random configuration for " + professionCode + ": " + statsRandomConfig);
        }
        
        // Five cut points drawn from 0 to the total and then sorted split the total into six gaps,
        // which always add back up to it. With a total of 10 and draws 7, 2, 9, 2, 5, the sorted
        // points 2, 2, 5, 7, 9 give gaps 2, 0, 3, 2, 2, and 10 minus 9 gives 1. With a total of 0
        // or less, every point stays 0 and the whole total falls into the last gap.
        int[] points = new int[5];
        if (pointsToDistribute > 0) {
            for (int i = 0; i < points.length; i++) {
                points[i] = random.nextInt(pointsToDistribute + 1);
            }
            Arrays.sort(points);
        }
        
        // The gaps go to strength, defense, wisdom, luck, agility and resilience, in that order.
        // Only these six get random points. Energy, health and food keep their base values.
        final int randomStrength = points[0];
        final int randomDefense = points[1] - points[0];
        final int randomWisdom = points[2] - points[1];
        final int randomLuck = points[3] - points[2];
        final int randomAgility = points[4] - points[3];
        final int randomResilience = pointsToDistribute - points[4];

        // Missing base stats fall back to 100 energy, 20 health, 20 food and 0 for each of the six
        // random-bonus stats.
        final int baseEnergy = baseStats.getOrDefault("energy", 100);
        final int baseHealth = baseStats.getOrDefault("health", 20);
        final int baseFood = baseStats.getOrDefault("food", 20);
        final int baseStrength = baseStats.getOrDefault("strength", 0);
        final int baseDefense = baseStats.getOrDefault("defense", 0);
        final int baseWisdom = baseStats.getOrDefault("wisdom", 0);
        final int baseLuck = baseStats.getOrDefault("luck", 0);
        final int baseAgility = baseStats.getOrDefault("agility", 0);
        final int baseResilience = baseStats.getOrDefault("resilience", 0);

        // Each getter returns base plus random bonus. Both were fixed above, so repeated calls
        // always give the same numbers.
        IdentityStats stats = new IdentityStats() {
            @Override public int getEnergy() { return baseEnergy; }
            @Override public int getHealth() { return baseHealth; }
            @Override public int getFood() { return baseFood; }
            
            @Override public int getStrength() { return baseStrength + randomStrength; }
            @Override public int getDefense() { return baseDefense + randomDefense; }
            @Override public int getWisdom() { return baseWisdom + randomWisdom; }
            @Override public int getLuck() { return baseLuck + randomLuck; }
            @Override public int getAgility() { return baseAgility + randomAgility; }
            @Override public int getResilience() { return baseResilience + randomResilience; }
        };

        // The head is built only after the store call completes. By the time the item exists, the
        // record under identityUuid has been written with these key, properties and stats.
        MCIdentityProvider.instance.createIdentity(key, props, stats).thenAccept(v -> {
            player.getScheduler().run(plugin, task -> {
                if (!plugin.isEnabled() || !player.isOnline()) return;

                ItemStack item = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta meta = (SkullMeta) item.getItemMeta();

                if (meta != null) {
                    if (resolvedTexture != null) {
                        PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID());
                        profile.setProperty(new ProfileProperty("textures", resolvedTexture));
                        meta.setPlayerProfile(profile);
                    }

                    // The name and the level each get an independent colour from these thirteen,
                    // so they may match. Black and the gray shades are left out, and gray is kept
                    // for the brackets.
                    NamedTextColor[] suitableColors = {
                            NamedTextColor.AQUA, 
                            NamedTextColor.BLUE, 
                            NamedTextColor.DARK_AQUA, 
                            NamedTextColor.DARK_BLUE, 
                            NamedTextColor.DARK_GREEN, 
                            NamedTextColor.DARK_PURPLE,
                            NamedTextColor.DARK_RED, 
                            NamedTextColor.GOLD, 
                            NamedTextColor.GREEN, 
                            NamedTextColor.LIGHT_PURPLE, 
                            NamedTextColor.RED, 
                            NamedTextColor.WHITE, 
                            NamedTextColor.YELLOW
                    };

                    NamedTextColor randomNameColor = suitableColors[random.nextInt(suitableColors.length)];
                    NamedTextColor randomLevelColor = suitableColors[random.nextInt(suitableColors.length)];

                    // Renders as [display name] [1], since props always reports level 1 at
                    // creation; later level changes are not reflected in this name.
                    meta.displayName(Component.text("[", NamedTextColor.GRAY)
                            .append(Component.text(displayName, randomNameColor))
                            .append(Component.text("] [", NamedTextColor.GRAY))
                            .append(Component.text(props.getLevel(), randomLevelColor))
                            .append(Component.text("]", NamedTextColor.GRAY))
                            .decoration(TextDecoration.ITALIC, false));

                    // The identity tag links the item to the stored record and is what check
                    // reads. The profession tag is written only by this method.
                    meta.getPersistentDataContainer().set(identityKey, PersistentDataType.STRING, identityUuid.toString());
                    meta.getPersistentDataContainer().set(professionKey, PersistentDataType.STRING, professionCode);
                    item.setItemMeta(meta);
                }

                player.getInventory().addItem(item);
                player.sendMessage(Component.text("Identity item given!", NamedTextColor.GREEN));
            }, null);
        });
    }
}
