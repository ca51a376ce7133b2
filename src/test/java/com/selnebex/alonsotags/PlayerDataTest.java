/*
 * Tests that a player's selected and purchased tags are kept in the database and checked again on
 * load. A tag with no permission and no purchase behind it, or one that no longer exists, is saved
 * back as "none". The helpers stored and store read and write the player's row in the alonsotags
 * table directly by UUID, outside the plugin. One test also loads data from a pooled source with
 * room for only two connections.
 */
package com.selnebex.alonsotags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnebex.alonsotags.api.events.TagSelectEvent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

class PlayerDataTest extends StandInTest {

    @Test
    void aSelectedTagIsKeptAcrossReconnectAndRestart() throws Exception {
        StandInPlayer alice = join("Alice");
        alice.performCommand("alonsotags");
        // Slot 10 holds star, so this click selects it through the menu.
        server.click(alice, 10);
        assertEquals("star", plugin.getTagIdentifier(alice));

        server.quit("Alice");
        alice = join("Alice");
        assertEquals("star", plugin.getTagIdentifier(alice));

        // A restart drops everything held in memory, so the tag can only come back from the
        // database.
        restart();
        alice = join("Alice");
        assertEquals("star", plugin.getTagIdentifier(alice));
    }

    @Test
    void theStoredTagFollowsPurchaseAndPermission() throws SQLException {
        // Vip is selected while the permission is held, then the permission is removed before the
        // quit. One tick lets the save run, and the stored value becomes "none".
        server.setPermission("Bob", "alonsotags.tag.vip", true);
        StandInPlayer bob = join("Bob");
        plugin.setTag(bob, "vip", TagSelectEvent.Reason.API);
        server.setPermission("Bob", "alonsotags.tag.vip", false);
        server.quit("Bob");
        tick(1);
        assertEquals("none", stored("Bob"), "a permission tag whose node is gone and that was not bought");

        // An unknown tag written straight to the row loads as no tag and is saved back as "none"
        // on the next quit.
        store("Bob", "gone", "");
        bob = join("Bob");
        assertNull(plugin.getTagIdentifier(bob), "an unknown stored tag loads as none");
        server.quit("Bob");
        tick(1);
        assertEquals("none", stored("Bob"), "and is rewritten");

        // Listing vip among the purchased tags keeps it selected even though the permission is
        // gone.
        store("Bob", "vip", "vip");
        bob = join("Bob");
        assertEquals("vip", plugin.getTagIdentifier(bob), "a bought tag needs no permission");
        server.quit("Bob");
        tick(1);
        assertEquals("vip", stored("Bob"));
    }

    @Test
    void aPooledLoadReturnsItsConnection() throws Exception {
        // A HikariCP pool of at most two connections over an SQLite file. Source-properties is
        // cleared to null first, so only the url below is set.
        configure("Database.Type", "HikariCP", "Database.HikariCP.Custom-source-class-name", "org.sqlite.SQLiteDataSource",
                "Database.HikariCP.Max-pool-size", 2, "Database.HikariCP.Source-properties", null,
                "Database.HikariCP.Source-properties.url", "jdbc:sqlite:" + folder.resolve("pool.db"));
        restart();
        StandInPlayer alice = join("Alice");
        // Three loads from a pool of two can finish only if each load gives its connection back to
        // the pool.
        for (int i = 0; i < 3; i++) {
            plugin.getDataMap().remove(alice.getUniqueId());
            plugin.connectionListener.loadPlayer2(alice);
            assertTrue(plugin.getDataMap().containsKey(alice.getUniqueId()), "load " + (i + 1) + " from a pool of two");
        }
    }

    private String stored(String name) throws SQLException {
        // This reads the selected_tag column of the player's row. It assumes the row exists,
        // because next() is not checked.
        try (PreparedStatement statement = plugin.getDatabase().getConnection(false).prepareStatement("SELECT selected_tag FROM alonsotags WHERE uuid=?")) {
            statement.setString(1, StandInServer.uniqueId(name).toString());
            ResultSet resultSet = statement.executeQuery();
            resultSet.next();
            return resultSet.getString(1);
        }
    }

    private void store(String name, String selectedTag, String purchasedTags) throws SQLException {
        // The player's row is overwritten in place. If no row matches the UUID, nothing changes.
        try (PreparedStatement statement = plugin.getDatabase().getConnection(false).prepareStatement("UPDATE alonsotags SET selected_tag=?, purchased_tags=? WHERE uuid=?")) {
            statement.setString(1, selectedTag);
            statement.setString(2, purchasedTags);
            statement.setString(3, StandInServer.uniqueId(name).toString());
            statement.executeUpdate();
        }
    }
}
