/*
 * Tests the tags menu: who may open it, what each slot shows for each player, how clicks page,
 * select, clear and close, how priced tags are bought through the Vault economy, and the admin
 * subcommands. page reads the page number from the TagHolder that owns the open top inventory.
 * addTags writes extra tags to the tags file, and they take effect only after the next reload,
 * which configure or the reload command performs.
 */
package com.selnebex.alonsotags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnebex.alonsotags.api.events.TagPurchaseEvent;
import com.selnebex.alonsotags.api.events.TagSelectEvent;
import com.selnebex.alonsotags.others.TagHolder;

import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInPlugins;

class MenuTest extends StandInTest {

    private int page(StandInPlayer player) {
        // The open top inventory must belong to the menu. With no inventory open, or another kind
        // open, this call throws instead of returning a page.
        return ((TagHolder) player.getOpenTopInventory().getHolder()).getPage();
    }

    private void addTags(int count) {
        // Each extra tag sets only its material, which is enough to add an entry to the menu. The
        // file is saved but not reloaded here.
        for (int i = 1; i <= count; i++) plugin.getFiles().getTags().get().set("Tags.Extra" + i + ".Material", "PAPER");
        plugin.getFiles().getTags().save();
    }

    @Test
    void theCommandOpensTheMenuOrRefuses() {
        StandInPlayer alice = join("Alice");
        // The console has no inventory, so opening the menu is refused with a logged message.
        server.dispatchCommand(server.getConsoleSender(), "alonsotags");
        assertTrue(server.log.stream().anyMatch(line -> line.contains("Console cannot open tags GUI")));

        // "tags" is also accepted as the command, and the first page is numbered 1, not 0.
        alice.performCommand("tags open");
        assertEquals(1, page(alice));

        // Op is set before the join, so the player already has it when the command runs.
        server.setOp("Bob", true);
        StandInPlayer bob = join("Bob");
        alice.closeInventory();
        // An op can open another player's menu. An unknown target name gets the invalid-target
        // message instead.
        bob.performCommand("alonsotags open Alice");
        assertEquals(1, page(alice));
        bob.performCommand("alonsotags open Nosuch");
        assertTrue(bob.received.contains(plugin.messages.invalidTarget));

        alice.closeInventory();
        // Requiring tags.menu and allowing only the "lobby" world fails the world check first.
        // Once the world list is emptied, the missing permission is what refuses the menu, and no
        // inventory is opened.
        configure("Permissions.Tags-menu", "tags.menu", "Options.Allowed-worlds", List.of("lobby"));
        alice.performCommand("alonsotags");
        assertTrue(alice.received.contains(plugin.messages.disabledWorld));
        configure("Options.Allowed-worlds", List.of());
        alice.performCommand("alonsotags");
        assertTrue(alice.received.contains(plugin.messages.tagsMenuNoPermission));
        assertNull(alice.getOpenTopInventory());
        // The op holds the menu permission, so the menu still opens for them.
        bob.performCommand("alonsotags");
        assertEquals(1, page(bob));
    }

