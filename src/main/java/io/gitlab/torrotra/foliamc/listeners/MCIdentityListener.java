/*
 * Lets players wear an identity by right-clicking a tagged item or placing it in slot 4 of the
 * identity GUI, and take it off again through the same slot. The worn identity is recorded in
 * MCIdentityProvider and mirrored in memory by MCIdentityManager. A right-click equip looks up the
 * stored identity key and, if none exists, first creates a record: a random profession, a head
 * skin and a random stat split. processEquip then saves the active identity, starts the swap
 * cooldown and releases the plugin's swap lock. Before an equip or unequip starts, the code checks
 * the session and the cooldown, then takes the lock through startSwap; endSwap releases it on
 * success, failure or quit. Futures complete off the player's thread, so player work is sent back
 * through the player's scheduler, and a death drop goes through the region scheduler. The listener
 * also awards experience for player damage and mob kills, and on death it can drop the worn item.
 */
package io.gitlab.torrotra.foliamc.listeners;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.gitlab.torrotra.api.model.ActionType;
import io.gitlab.torrotra.api.model.IdentityKey;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.api.model.Profession;
import io.gitlab.torrotra.bukkit.event.IdentityDeathEvent;
import io.gitlab.torrotra.bukkit.event.IdentityEquipEvent;
import io.gitlab.torrotra.bukkit.event.IdentityUnequipEvent;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.foliamc.MCIdentityPlugin;
import io.gitlab.torrotra.foliamc.commands.MCIdentityCommand;
import io.gitlab.torrotra.foliamc.util.HeadTexture;
import io.gitlab.torrotra.foliamc.util.ItemStackSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps no per-player state of its own; swap locks and cooldowns live in the plugin, and sessions
 * live in MCIdentityManager and MCIdentityProvider.
 */
public class MCIdentityListener implements Listener {

    private final MCIdentityPlugin plugin;
    /**
     * Tag whose string value, a UUID, marks an item as an identity key; isIdentityKey and both
     * equip paths read it.
     */
    private final NamespacedKey identityKey;
    /**
     * Tag holding a profession system code; when it is missing on a right-clicked key with no
     * stored identity, a random profession is chosen and written here.
     */
    private final NamespacedKey professionKey;

