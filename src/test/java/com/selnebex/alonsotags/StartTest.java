/*
 * Checks that the plugin comes up enabled on SQLite and that a player's alonsotags command opens
 * page 1 of the tag menu, with set materials in set slots.
 */
package com.selnebex.alonsotags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnebex.alonsotags.others.TagHolder;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StartTest extends StandInTest {

    @Test
    void enablesWithSqliteAndOpensTheFirstPageOfTags() {
        assertTrue(plugin.isEnabled());
        assertTrue(plugin.database instanceof com.selnebex.alonsotags.others.Database.SQLite);
        StandInPlayer alice = join("Alice");

        alice.performCommand("alonsotags");

        // assertInstanceOf checks the holder type and returns it already cast, so getPage can be
        // called on it.
        TagHolder holder = assertInstanceOf(TagHolder.class, alice.getOpenTopInventory().getHolder());
        assertEquals(1, holder.getPage());
        // Each material is pinned to one slot, so moving an item in the menu layout fails this
        // test.
        assertEquals(Material.NETHER_STAR, slot(alice, 10).getType());
        assertEquals(Material.PLAYER_HEAD, slot(alice, 11).getType());
        assertEquals(Material.DIAMOND, slot(alice, 12).getType());
        assertEquals(Material.GOLD_INGOT, slot(alice, 13).getType());
        assertEquals(Material.BARRIER, slot(alice, 48).getType());
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, slot(alice, 0).getType());
    }
}