    @Test
    void theMenuShowsEachTagsState() {
        // The permission is set before the join, so the vip tag is already unlocked when the menu
        // is drawn.
        server.setPermission("Alice", "alonsotags.tag.vip", true);
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        plugin.setTag(alice, "star", TagSelectEvent.Reason.API);

        alice.performCommand("alonsotags");
        // The selected tag uses its own selected item. Slot 10 holds star, 12 holds vip and 13
        // holds rich.
        assertEquals(plugin.getTagsMap().get("star").getSelectedItem().getItemMeta().getLore(), slot(alice, 10).getItemMeta().getLore());
        assertEquals("§b§lVIP", slot(alice, 12).getItemMeta().getDisplayName(), "unlocked by permission");
        assertEquals("§4§k§lRich", slot(alice, 13).getItemMeta().getDisplayName(), "priced and not bought");
        // Slot 49 shows the player. The name is §a while a tag is selected and §7 without one (see
        // Bob below), and the lore shows the current tag.
        assertEquals("§aAlice", slot(alice, 49).getItemMeta().getDisplayName());
        assertEquals(List.of("§7Current tag: §e[§6*§e]", "§eClick to clear your tag."), slot(alice, 49).getItemMeta().getLore());
        // Slots 45 and 53 hold the previous and next buttons. They show glass panes when there is
        // no page in that direction.
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, slot(alice, 45).getType(), "no previous item on page 1");
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, slot(alice, 53).getType(), "no next item on the last page");

        bob.performCommand("alonsotags");
        assertEquals("§4§k§lVIP", slot(bob, 12).getItemMeta().getDisplayName(), "locked without the permission");
        assertEquals("§7Bob", slot(bob, 49).getItemMeta().getDisplayName());

        // With the locked icon on, a locked tag shows a player head, while an unlocked tag keeps
        // its own material.
        configure("Items.Locked-tag-icon.Enabled", true);
        bob.performCommand("alonsotags");
        assertEquals(Material.PLAYER_HEAD, slot(bob, 12).getType(), "the locked icon");
        assertEquals(Material.NETHER_STAR, slot(bob, 10).getType());
    }

    @Test
    void clicksTurnPagesSelectClearAndClose() {
        // Thirty extra tags plus the shipped ones fill more than one page. The configure call
        // below also performs the reload that loads them.
        addTags(30);
        configure("Items.Close.Command", "[MESSAGE] Bye {PLAYER}");
        StandInPlayer alice = join("Alice");
        alice.performCommand("alonsotags");

        // Next on slot 53 moves to page 2, where slot 45 becomes the previous arrow.
        server.click(alice, 53);
        assertEquals(2, page(alice));
        assertEquals(Material.ARROW, slot(alice, 45).getType());
        server.click(alice, 45);
        assertEquals(1, page(alice));

        // Clicking a tag selects it and sends the selected message with {TAG} replaced by the tag
        // text. The clicked item stays in its slot.
        server.click(alice, 10);
        assertEquals("star", plugin.getTagIdentifier(alice));
        assertTrue(alice.received.contains(plugin.messages.tagSelected.replace("{TAG}", plugin.getTag("star"))));
        assertEquals(Material.NETHER_STAR, slot(alice, 10).getType(), "no click takes an item");
        // Clicking the same tag again only sends the already-selected message.
        server.click(alice, 10);
        assertTrue(alice.received.contains(plugin.messages.alreadySelected));
        // A locked tag sends its own no-permission message rather than a shared one.
        server.click(alice, 12);
        assertTrue(alice.received.contains(plugin.getTagsMap().get("vip").getNoPermissionMessage()));

        // The player item clears the tag. A second click, with nothing selected, sends the
        // not-selected message.
        server.click(alice, 49);
        assertNull(plugin.getTagIdentifier(alice));
        assertTrue(alice.received.contains(plugin.messages.tagCleared));
        server.click(alice, 49);
        assertTrue(alice.received.contains(plugin.messages.tagNotSelected));

        // The close item closes the menu and runs its configured action, which fills {PLAYER}.
        server.click(alice, 48);
        assertNull(alice.getOpenTopInventory());
        assertTrue(alice.received.contains("Bye Alice"));

        // With close-on-action on, both selecting a tag and clearing it also close the menu.
        configure("Options.Close-on-action.Select", true, "Options.Close-on-action.Clear", true);
        alice.performCommand("alonsotags");
        server.click(alice, 11);
        assertNull(alice.getOpenTopInventory());
        alice.performCommand("alonsotags");
        server.click(alice, 49);
        assertNull(alice.getOpenTopInventory());
    }

    @Test
    void pagesAreBoundedAtBothEnds() {
        addTags(30);
        // addTags does not reload by itself, so the reload command makes the extra tags count
        // toward the number of pages.
        server.dispatchCommand(server.getConsoleSender(), "alonsotags reload");
        StandInPlayer alice = join("Alice");
        // Page 9 does not exist, so the menu opens on the last page, 2. There next is a pane, and
        // clicking it leaves the page unchanged.
        plugin.openTags(alice, plugin.getDataMap().get(alice.getUniqueId()), 9);
        assertEquals(2, page(alice));
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, slot(alice, 53).getType());
        server.click(alice, 53);
        assertEquals(2, page(alice));
        // Page 0 and a click on previous both end on page 1, so paging stops at the first page.
        plugin.openTags(alice, plugin.getDataMap().get(alice.getUniqueId()), 0);
        server.click(alice, 45);
        assertEquals(1, page(alice));
    }

    @Test
    void aPricedTagIsBoughtThroughVault() {
        StandInPlayer alice = join("Alice");
        Economy economy = plugin.economy;
        ((StandInPlugins.StandInEconomy) economy).setBalance(alice, 1000);
        alice.performCommand("alonsotags");

        // Rich costs 500, so a balance of 1000 drops to 500. The bought tag is also selected, and
        // the purchase survives a reconnect.
        server.click(alice, 13);

        assertEquals(500, economy.getBalance(alice));
        assertTrue(alice.received.contains("§aYou successfully purchased tag §7§6§lRich§a!"));
        assertEquals("rich", plugin.getTagIdentifier(alice));
        server.quit("Alice");
        alice = join("Alice");
        assertTrue(plugin.getDataMap().get(alice.getUniqueId()).getPurchasedTags().contains("rich"));
    }

    @Test
    void aPurchaseIsRefusedBeforeAnyMoneyIsTaken() throws Exception {
        StandInPlayer alice = join("Alice");
        alice.performCommand("alonsotags");
        // With no balance set, the player cannot pay, so the tag's own not-enough-money message is
        // sent.
        server.click(alice, 13);
        assertTrue(alice.received.contains(plugin.getTagsMap().get("rich").getNotEnoughMoneyMessage()), "too poor");

        ((StandInPlugins.StandInEconomy) plugin.economy).setBalance(alice, 1000);
        // Cancelling the purchase event keeps the whole balance and leaves the tag unbought, so
        // the event fires before any money is taken.
        server.registerEvents(new Listener() {
            @EventHandler
            public void onPurchase(TagPurchaseEvent e) {
                e.setCancelled(true);
            }
        }, plugin);
        server.click(alice, 13);
        assertEquals(1000, plugin.economy.getBalance(alice), "a listener cancelled it");
        assertFalse(plugin.getDataMap().get(alice.getUniqueId()).getPurchasedTags().contains("rich"));

        // Restarting with the Vault plugin left out means no economy, so the purchase sends the
        // Vault-unavailable message.
        server.stop();
        start("Vault");
        alice = join("Alice");
        alice.performCommand("alonsotags");
        server.click(alice, 13);
        assertTrue(alice.received.contains(plugin.messages.vaultNotAvailable), "no economy");
    }

    @Test
    void adminCommandsReloadPasteHelpAndComplete() {
        server.setOp("Admin", true);
        StandInPlayer admin = join("Admin");
        StandInPlayer alice = join("Alice");
        // The changed tag text is saved to the file, and the configure reload picks it up together
        // with the new reloaded message, which is logged in its raw & form.
        plugin.getFiles().getTags().get().set("Tags.Star.Tag", "&e[NEW]");
        plugin.getFiles().getTags().save();
        configure("Messages.Reloaded", "&aDone!");
        assertTrue(server.log.contains("&aDone!"));
        assertEquals("§e[NEW]", plugin.getTag("star"));

        // The paste work runs off the main thread, so the test waits for it before checking the
        // message and the log.
        admin.performCommand("alonsotags paste");
        server.getScheduler().awaitAsync();
        assertTrue(admin.received.contains("§aRequired data has been sent to console! Share it with the developer."));
        assertTrue(server.log.stream().anyMatch(line -> line.contains("Requested data by Admin")));

        // An unknown subcommand shows the op the admin help. A non-op who asks for reload gets the
        // user help, which lacks the third admin line.
        admin.performCommand("alonsotags nothing");
        assertTrue(admin.received.containsAll(plugin.messages.adminHelpList));
        alice.performCommand("alonsotags reload");
        assertTrue(alice.received.containsAll(plugin.messages.userHelpList));
        assertFalse(alice.received.contains(plugin.messages.adminHelpList.get(2)));

        // Subcommand completion offers only what the sender may run. The open subcommand completes
        // online player names by prefix.
        assertEquals(List.of("open", "reload"), server.getCommandMap().tabComplete(admin, "tags "));
        assertEquals(List.of("open"), server.getCommandMap().tabComplete(alice, "tags "));
        assertEquals(List.of("Alice"), server.getCommandMap().tabComplete(admin, "tags open Al"));
    }
}