    public MCIdentityListener(MCIdentityPlugin plugin) {
        this.plugin = plugin;
        this.identityKey = new NamespacedKey(plugin, "identity_uuid");
        this.professionKey = new NamespacedKey(plugin, "profession_code");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // getSession reads the persisted session; if one exists, loadSessionToRam rebuilds the
        // in-memory copy that handlers such as onPlayerInteract check through
        // MCIdentityManager.getSession.
        MCIdentityProvider.instance.getSession(player.getUniqueId()).thenAccept(optSession -> {
            optSession.ifPresent(session -> {
                MCIdentityProvider.instance.loadSessionToRam(player.getUniqueId(), session.getIdentityUniqueId()).thenRun(() -> {
                    player.getScheduler().run(plugin, task -> {
                        // The player may have left, or the plugin may have been disabled, while
                        // the load ran; the same guard recurs in the player-scheduled tasks below.
                        if (!plugin.isEnabled() || !player.isOnline()) return;
                        player.sendMessage(Component.text("You are currently wearing an identity.", NamedTextColor.GREEN));
                    }, null);
                });
            });
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only the in-memory session is dropped here. onPlayerJoin restores it through getSession
        // and loadSessionToRam. A swap whose tasks die with the player no longer blocks the next.
        MCIdentityManager.removeSession(event.getPlayer().getUniqueId());
        plugin.endSwap(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks start an equip; left-clicks and physical actions pass through
        // untouched.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        // Items without the identity tag return here, so ordinary right-clicks are never cancelled
        // by this handler.
        if (!meta.getPersistentDataContainer().has(identityKey, PersistentDataType.STRING)) {
            return;
        }

        String uuidStr = meta.getPersistentDataContainer().get(identityKey, PersistentDataType.STRING);
        UUID identityUuid;
        try {
            // A tag value that is not a UUID string, such as "abc", throws here, and the item
            // stays in the hand unchanged.
            identityUuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            player.sendMessage(Component.text("This identity item is corrupted!", NamedTextColor.RED));
            return;
        }

        // May be null; null sends a key with no stored identity down the random-profession path
        // below.
        String professionCode = meta.getPersistentDataContainer().get(professionKey, PersistentDataType.STRING);

        // Checks the in-memory session, because only one identity may be worn at a time.
        if (MCIdentityManager.getSession(player.getUniqueId()).isPresent()) {
            player.sendMessage(Component.text("You are already wearing an identity!", NamedTextColor.RED));
            return;
        }

        if (plugin.isOnSwapCooldown(player.getUniqueId())) {
            String remaining = plugin.formatTime(plugin.getRemainingSwapCooldownMillis(player.getUniqueId()));
            player.sendMessage(Component.text("You must wait " + remaining + " before swapping identities!", NamedTextColor.RED));
            return;
        }

        // Cancelled only after the checks have passed, so the earlier returns leave the vanilla
        // interaction alone.
        event.setCancelled(true);

        // A one-item copy is what gets equipped, serialized and refunded; the held stack only
        // loses one.
        ItemStack itemToEquip = item.clone();
        itemToEquip.setAmount(1);
        // This serialization is used when the identity already exists or the item carries a
        // profession; the random-profession path serializes again after changing the meta.
        String base64 = ItemStackSerializer.serialize(itemToEquip);

        // getItem may come from the off hand, so the key must really be in the main hand before
        // one is removed from it.
        if (!player.getInventory().getItemInMainHand().isSimilar(itemToEquip)) {
            player.sendMessage(Component.text("Failed to verify item in hand.", NamedTextColor.RED));
            return;
        }
        // A key used before the previous one is saved is left in the hand, so it is not lost.
        if (!plugin.startSwap(player.getUniqueId())) return;

        // Removed before any async work, so the same key cannot start a second equip; the failure
        // branches below return the copy through refundItemSafely.
        player.getInventory().getItemInMainHand().setAmount(player.getInventory().getItemInMainHand().getAmount() - 1);

        // Three outcomes: no stored key and no profession tag, no stored key but a tag, or a
        // stored key, which is equipped directly.
        MCIdentityProvider.instance.getIdentityKey(identityUuid).thenAccept(optKey -> {
            if (optKey.isEmpty()) {
                if (professionCode == null) {
                    MCIdentityProvider.instance.getProfessions().thenAccept(professions -> {
                        if (professions.isEmpty()) {
                            refundItemSafely(player, itemToEquip, "No professions available to assign!");
                            return;
                        }

                        List<Profession> profList = new ArrayList<>(professions);
                        // A uniform pick; with 4 professions, nextInt(4) yields an index from 0 to
                        // 3.
                        Profession randomProf = profList.get(new Random().nextInt(profList.size()));
                        String newProfCode = randomProf.getSystemCode();
                        String newDisplayName = randomProf.getDisplayName();

                        // The meta changes run on the player's scheduler because the professions
                        // future may complete on another thread.
                        player.getScheduler().run(plugin, task -> {
                            if (!plugin.isEnabled() || !player.isOnline()) return;
                            
                            // Any item may carry the key tag; only a head gets a skin and a name.
                            SkullMeta skullMeta = itemToEquip.getItemMeta() instanceof SkullMeta skull ? skull : null;
                            // Stays null for non-head items and for heads whose profile has no
                            // textures property; createIdentityInDB then stores a null head
                            // texture.
                            String finalTexture = null;
                            if (skullMeta != null) {
                                PlayerProfile profile = skullMeta.getPlayerProfile();
                                // A head counts as unidentified only when one of its textures
                                // values equals the texture from HeadTexture.getUnidentified.
                                boolean isUnidentified = profile != null && profile.getProperties().stream()
                                        .anyMatch(p -> p.getName().equals("textures") && p.getValue().equals(HeadTexture.getUnidentified(plugin)));
                                
                                if (isUnidentified) {
                                    List<String> textures = HeadTexture.getProfessionDefaults(plugin, newProfCode);
                                    // With no default textures for this profession, the head keeps
                                    // the unidentified skin and finalTexture stays null.
                                    if (!textures.isEmpty()) {
                                        String activeTexture = textures.get(new Random().nextInt(textures.size()));
                                        // A fresh profile with a random UUID carries only the
                                        // chosen textures property.
                                        PlayerProfile newProfile = Bukkit.createProfile(UUID.randomUUID());
                                        newProfile.setProperty(new ProfileProperty("textures", activeTexture));
                                        skullMeta.setPlayerProfile(newProfile);
                                        finalTexture = activeTexture;
                                    }
                                } else if (profile != null) {
                                    // Keep original texture if it's a custom skull
                                    finalTexture = profile.getProperties().stream()
                                            .filter(p -> p.getName().equals("textures"))
                                            .map(ProfileProperty::getValue)
                                            .findFirst().orElse(null);
                                }
                                
                                Random random = new Random();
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
                                
                                // The name colour and the level colour are drawn independently
                                // from the thirteen colours, so they can be the same.
                                NamedTextColor randomNameColor = suitableColors[random.nextInt(suitableColors.length)];
                                NamedTextColor randomLevelColor = suitableColors[random.nextInt(suitableColors.length)];

                                // Renders as "[Name] [1]" with gray brackets; level 1 matches the
                                // level that createIdentityInDB stores, and italics are switched
                                // off for the custom name.
                                skullMeta.displayName(Component.text("[", NamedTextColor.GRAY)
                                        .append(Component.text(newDisplayName, randomNameColor))
                                        .append(Component.text("] [", NamedTextColor.GRAY))
                                        .append(Component.text(1, randomLevelColor))
                                        .append(Component.text("]", NamedTextColor.GRAY))
                                        .decoration(TextDecoration.ITALIC, false));
                                // The item now records its profession next to its identity UUID.
                                skullMeta.getPersistentDataContainer().set(professionKey, PersistentDataType.STRING, newProfCode);
                                // getItemMeta hands out a copy, so without this call the new name,
                                // skin and profession tag would not reach the item.
                                itemToEquip.setItemMeta(skullMeta);
                            }
                            
                            // Serialized after the meta change, so the stored content matches the
                            // renamed head.
                            final String updatedBase64 = ItemStackSerializer.serialize(itemToEquip);
                            
                            // Create missing identity in DB before equipping
                            createIdentityInDB(identityUuid, newProfCode, finalTexture).thenAccept(v -> {
                                // processEquip moves itself onto the player's scheduler, so it can
                                // be called straight from the database callback.
                                processEquip(player, identityUuid, itemToEquip, updatedBase64);
                            }).exceptionally(ex -> {
                                refundItemSafely(player, itemToEquip, "Failed to register identity: " + ex.getMessage());
                                return null;
                            });
                        }, null);
                    }).exceptionally(ex -> {
                        refundItemSafely(player, itemToEquip, "Failed to fetch professions: " + ex.getMessage());
                        return null;
                    });
                } else {
                    // Pre-assigned profession, but missing in DB
                    String existingTexture = null;
                    // Reads the original meta, since this branch keeps the item exactly as it was.
                    if (meta instanceof SkullMeta skullMeta) {
                        PlayerProfile profile = skullMeta.getPlayerProfile();
                        if (profile != null) {
                            existingTexture = profile.getProperties().stream()
                                    .filter(p -> p.getName().equals("textures"))
                                    .map(ProfileProperty::getValue)
                                    .findFirst().orElse(null);
                        }
                    }
                    
                    // The tagged profession code is used directly, and the earlier base64 is
                    // reused because the item was not changed.
                    createIdentityInDB(identityUuid, professionCode, existingTexture).thenAccept(v -> {
                        processEquip(player, identityUuid, itemToEquip, base64);
                    }).exceptionally(ex -> {
                        refundItemSafely(player, itemToEquip, "Failed to register identity: " + ex.getMessage());
                        return null;
                    });
                }
            } else {
                // Identity already established
                processEquip(player, identityUuid, itemToEquip, base64);
            }
        }).exceptionally(ex -> {
            // Also catches exceptions thrown inside the callback above, because exceptionally is
            // attached to the thenAccept stage.
            refundItemSafely(player, itemToEquip, "Failed to fetch identity data: " + ex.getMessage());
            return null;
        });
    }
    
    /**
     * Ends the player's swap and runs on the player's own scheduler. If the plugin is disabled or
     * the player has gone offline, neither the message nor the item is delivered. Items that do
     * not fit in the inventory are dropped at the player's feet.
     */
    private void refundItemSafely(Player player, ItemStack itemToEquip, String message) {
        // Released before scheduling, so the lock is freed even when the task is skipped for an
        // offline player.
        plugin.endSwap(player.getUniqueId());
        player.getScheduler().run(plugin, task -> {
            if (!plugin.isEnabled() || !player.isOnline()) return;
            player.sendMessage(Component.text(message, NamedTextColor.RED));
            // addItem returns whatever did not fit, and each leftover stack is dropped.
            player.getInventory().addItem(itemToEquip).values().forEach(leftover -> 
                player.getWorld().dropItemNaturally(player.getLocation(), leftover)
            );
        }, null);
    }

    /**
     * Fires IdentityEquipEvent, saves the active identity with the serialized item, then starts
     * the cooldown and releases the swap lock; a cancelled event or a failed save refunds the one
     * item.
     */
    private void processEquip(Player player, UUID identityUuid, ItemStack itemToEquip, String base64) {
        player.getScheduler().run(plugin, task -> {
            if (!plugin.isEnabled() || !player.isOnline()) return;

            IdentityEquipEvent equipEvent = new IdentityEquipEvent(player, identityUuid, itemToEquip);
            // Called on the player's scheduler, so listeners of the event run on the thread that
            // owns the player.
            Bukkit.getPluginManager().callEvent(equipEvent);
            if (equipEvent.isCancelled()) {
                refundItemSafely(player, itemToEquip, "Equipping was cancelled.");
                return;
            }

            MCIdentityProvider.instance.setActiveIdentity(player.getUniqueId(), identityUuid, base64).thenAccept(v -> {
                // The cooldown starts only after a successful save; failures release the lock
                // through refundItemSafely without any cooldown.
                plugin.setSwapCooldown(player.getUniqueId());
                plugin.endSwap(player.getUniqueId());
                player.getScheduler().run(plugin, innerTask -> {
                    if (!plugin.isEnabled() || !player.isOnline()) return;
                    player.sendMessage(Component.text("Identity equipped!", NamedTextColor.GREEN));
                    // Logged only if the player is still online when the confirmation task runs.
                    MCIdentityProvider.instance.logAction(player.getUniqueId(), identityUuid, ActionType.EQUIP);
                }, null);
            }).exceptionally(ex -> {
                refundItemSafely(player, itemToEquip, "Failed to equip identity: " + ex.getMessage());
                return null;
            });
        }, null);
    }

    /**
     * Builds anonymous key, property and stat objects for a new identity at level 1 with 0 exp and
     * 0 stat points, and returns the provider's createIdentity future.
     */
    private CompletableFuture<Void> createIdentityInDB(UUID identityUuid, String professionCode, String headTexture) {
        IdentityKey key = new IdentityKey() {
            @Override public UUID getUniqueId() { return identityUuid; }
            @Override public String getProfessionCode() { return professionCode; }
        };
        IdentityProperties props = new IdentityProperties() {
            @Override public int getLevel() { return 1; }
            @Override public int getExp() { return 0; }
            @Override public int getStatPoints() { return 0; }
            // May be null when no skin texture was found.
            @Override public String getHeadText() { return headTexture; }
            @Override public String getModel() { return null; }
        };
        
        // Split 100 points randomly across six stats using sorted cut points
        Random random = new Random();
        // Five sorted cut points in 0..100 split the range into six gaps that always add up to
        // 100; for example, 10, 25, 25, 60, 90 gives 10, 15, 0, 35, 30 and 10.
        int[] points = new int[5];
        for (int i = 0; i < points.length; i++) points[i] = random.nextInt(101);
        Arrays.sort(points);
        final int randomStrength = points[0];
        final int randomDefense = points[1] - points[0];
        final int randomWisdom = points[2] - points[1];
        final int randomLuck = points[3] - points[2];
        final int randomAgility = points[4] - points[3];
        final int randomResilience = 100 - points[4];

        IdentityStats stats = new IdentityStats() {
            // Only the six stats are random; energy, health and food start at the same values for
            // each new identity.
            @Override public int getEnergy() { return 100; }
            @Override public int getHealth() { return 20; }
            @Override public int getFood() { return 20; }
            @Override public int getStrength() { return randomStrength; }
            @Override public int getDefense() { return randomDefense; }
            @Override public int getWisdom() { return randomWisdom; }
            @Override public int getLuck() { return randomLuck; }
            @Override public int getAgility() { return randomAgility; }
            @Override public int getResilience() { return randomResilience; }
        };
        
        return MCIdentityProvider.instance.createIdentity(key, props, stats);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Dispatch uses exact equality of title components, so each GUI must be opened with the
        // same translation key and fallback text.
        Component title = event.getView().title();
        
        if (title.equals(Component.translatable("mcidentity.gui.title", "Identity GUI"))) {
            handleIdentityGuiClick(event);
        } else if (title.equals(Component.translatable("mcidentity.gui.rune.title", "Rune GUI"))) {
            handleRuneGuiClick(event);
        } else if (title.equals(Component.translatable("mcidentity.gui.ability.title", "Ability GUI"))) {
            handleAbilityGuiClick(event);
        }
    }

    private void handleAbilityGuiClick(InventoryClickEvent event) {
        // Every click in the ability view is cancelled, including clicks in the player's own
        // inventory; only raw slot 45 acts, and it returns to the identity GUI.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();

        if (slot == 45) {
            // The identity command's executor supplies the GUI openers.
            MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
            if (cmd != null) cmd.openIdentityGui(player);
        }
    }

    private void handleRuneGuiClick(InventoryClickEvent event) {
        // Behaves like the ability view: all clicks are cancelled, and slot 45 goes back to the
        // identity GUI.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();

        if (slot == 45) {
            MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
            if (cmd != null) cmd.openIdentityGui(player);
        }
    }

    private void handleIdentityGuiClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        InventoryAction action = event.getAction();
        int slot = event.getRawSlot();

        // Raw slots below the top inventory's size belong to the GUI; higher ones are the player's
        // inventory, where only shift-click moves are blocked, so nothing can be pushed into the
        // GUI.
        if (slot >= 0 && slot < event.getView().getTopInventory().getSize()) {
            event.setCancelled(true);
            
            // Slot 6 opens the rune view and slot 2 the ability view, both only while an identity
            // is worn; slot 4 holds the key.
            if (slot == 6) {
                if (MCIdentityManager.getSession(player.getUniqueId()).isEmpty()) {
                    player.sendMessage(Component.text("You must be wearing an identity to open the Rune GUI!", NamedTextColor.RED));
                    return;
                }
                
                MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
                if (cmd != null) {
                    cmd.openIdentityRuneGui(player);
                }
                return;
            }

            if (slot == 2) {
                if (MCIdentityManager.getSession(player.getUniqueId()).isEmpty()) {
                    player.sendMessage(Component.text("You must be wearing an identity to open the Ability GUI!", NamedTextColor.RED));
                    return;
                }
                
                MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
                if (cmd != null) {
                    cmd.openIdentityAbilityGui(player);
                }
                return;
            }

            if (slot == 4) {
                handleIdentitySlotClick(event, player);
            }
        } else {
            if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Handles slot 4: placing a key from the cursor equips it, and taking the shown key unequips
     * it; the click is always cancelled, so the cursor and the slot change only through the code
     * below.
     */
    private void handleIdentitySlotClick(InventoryClickEvent event, Player player) {
        event.setCancelled(true);
        
        ItemStack cursorItem = event.getCursor();
        ItemStack currentItem = event.getCurrentItem();
        InventoryAction action = event.getAction();
        
        // SWAP_WITH_CURSOR counts as placing, so a key on the cursor over a filled slot still
        // takes this path.
        if (isPlaceAction(action)) {
            if (isIdentityKey(cursorItem)) {
                if (MCIdentityManager.getSession(player.getUniqueId()).isPresent()) {
                    player.sendMessage(Component.text("Please unequip your current identity first!", NamedTextColor.RED));
                    return;
                }
                
                if (plugin.isOnSwapCooldown(player.getUniqueId())) {
                    String remaining = plugin.formatTime(plugin.getRemainingSwapCooldownMillis(player.getUniqueId()));
                    player.sendMessage(Component.text("You must wait " + remaining + " before swapping identities!", NamedTextColor.RED));
                    return;
                }
                
                ItemStack itemToEquip = cursorItem.clone();
                itemToEquip.setAmount(1);
                
                // isIdentityKey has already shown that the tag exists, so uuidStr is not null
                // here.
                String uuidStr = itemToEquip.getItemMeta().getPersistentDataContainer().get(identityKey, PersistentDataType.STRING);
                UUID identityUuid;
                try {
                    identityUuid = UUID.fromString(uuidStr);
                } catch (IllegalArgumentException e) {
                    player.sendMessage(Component.text("This identity item is corrupted!", NamedTextColor.RED));
                    return;
                }
                
                // A key placed before the previous swap is saved stays on the cursor.
                if (!plugin.startSwap(player.getUniqueId())) return;

                // Unlike onPlayerInteract, the event fires inside the click before anything is
                // taken, so a cancel only has to release the lock.
                IdentityEquipEvent equipEvent = new IdentityEquipEvent(player, identityUuid, itemToEquip);
                Bukkit.getPluginManager().callEvent(equipEvent);
                if (equipEvent.isCancelled()) {
                    plugin.endSwap(player.getUniqueId());
                    return;
                }

                // One key is used from the cursor; if it was the last one, the cursor is cleared.
                if (cursorItem.getAmount() > 1) {
                    cursorItem.setAmount(cursorItem.getAmount() - 1);
                } else {
                    event.getWhoClicked().setItemOnCursor(null);
                }
                
                String base64 = ItemStackSerializer.serialize(itemToEquip);
                // The key is equipped as it is, with no getIdentityKey lookup or record creation
                // as on the right-click path.
                MCIdentityProvider.instance.setActiveIdentity(player.getUniqueId(), identityUuid, base64).thenAccept(v -> {
                    plugin.setSwapCooldown(player.getUniqueId());
                    plugin.endSwap(player.getUniqueId());
                    player.getScheduler().run(plugin, task -> {
                        if (!plugin.isEnabled() || !player.isOnline()) return;
                        player.sendMessage(Component.text("Identity equipped via GUI!", NamedTextColor.GREEN));
                        MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
                        if (cmd != null) cmd.openIdentityGui(player);
                    }, null);
                    // Logged right away from the save callback, whether or not the player is still
                    // online.
                    MCIdentityProvider.instance.logAction(player.getUniqueId(), identityUuid, ActionType.EQUIP);
                }).exceptionally(ex -> {
                    refundItemSafely(player, itemToEquip, "Failed to equip identity: " + ex.getMessage());
                    return null;
                });
            } else if (cursorItem != null && cursorItem.getType() != Material.AIR) {
                player.sendMessage(Component.text("Only identity keys can be placed here!", NamedTextColor.RED));
            }
        } 
        else if (isTakeAction(action)) {
            // The key in the slot is returned to the player once the active identity is cleared.
            if (isIdentityKey(currentItem)) {
                // Unequipping is limited by the same swap cooldown as equipping.
                if (plugin.isOnSwapCooldown(player.getUniqueId())) {
                    String remaining = plugin.formatTime(plugin.getRemainingSwapCooldownMillis(player.getUniqueId()));
                    player.sendMessage(Component.text("You must wait " + remaining + " before swapping identities!", NamedTextColor.RED));
                    return;
                }

                // The clone is what gets handed back; the slot itself is untouched because the
                // click was cancelled.
                ItemStack itemToTake = currentItem.clone();
                String uuidStr = itemToTake.getItemMeta().getPersistentDataContainer().get(identityKey, PersistentDataType.STRING);
                UUID identityUuid = UUID.fromString(uuidStr);

                // A second take before the first is saved is ignored, so the key comes back once.
                if (!plugin.startSwap(player.getUniqueId())) return;

                IdentityUnequipEvent unequipEvent = new IdentityUnequipEvent(player, identityUuid);
                Bukkit.getPluginManager().callEvent(unequipEvent);
                if (unequipEvent.isCancelled()) {
                    plugin.endSwap(player.getUniqueId());
                    return;
                }

                // If the player has left before the key is given, the identity is put back on.
                MCIdentityProvider.instance.setActiveIdentity(player.getUniqueId(), null, null).thenAccept(v -> {
                    // The cooldown starts as soon as the clear is saved, before the key is given
                    // back.
                    plugin.setSwapCooldown(player.getUniqueId());
                    player.getScheduler().run(plugin, task -> {
                        // endSwap runs before the guard, so the lock is freed even when the plugin
                        // is disabled or the player is offline.
                        plugin.endSwap(player.getUniqueId());
                        if (!plugin.isEnabled() || !player.isOnline()) return;
                        Map<Integer, ItemStack> leftOver = player.getInventory().addItem(itemToTake);
                        leftOver.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
                        player.sendMessage(Component.text("Identity unequipped via GUI.", NamedTextColor.YELLOW));
                        MCIdentityCommand cmd = (MCIdentityCommand) plugin.getCommand("identity").getExecutor();
                        if (cmd != null) cmd.openIdentityGui(player);
                    }, () -> MCIdentityProvider.instance.setActiveIdentity(player.getUniqueId(), identityUuid, ItemStackSerializer.serialize(itemToTake)));
                    // Logged from the save callback, before the key is handed back.
                    MCIdentityProvider.instance.logAction(player.getUniqueId(), identityUuid, ActionType.UNEQUIP);
                }).exceptionally(ex -> {
                    // A failed clear only frees the lock; nothing is given back because nothing
                    // was taken.
                    plugin.endSwap(player.getUniqueId());
                    return null;
                });
            }
        }
    }
    
    /**
     * Cursor-to-slot actions that count as putting a key in.
     */
    private boolean isPlaceAction(InventoryAction action) {
        return action == InventoryAction.PLACE_ALL ||
               action == InventoryAction.PLACE_ONE ||
               action == InventoryAction.PLACE_SOME ||
               action == InventoryAction.SWAP_WITH_CURSOR;
    }
    
    /**
     * Slot-to-player actions that count as taking the key out, including shift-click.
     */
    private boolean isTakeAction(InventoryAction action) {
        return action == InventoryAction.PICKUP_ALL ||
               action == InventoryAction.PICKUP_HALF ||
               action == InventoryAction.PICKUP_ONE ||
               action == InventoryAction.PICKUP_SOME ||
               action == InventoryAction.MOVE_TO_OTHER_INVENTORY;
    }

    /**
     * Any non-air item whose meta carries the identity tag as a string counts as a key; whether
     * the value is a valid UUID is not checked here.
     */
    private boolean isIdentityKey(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return false;
        }
        return item.getItemMeta().getPersistentDataContainer().has(identityKey, PersistentDataType.STRING);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        // Cancels placing any tagged item as a block, for example a key head right-clicked on a
        // block after an equip check failed.
        if (isIdentityKey(item)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Component.text("You cannot place the Identity Key as a block!", NamedTextColor.RED));
        }
    }

    /**
     * MONITOR with ignoreCancelled sees the final result: cancelled hits earn nothing, and the
     * damage after modifiers is what gets awarded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player) {
            Player player = (Player) event.getDamager();
            // Only direct hits count, because a projectile, not the player, is the damager of a
            // ranged hit.
            plugin.getExperienceManager().awardExp(player, "deal_damage", event.getFinalDamage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        if (event.getEntity().getKiller() != null) {
            Player player = event.getEntity().getKiller();
            // The mob type is passed as its lower-case enum name, so ZOMBIE becomes "zombie".
            plugin.getExperienceManager().awardExp(player, "kill_mob", event.getEntity().getType().name().toLowerCase());
        }
    }

    /**
     * Finds the worn identity and its stored item through the persisted session rather than the
     * in-memory one, and lets IdentityDeathEvent decide whether it drops; a drop clears the active
     * identity first and then spawns the item where the player died.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The location is cloned before the async work, so later changes to the player's position
        // do not affect it.
        final Location deathLocation = player.getLocation().clone();
        final UUID playerUuid = player.getUniqueId();

        MCIdentityProvider.instance.getSession(playerUuid).thenAccept(optSession -> {
            optSession.ifPresent(session -> {
                final UUID identityUuid = session.getIdentityUniqueId();
                final String base64 = session.getContentKey();

                // Clear swap cooldown on death
                plugin.clearSwapCooldown(playerUuid);

                try {
                    // A null content key leaves identityItem null; if drop stays true, the
                    // identity is still cleared but nothing is spawned.
                    final ItemStack identityItem = base64 != null ? ItemStackSerializer.deserialize(base64) : null;

                    // The region scheduler of the death location runs the event, independent of
                    // where the player is by the time the future completes.
                    Bukkit.getRegionScheduler().run(plugin, deathLocation, task -> {
                        if (!plugin.isEnabled()) return;

                        IdentityDeathEvent deathEvent = new IdentityDeathEvent(player, identityUuid, identityItem);
                        // Drop defaults to true; a listener can set it to false to keep the
                        // identity worn.
                        deathEvent.setDrop(true);
                        Bukkit.getPluginManager().callEvent(deathEvent);

                        if (deathEvent.isDrop()) {
                            MCIdentityProvider.instance.setActiveIdentity(playerUuid, null, null).thenAccept(v -> {
                                if (identityItem != null) {
                                    Bukkit.getRegionScheduler().run(plugin, deathLocation, dropTask -> {
                                        if (!plugin.isEnabled()) return;
                                        if (deathLocation.getWorld() != null) {
                                            // A plugin chunk ticket keeps the chunk loaded for the
                                            // drop, and finally removes it even if dropping
                                            // throws.
                                            deathLocation.getChunk().addPluginChunkTicket(plugin);
                                            try {
                                                deathLocation.getWorld().dropItemNaturally(deathLocation, identityItem);
                                                // Looked up again by UUID, so the message only goes
                                                // to a player who is online at that moment.
                                                Player onlinePlayer = Bukkit.getPlayer(playerUuid);
                                                if (onlinePlayer != null && onlinePlayer.isOnline()) {
                                                    onlinePlayer.sendMessage(Component.text("Your identity has been dropped due to death!", NamedTextColor.RED));
                                                }
                                            } finally {
                                                deathLocation.getChunk().removePluginChunkTicket(plugin);
                                            }
                                        }
                                    });
                                    // Logged from the save callback whenever an item exists,
                                    // whether or not the drop task runs.
                                    MCIdentityProvider.instance.logAction(playerUuid, identityUuid, ActionType.DEATH_DROP);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown directly in this block reach here, mainly from
                    // deserialization; exceptions inside the scheduled tasks are not caught by it.
                    plugin.getLogger().severe("Failed to process death event for " + player.getName());
                    e.printStackTrace();
                }
            });
        });
    }
}
