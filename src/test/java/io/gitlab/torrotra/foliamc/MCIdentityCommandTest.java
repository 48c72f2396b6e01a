/*
 * Drives the /identity command through PluginHarness, which runs command lines and returns the
 * messages they produce, tagged with the receiver such as [Steve] or [Console]. Each test then
 * checks the reply and the state left behind: the open GUI, inventory items, database rows and
 * what MCIdentityProvider returns. Every test starts a fresh plugin in its own temporary directory
 * and closes it with try-with-resources. The player starts as op, so tests call setOp(false)
 * partway through to check what a plain player is refused or not offered. A key given by get is
 * read back as the first inventory item.
 */
package io.gitlab.torrotra.foliamc;

import static io.gitlab.torrotra.PluginHarness.IDENTITY_UUID;
import static io.gitlab.torrotra.PluginHarness.PROFESSION_CODE;
import static io.gitlab.torrotra.PluginHarness.identityOf;
import static io.gitlab.torrotra.PluginHarness.join;
import static io.gitlab.torrotra.PluginHarness.name;
import static io.gitlab.torrotra.PluginHarness.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitlab.torrotra.PluginHarness;
import io.gitlab.torrotra.api.model.AbilityType;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.common.MCIdentityProvider;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MCIdentityCommandTest {

    /**
     * The top inventory is one row of nine: an ability button at slot 2, a rune button at slot 6,
     * the identity slot at 4 and black panes in the other six slots. With nothing worn, slot 4
     * holds a red pane named Identity Slot.
     */
    @Test
    void identityOpensTheGuiWithTheWornKeyOrAnEmptySlot(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            assertTrue(h.run("/identity").contains("[Steve opened] Identity GUI"));
            Inventory gui = h.player.getOpenInventory().getTopInventory();
            assertEquals(9, gui.getSize());
            assertEquals("Ability GUI", name(gui.getItem(2)));
            assertEquals("Rune GUI", name(gui.getItem(6)));
            assertEquals(Material.RED_STAINED_GLASS_PANE, gui.getItem(4).getType());
            assertEquals("Identity Slot", name(gui.getItem(4)));
            for (int slot : new int[]{0, 1, 3, 5, 7, 8}) {
                assertEquals(Material.BLACK_STAINED_GLASS_PANE, gui.getItem(slot).getType());
            }

            // The tanker key lands first in the inventory. Right-clicking puts it on, and
            // reopening the GUI then shows that same key in slot 4, named from the profession
            // display name and level 1.
            h.run("/identity get tanker");
            UUID identity = identityOf(h.firstItem());
            h.run("rightclick", "/identity");
            ItemStack worn = h.player.getOpenInventory().getTopInventory().getItem(4);
            assertEquals(identity, identityOf(worn));
            assertEquals("[Tanker] [1]", name(worn));
        }
    }

    @Test
    void helpUsageAndConsole(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            // The player is op here, so help also lists the admin section with the get command.
            String admin = h.run("/identity help");
            assertTrue(admin.contains("/identity unuse - Unequip your current active identity."));
            assertTrue(admin.contains("--- Admin Commands ---"));
            assertTrue(admin.contains("/identity get <profession|random> [texture] - Give an identity key item."));

            // Without op the same help keeps the player lines and drops every line that mentions
            // Admin.
            h.player.setOp(false);
            String player = h.run("/identity help");
            assertTrue(player.contains("/identity check - Check the identity key in hand or equipped identity."));
            assertFalse(player.contains("Admin"));

            // An unknown subcommand falls back to the usage line rather than an error.
            assertTrue(h.run("/identity bogus").startsWith("[Steve] Usage: /identity [help|check|unuse|"));
            // The console is refused for any subcommand, help included.
            assertEquals("[Console] This command can only be used by players.", h.run("console /identity help"));
        }
    }

    @Test
    void getStoresANewIdentityWithBaseStatsPlusTheRandomPoints(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            // The profession is typed as Tanker but the key is tagged tanker, so the name is
            // matched regardless of case.
            assertEquals("[Steve] Identity item given!", h.run("/identity get Tanker"));
            ItemStack key = h.firstItem();
            assertEquals(Material.PLAYER_HEAD, key.getType());
            assertEquals("[Tanker] [1]", name(key));
            assertEquals("tanker", tag(key, PROFESSION_CODE));

            // The identity UUID on the key is the lookup key for the stored profession, properties
            // and stats.
            UUID identity = identityOf(key);
            assertEquals("tanker", join(MCIdentityProvider.instance.getIdentityKey(identity)).get().getProfessionCode());
            assertEquals(1, join(MCIdentityProvider.instance.getProperties(identity)).get().getLevel());
            IdentityStats stats = join(MCIdentityProvider.instance.getStats(identity)).get();
            assertEquals(100, stats.getEnergy());
            assertEquals(40, stats.getHealth());
            assertEquals(20, stats.getFood());
            // Subtracting the tanker base stats (5, 15, 2, 2, 3, 12) leaves the random part of
            // each stat. Each part must be at least 0 and the parts must add up to 20. For
            // example, strength 9 and defense 20 give shares of 4 and 5, which leaves 11 for the
            // other four stats.
            int[] randomShares = {stats.getStrength() - 5, stats.getDefense() - 15, stats.getWisdom() - 2,
                    stats.getLuck() - 2, stats.getAgility() - 3, stats.getResilience() - 12};
            int spread = 0;
            for (int share : randomShares) {
                assertTrue(share >= 0);
                spread += share;
            }
            assertEquals(20, spread);

            // An unknown profession, a missing argument and a non-op sender are each rejected.
            // Slot 1 staying empty shows that the refused get gave no second key.
            assertEquals("[Steve] Error: Profession 'nobody' does not exist!", h.run("/identity get nobody"));
            assertEquals("[Steve] Usage: /identity get <profession|random> [head texture]", h.run("/identity get"));
            h.player.setOp(false);
            assertEquals("[Steve] You do not have permission to use this command!", h.run("/identity get tanker"));
            assertNull(h.player.getInventory().getItem(1));
        }
    }

    @Test
    void getRandomGivesAnUnidentifiedKeyWithOnlyAFreshUuid(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            // A random key carries only the identity UUID tag, with no profession tag, and nothing
            // is stored under that UUID until it is worn.
            assertEquals("[Steve] Random Identity item given!", h.run("/identity get random"));
            ItemStack key = h.firstItem();
            assertEquals("[Unidentified Identity]", name(key));
            assertEquals(Set.of(IDENTITY_UUID), key.getItemMeta().getPersistentDataContainer().getKeys());
            assertTrue(join(MCIdentityProvider.instance.getIdentityKey(identityOf(key))).isEmpty());
        }
    }

    @Test
    void abilityAndRuneItemsComeFromTheStoredCatalogs(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            // The ability is created through the provider, while the rune row is written straight
            // into the runes table. Asking for SLASH still finds the code Slash.
            join(MCIdentityProvider.instance.createAbility("Slash", "Slash", AbilityType.ACTIVE, true));
            h.sql("INSERT INTO runes (system_code, display_name) VALUES (?, ?)", "fire", "Fire");

            assertEquals("[Steve] You received the ability item for: Slash", h.run("/identity ability get SLASH"));
            assertEquals("[Steve] You received the rune item for: Fire", h.run("/identity rune get fire"));
            assertEquals(Material.PAPER, h.player.getInventory().getItem(0).getType());
            // The ability item's name adds its type and, because it was created with the flag
            // true, <Global>.
            assertEquals("Slash <Active> <Global>", name(h.player.getInventory().getItem(0)));
            assertEquals(Material.FLINT, h.player.getInventory().getItem(1).getType());
            assertEquals("Fire Rune", name(h.player.getInventory().getItem(1)));

            // Unknown ability and rune codes are reported by name.
            assertEquals("[Steve] Ability 'kick' not found!", h.run("/identity ability get kick"));
            assertEquals("[Steve] Rune 'ice' not found!", h.run("/identity rune get ice"));
        }
    }

    @Test
    void checkShowsTheHeldKeyFromTheDatabaseOrElseTheWornIdentity(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            // With nothing worn and nothing held, check refuses.
            assertEquals("[Steve] You are not wearing an identity and not holding an identity key!", h.run("/identity check"));

            h.run("/identity get fighter");
            UUID identity = identityOf(h.firstItem());
            // A held key is described from the stored record: a fresh fighter shows level 1 and
            // health 25.
            String held = h.run("/identity check");
            assertTrue(held.contains("UUID: " + identity));
            assertTrue(held.contains("Profession: fighter"));
            assertTrue(held.contains("Level: 1"));
            assertTrue(held.contains("Health: 25"));

            // Once the key is worn the hand is empty, so check falls back to the worn identity.
            // The level updated through the provider shows up as 7.
            h.run("rightclick");
            join(MCIdentityProvider.instance.updateProperties(identity, new PluginHarness.Props(7, 0, 0, null, null)));
            String worn = h.run("/identity check");
            assertTrue(worn.contains("UUID: " + identity));
            assertTrue(worn.contains("Level: 7"));
        }
    }

    @Test
    void unuseGivesTheKeyBackAfterTheCooldown(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            h.run("/identity get tanker");
            // The key is cloned before it is worn so that its name, UUID and tag can later be
            // compared with the key given back.
            ItemStack key = h.firstItem().clone();
            h.run("rightclick");
            // Putting a key on starts the swap cooldown, so an immediate unuse is refused.
            assertTrue(h.run("/identity unuse").startsWith("[Steve] You must wait "));

            // Clearing the cooldown lets the test continue without waiting it out.
            h.plugin.clearSwapCooldown(h.player.getUniqueId());
            assertEquals("[Steve] Identity unequipped and returned to inventory.", h.run("/identity unuse"));
            ItemStack back = h.firstItem();
            assertEquals(name(key), name(back));
            assertEquals(identityOf(key), identityOf(back));
            assertEquals("tanker", tag(back, PROFESSION_CODE));
            // A successful unuse logs UNEQUIP as the newest log row, starts the cooldown again and
            // leaves no session row behind.
            assertEquals("UNEQUIP", h.sql("SELECT action_type FROM identity_logs ORDER BY id DESC"));
            assertTrue(h.plugin.isOnSwapCooldown(h.player.getUniqueId()));
            assertNull(h.sql("SELECT identity_uuid FROM identity_sessions"));

            h.plugin.clearSwapCooldown(h.player.getUniqueId());
            assertEquals("[Steve] You are not currently wearing an identity!", h.run("/identity unuse"));

            // Sent twice in one tick, unuse gives the key back once, even when the database is slow.
            h.run("rightclick");
            h.plugin.clearSwapCooldown(h.player.getUniqueId());
            // Delaying setActiveIdentity keeps the first unuse in flight while the second runs.
            // The executor is called directly so both calls land in the same tick, and exactly one
            // head may come back.
            h.slow("setActiveIdentity");
            PluginCommand command = h.plugin.getCommand("identity");
            Runnable unuse = () -> command.getExecutor().onCommand(h.player, command, "identity", new String[]{"unuse"});
            h.inOneTick(unuse, unuse);
            assertEquals(1, h.count(Material.PLAYER_HEAD));

            // With a full inventory the key is dropped at the player's feet.
            h.plugin.clearSwapCooldown(h.player.getUniqueId());
            h.run("rightclick");
            // Filling all slots with full paper stacks leaves no room, so the returned key shows
            // up as the first item dropped in the world.
            for (int slot = 0; slot < h.player.getInventory().getSize(); slot++) {
                h.player.getInventory().setItem(slot, new ItemStack(Material.PAPER, 64));
            }
            h.plugin.clearSwapCooldown(h.player.getUniqueId());
            h.run("/identity unuse");
            assertEquals(identityOf(key), identityOf(h.server.world.drops.get(0)));
        }
    }

    @Test
    void tabCompletesSubcommandsAndProfessionsByPermission(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            // An op is offered all six subcommands in this order. The prefix g narrows them to
            // get, and rune completes only to get.
            assertEquals("[Steve tab] help, check, unuse, ability, rune, get", h.run("tab identity "));
            assertEquals("[Steve tab] get", h.run("tab identity g"));
            assertEquals("[Steve tab] get", h.run("tab identity rune "));
            String professions = h.run("tab identity get ");
            // get completes with each profession code and ends with random.
            assertTrue(professions.contains("tanker") && professions.contains("fighter") && professions.endsWith("random"));
            assertEquals("[Steve tab] fighter", h.run("tab identity get f"));

            h.player.setOp(false);
            // A non-op is offered only the three player subcommands and no completions after get.
            assertEquals("[Steve tab] help, check, unuse", h.run("tab identity "));
            assertEquals("[Steve tab] ", h.run("tab identity get "));
        }
    }
}
