/*
 * Exercises the plugin's listeners by raising Bukkit events, either directly or through harness
 * commands such as rightclick, click, pickup, attack, hurt and die. Each test compares the session
 * held in MCIdentityManager memory with what MCIdentityProvider stored. Putting a key on moves it
 * out of the hand or cursor into the session, whose content key deserializes back to the same
 * item, and taking it off gives that item back. Several tests run two actions in one tick with
 * inOneTick, some with slow or failing database calls, and check that a key is neither duplicated
 * nor lost.
 */
package io.gitlab.torrotra.foliamc;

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
import io.gitlab.torrotra.api.model.ActiveIdentitySession;
import io.gitlab.torrotra.api.model.IdentityProperties;
import io.gitlab.torrotra.api.model.IdentityStats;
import io.gitlab.torrotra.bukkit.event.IdentityDeathEvent;
import io.gitlab.torrotra.bukkit.event.IdentityEquipEvent;
import io.gitlab.torrotra.common.MCIdentityManager;
import io.gitlab.torrotra.common.MCIdentityProvider;
import io.gitlab.torrotra.foliamc.util.HeadTexture;
import io.gitlab.torrotra.foliamc.util.ItemStackSerializer;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MCIdentityListenerTest {
    /**
     * Passed to start together with identity_swap_cooldown: 0 so that repeated put-on and take-off
     * steps are not held back by the cooldown.
     */
    private static final String NO_COOLDOWN = "identity_swap_cooldown: 5";

    /**
     * Reads the in-memory session rather than the stored one; null means nothing is worn.
     */
    private static ActiveIdentitySession worn(PluginHarness h) {
        return MCIdentityManager.getSession(h.player.getUniqueId()).orElse(null);
    }

    /**
     * Builds a head that carries identity and profession tags but has no stored record behind it.
     * Given text such as not-a-uuid, it makes a key whose UUID cannot be parsed.
     */
    private static ItemStack key(String uuid, String professionCode) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Old key"));
        meta.getPersistentDataContainer().set(PluginHarness.IDENTITY_UUID, PersistentDataType.STRING, uuid);
        meta.getPersistentDataContainer().set(PROFESSION_CODE, PersistentDataType.STRING, professionCode);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void rightClickEquipsStoredPreAssignedAndUnidentifiedKeys(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, NO_COOLDOWN, "identity_swap_cooldown: 0")) {
            h.run("/identity get tanker");
            UUID stored = identityOf(h.firstItem());
            // Equipping empties the main hand, stores the key as serialized session content and
            // writes an EQUIP log row for that identity.
            assertEquals("[Steve] Identity equipped!", h.run("rightclick"));
            assertEquals(stored, worn(h).identityUuid());
            assertEquals(Material.AIR, h.player.getInventory().getItemInMainHand().getType());
            String content = join(MCIdentityProvider.instance.getSession(h.player.getUniqueId())).get().getContentKey();
            assertEquals(stored, identityOf(ItemStackSerializer.deserialize(content)));
            assertEquals("EQUIP", h.sql("SELECT action_type FROM identity_logs WHERE identity_uuid = ?", stored.toString()));

            UUID preAssigned = UUID.randomUUID();
            // A second key is refused while one is worn. After unuse, the returned tanker key
            // takes slot 1 and is cleared, so the pre-assigned key in slot 0 is what gets
            // right-clicked.
            h.player.getInventory().setItem(0, key(preAssigned.toString(), "fighter"));
            assertEquals("[Steve] You are already wearing an identity!", h.run("rightclick"));
            h.run("/identity unuse");
            h.player.getInventory().setItem(1, null);
            assertEquals("[Steve] Identity equipped!", h.run("rightclick"));
            // Wearing a key with no record creates one from its profession tag: fighter, level 1,
            // and six stats that add up to 100.
            assertEquals("fighter", join(MCIdentityProvider.instance.getIdentityKey(preAssigned)).get().getProfessionCode());
            IdentityStats stats = join(MCIdentityProvider.instance.getStats(preAssigned)).get();
            assertEquals(100, stats.getStrength() + stats.getDefense() + stats.getWisdom() + stats.getLuck()
                    + stats.getAgility() + stats.getResilience());
            assertEquals(1, join(MCIdentityProvider.instance.getProperties(preAssigned)).get().getLevel());

            h.run("/identity unuse");
            // After unuse the fighter key returns to the empty hand slot, and clearing it makes
            // the random key the first item.
            h.player.getInventory().setItem(0, null);
            h.run("/identity get random");
            UUID unidentified = identityOf(h.firstItem());
            assertEquals("[Steve] Identity equipped!", h.run("rightclick"));
            // An unidentified key is given one of the two professions when worn. The stored copy
            // is retagged, renamed to the display name with level 1, and given a head texture from
            // that profession's defaults.
            String profession = join(MCIdentityProvider.instance.getIdentityKey(unidentified)).get().getProfessionCode();
            assertTrue(List.of("tanker", "fighter").contains(profession));
            ItemStack renamed = ItemStackSerializer.deserialize(join(MCIdentityProvider.instance.getSession(h.player.getUniqueId())).get().getContentKey());
            assertEquals(profession, tag(renamed, PROFESSION_CODE));
            assertEquals("[" + MCIdentityManager.getProfessionDisplayName(profession) + "] [1]", name(renamed));
            String skin = join(MCIdentityProvider.instance.getProperties(unidentified)).get().getHeadText();
            assertTrue(HeadTexture.getProfessionDefaults(h.plugin, profession).contains(skin));

            // Any item may carry the key tag: an unrolled paper key is registered and put on.
            h.run("/identity unuse");
            // A paper item tagged only with a UUID is accepted just like an unidentified head.
            UUID paper = UUID.randomUUID();
            ItemStack paperKey = new ItemStack(Material.PAPER);
            ItemMeta meta = paperKey.getItemMeta();
            meta.getPersistentDataContainer().set(PluginHarness.IDENTITY_UUID, PersistentDataType.STRING, paper.toString());
            paperKey.setItemMeta(meta);
            h.player.getInventory().setItem(0, paperKey);
            assertEquals("[Steve] Identity equipped!", h.run("rightclick"));
            assertEquals(paper, worn(h).identityUuid());

            // Two keys right-clicked in one tick: the first is put on, the second stays in the inventory.
            h.run("/identity unuse", "/identity get fighter");
            Runnable rightClick = () -> Bukkit.getPluginManager().callEvent(
                    new PlayerInteractEvent(h.player, Action.RIGHT_CLICK_AIR, h.player.getInventory().getItemInMainHand()));
            h.inOneTick(rightClick, () -> h.player.getInventory().setHeldItemSlot(1), rightClick);
            assertEquals(paper, worn(h).identityUuid());
            assertEquals("fighter", tag(h.player.getInventory().getItem(1), PROFESSION_CODE));
        }
    }

    @Test
    void rightClickIsRefusedDuringTheCooldownForCorruptKeysAndWhenCancelled(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            h.run("/identity get fighter");
            // Setting the cooldown by hand blocks the next right-click with a wait message.
            h.plugin.setSwapCooldown(h.player.getUniqueId());
            assertTrue(h.run("rightclick").startsWith("[Steve] You must wait "));
            h.plugin.clearSwapCooldown(h.player.getUniqueId());

            // This listener stays registered for the rest of the test. A cancelled equip leaves
            // the key in the inventory and no session in memory or in storage.
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void cancel(IdentityEquipEvent event) {
                    event.setCancelled(true);
                }
            }, h.plugin);
            assertEquals("[Steve] Equipping was cancelled.", h.run("rightclick"));
            assertEquals("fighter", tag(h.firstItem(), PROFESSION_CODE));
            assertNull(worn(h));
            assertTrue(join(MCIdentityProvider.instance.getSession(h.player.getUniqueId())).isEmpty());

            // The corrupt-key reply comes back even with the cancelling listener still in place,
            // so an unparsable UUID is turned away before any equip event is raised.
            h.player.getInventory().setItem(0, key("not-a-uuid", "fighter"));
            h.player.getInventory().setItem(1, null);
            assertEquals("[Steve] This identity item is corrupted!", h.run("rightclick"));
        }
    }

    @Test
    void identityGuiClicksOpenTheSubGuisAndPutOnAndTakeOffKeys(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, NO_COOLDOWN, "identity_swap_cooldown: 0")) {
            h.run("/identity get tanker", "/identity");
            UUID identity = identityOf(h.firstItem());
            // Both sub-GUI buttons require a worn identity.
            assertEquals("[Steve] You must be wearing an identity to open the Ability GUI!", h.run("click 2 PICKUP_ALL"));
            assertEquals("[Steve] You must be wearing an identity to open the Rune GUI!", h.run("click 6 PICKUP_ALL"));

            // Raw slot 36 is the first hotbar slot under a nine-slot top inventory, and
            // shift-clicking the key there leaves it in slot 0.
            h.run("click 36 MOVE_TO_OTHER_INVENTORY");
            assertEquals(identity, identityOf(h.player.getInventory().getItem(0)));

            // Placing the key from the cursor into slot 4 puts it on, empties the cursor and shows
            // the key in the slot. After that the rune button opens its GUI.
            h.run("pickup 0");
            assertTrue(h.run("click 4 PLACE_ALL").contains("[Steve] Identity equipped via GUI!"));
            assertEquals(identity, worn(h).identityUuid());
            assertEquals(Material.AIR, h.player.getItemOnCursor().getType());
            assertEquals(identity, identityOf(h.player.getOpenInventory().getTopInventory().getItem(4)));
            assertEquals("[Steve opened] Rune GUI", h.run("click 6 PICKUP_ALL"));

            h.run("/identity");
            // Picking up slot 4 takes the key off, returns it first in the inventory and logs
            // UNEQUIP.
            assertTrue(h.run("click 4 PICKUP_ALL").contains("[Steve] Identity unequipped via GUI."));
            assertEquals(identity, identityOf(h.firstItem()));
            assertNull(worn(h));
            assertEquals("UNEQUIP", h.sql("SELECT action_type FROM identity_logs ORDER BY id DESC"));

            // Two keys placed in one tick: the first is put on, the second stays on the cursor.
            h.run("/identity get fighter");
            UUID second = identityOf(h.player.getInventory().getItem(1));
            // The first placement puts the key on. The second finds an identity already worn, so
            // its key stays on the cursor.
            h.inOneTick(() -> place(h, 0), () -> place(h, 1));
            assertEquals(identity, worn(h).identityUuid());
            assertEquals(second, identityOf(h.player.getItemOnCursor()));

            // The worn key taken twice in one tick comes back once.
            h.player.setItemOnCursor(null);
            h.run("/identity");
            Runnable take = () -> Bukkit.getPluginManager().callEvent(
                    new InventoryClickEvent(h.player.getOpenInventory(), 4, InventoryAction.PICKUP_ALL));
            h.inOneTick(take, take);
            assertEquals(1, h.count(Material.PLAYER_HEAD));
        }
    }

    /**
     * Moves an inventory item onto the cursor and raises a PLACE_ALL click on GUI slot 4, as if a
     * player had dropped the key into the identity slot.
     */
    private static void place(PluginHarness h, int slot) {
        h.player.setItemOnCursor(h.player.getInventory().getItem(slot));
        h.player.getInventory().setItem(slot, null);
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(h.player.getOpenInventory(), 4, InventoryAction.PLACE_ALL));
    }

    @Test
    void aFailingDatabaseNeitherLosesNorDuplicatesTheKey(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, NO_COOLDOWN, "identity_swap_cooldown: 0")) {
            h.run("/identity get random");
            // A failing profession lookup stops an unidentified key from being rolled, and the key
            // stays in the inventory.
            h.failing("getProfessions");
            assertTrue(h.run("rightclick").startsWith("[Steve] Failed to "));
            assertEquals(1, h.count(Material.PLAYER_HEAD));

            // With setActiveIdentity failing, placing the tanker key reports the failure and gives
            // the key back, so two heads remain and nothing is worn.
            h.failing("setActiveIdentity");
            h.run("/identity get tanker", "/identity", "pickup 1");
            assertTrue(h.run("click 4 PLACE_ALL").startsWith("[Steve] Failed to equip identity: "));
            assertEquals(2, h.count(Material.PLAYER_HEAD));
            assertNull(worn(h));

            h.failing(); // nothing fails
            // The tanker key is back in slot 1, so it can be picked up and placed again with the
            // database working.
            h.run("pickup 1", "click 4 PLACE_ALL");
            UUID identity = worn(h).identityUuid();
            // A failing take-off leaves the identity worn, and no copy appears: only the random
            // key is in the inventory.
            h.failing("setActiveIdentity");
            h.run("/identity", "click 4 PICKUP_ALL");
            assertEquals(1, h.count(Material.PLAYER_HEAD));
            assertEquals(identity, worn(h).identityUuid());
        }
    }

    @Test
    void abilityGuiShowsEquippedAbilitiesAndGoesBack(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            h.run("/identity get tanker");
            UUID identity = identityOf(h.firstItem());
            h.run("rightclick");
            // The ability is created and put in slot 1 of the worn identity before the GUI is
            // opened.
            join(MCIdentityProvider.instance.createAbility("slash", "Slash", AbilityType.ACTIVE, false));
            join(MCIdentityProvider.instance.setEquippedAbility(identity, 1, "slash"));

            h.run("/identity");
            assertEquals("[Steve opened] Ability GUI", h.run("click 2 PICKUP_ALL"));
            Inventory gui = h.player.getOpenInventory().getTopInventory();
            // The ability GUI has 54 slots. Equipped slot 1 appears at slot 10 as a lime pane
            // named after the ability, an empty slot at 12 is red, slot 53 is the ultimate slot
            // and slot 45 goes back to the identity GUI.
            assertEquals(54, gui.getSize());
            assertEquals(Material.LIME_STAINED_GLASS_PANE, gui.getItem(10).getType());
            assertEquals("Slash", name(gui.getItem(10)));
            assertEquals(Material.RED_STAINED_GLASS_PANE, gui.getItem(12).getType());
            assertEquals("Ability slot ultimate", name(gui.getItem(53)));
            assertEquals("Back to Identity GUI", name(gui.getItem(45)));
            assertEquals("[Steve opened] Identity GUI", h.run("click 45 PICKUP_ALL"));
        }
    }

    @Test
    void aKeyCannotBePlacedAsABlock(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            h.run("/identity get tanker");
            // Placing is refused and the stack in hand still holds one key.
            assertEquals("[Steve] You cannot place the Identity Key as a block!", h.run("place"));
            assertEquals(1, h.player.getInventory().getItemInMainHand().getAmount());
        }
    }

    @Test
    void damageAndKillsAwardExpUpToALevelUp(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            // Attacking gives 25 exp. The third zombie kill brings the level-up message, after
            // which the stored level is 2, exp 125 and stat points 100.
            h.run("/identity get fighter", "rightclick", "attack 3");
            assertEquals(25, worn(h).properties().getExp());
            h.run("kill zombie", "kill zombie");
            assertEquals("[Steve] Level Up! You are now level 2!", h.run("kill zombie"));

            IdentityProperties stored = join(MCIdentityProvider.instance.getProperties(worn(h).identityUuid())).get();
            assertEquals(2, stored.getLevel());
            assertEquals(125, stored.getExp());
            assertEquals(100, stored.getStatPoints());
        }
    }

    @Test
    void identityHealthAbsorbsDamageAndTheBarsMirrorIt(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            h.run("/identity get tanker", "rightclick");
            // Setting food to 0 sends no food message and drops the identity food to 0.
            assertFalse(h.run("food 0").contains("food"));
            assertEquals(0, worn(h).currentFood());

            // Tanker health is 40, and a 10-point hit is taken from it entirely: identity health
            // falls to 30, the player takes 0.0 and stays at 20.0. Regenerating while satiated
            // sends nothing.
            assertTrue(h.run("hurt 10").contains("took 0.0 damage, health 20.0"));
            assertEquals(30, worn(h).currentHealth());
            assertEquals("", h.run("regen satiated 1"));

            // After the wait the bars show 30/40 as 75%, and player health mirrors that as 15.0 of
            // 20.
            h.run("wait 700");
            assertEquals("HP: 75% | Food: 0% | Energy: 100%", h.player.getActionBar());
            assertEquals(15.0, h.player.getHealth());
            assertEquals(0, h.player.getFoodLevel());

            // A 35-point hit uses up the 30 identity health, and the other 5 reach the player,
            // taking 15.0 down to 10.0.
            assertTrue(h.run("hurt 35").contains("took 5.0 damage, health 10.0"));
            assertEquals(0, worn(h).currentHealth());
        }
    }

    @Test
    void joinLoadsTheStoredSessionAndQuitDropsItFromMemory(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            // Quitting removes the session from memory. Joining reloads it from storage and tells
            // the player.
            h.run("/identity get tanker", "rightclick", "quit");
            assertNull(worn(h));
            assertEquals("[Server] Steve joined the game\n[Steve] You are currently wearing an identity.", h.run("join"));
            assertEquals("tanker", worn(h).identityKey().getProfessionCode());
        }
    }

    @Test
    void deathDropsTheWornKeyUnlessAListenerKeepsIt(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir)) {
            h.run("/identity get tanker", "rightclick");
            UUID identity = worn(h).identityUuid();
            // Death drops the worn key into the world, removes the session, leaves no swap
            // cooldown and logs DEATH_DROP.
            assertTrue(h.run("die").contains("[Steve] Your identity has been dropped due to death!"));
            assertEquals(identity, identityOf(h.server.world.drops.get(0)));
            assertNull(worn(h));
            assertFalse(h.plugin.isOnSwapCooldown(h.player.getUniqueId()));
            assertEquals("DEATH_DROP", h.sql("SELECT action_type FROM identity_logs ORDER BY id DESC"));

            // The dropped key is put back in hand and worn again. With a listener that turns the
            // drop off, death leaves the world empty and the identity still worn.
            h.player.getInventory().setItem(0, h.server.world.drops.remove(0));
            h.run("rightclick");
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void keep(IdentityDeathEvent event) {
                    event.setDrop(false);
                }
            }, h.plugin);
            h.run("die");
            assertTrue(h.server.world.drops.isEmpty());
            assertEquals(identity, worn(h).identityUuid());
        }
    }
}
