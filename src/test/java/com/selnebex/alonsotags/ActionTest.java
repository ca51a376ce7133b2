/*
 * Tests that each configured action line reaches the right receiver with the expected output,
 * recorded as text on each test player. Actions are run by building a CommandData from the line
 * and performing it for a player. One tick follows so that scheduled work finishes before the
 * assertions. The tests cover the close item, sender and broadcast prefixes, sounds, titles, proxy
 * messages, fireworks, first-join filters and books loaded from the books folder.
 */
package com.selnebex.alonsotags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnebex.alonsotags.others.CommandData;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class ActionTest extends StandInTest {

    /**
     * Ticking once lets any task the action schedules for the next tick run before the caller
     * asserts on what was received.
     */
    private void run(String line, StandInPlayer player) {
        new CommandData(line).performCommand(player);
        tick(1);
    }

    /**
     * Returns the newest received message. The player must already have received something, or the
     * index is -1 and the call throws.
     */
    private String last(StandInPlayer player) {
        return player.received.get(player.received.size() - 1);
    }

    @Test
    void theCloseItemRunsItsConfiguredAction() {
        // The separator splits the title from the subtitle. In the expected output, &6 becomes §6
        // and %player_name% becomes the clicker's name.
        configure("Items.Close.Command", "[TITLE] &6Bye<SEPARATOR>%player_name%");
        StandInPlayer alice = join("Alice");
        alice.performCommand("alonsotags");
        // Slot 48 holds the close item, whose configured action runs on the click.
        server.click(alice, 48);
        assertTrue(alice.received.contains("title '§6Bye' subtitle 'Alice'"));
    }

    @Test
    void eachPrefixReachesItsSenderOrPlayers() {
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        // This player joins the nether directly, without the helper's wait, so the tick(25) below
        // is what lets that player's data load.
        StandInPlayer carol = server.join("Carol", "nether");
        tick(25);

        run("[PLAYER]alonsotags open", alice);
        assertTrue(last(alice).startsWith("opened inventory"));
        // The console prefix runs the command as the console, which is allowed to open another
        // player's menu.
        run("[CONSOLE]alonsotags open Bob", alice);
        assertTrue(last(bob).startsWith("opened inventory"), "the console may open another's menu");
        // The op prefix gives the sender op only for this one command, and the next assertion
        // checks that it is removed afterwards.
        run("[OP]alonsotags open Carol", alice);
        assertTrue(last(carol).startsWith("opened inventory"));
        assertFalse(alice.isOp(), "op is taken back");
        // {PLAYER} is replaced with the sender's name, and the line is spoken in chat as that
        // player.
        run("[CHAT]hi from {PLAYER}", alice);
        assertTrue(server.log.contains("[Chat] <Alice> hi from Alice"));

        // A world broadcast reaches only players in the sender's world, so Bob gets it and Carol
        // in the nether does not.
        run("[MESSAGE_WORLD_BROADCAST]&eNews", alice);
        assertEquals("§eNews", last(bob));
        assertFalse(carol.received.contains("§eNews"), "another world");
        // The action-bar broadcast reaches every world, and the text comes out with a §f prefix.
        run("[ACTION_BAR_BROADCAST]Bar", alice);
        assertEquals("action bar §fBar", last(carol));
        run("[MESSAGE]Hello %player_name%", alice);
        assertEquals("Hello Alice", last(alice));

        // The sound format is name,volume,pitch. Here pitch 2 is read as the float 2.0.
        run("[SOUND]BLOCK_NOTE_BLOCK_PLING,0.5,2", alice);
        assertEquals("sound BLOCK_NOTE_BLOCK_PLING volume 0.5 pitch 2.0", last(alice));
        // An unknown sound name falls back to ENTITY_PLAYER_LEVELUP. The unreadable volume "x" and
        // the missing pitch both default to 1.0.
        run("[SOUND]NO_SUCH_SOUND,x", alice);
        assertEquals("sound ENTITY_PLAYER_LEVELUP volume 1.0 pitch 1.0", last(alice), "unknown name and volume");
        // A custom sound takes any resource key, plus an optional fourth field naming the sound
        // category.
        run("[CUSTOM_SOUND]my.sound,0.8,1.2,MASTER", alice);
        assertEquals("sound my.sound category MASTER volume 0.8 pitch 1.2", last(alice));
        // "loud" is not a category, so the sound is played without one rather than being refused.
        run("[CUSTOM_SOUND]my.sound,1,1,loud", alice);
        assertEquals("sound my.sound volume 1.0 pitch 1.0", last(alice), "an unknown category is left out");
        // With no separator the whole line becomes the title and the subtitle is empty.
        run("[TITLE]Only a title", alice);
        assertEquals("title 'Only a title' subtitle ''", last(alice));

        // The proxy action sends a plugin message on the BungeeCord channel through the player.
        // The payload holds the plugin name, the action, the player's name and the command with
        // {PLAYER} already filled.
        run("[BUNGEE_CONSOLE]alert {PLAYER}", alice);
        assertEquals("plugin message on BungeeCord from AlonsoTags: [AlonsoTags, BUNGEE_CONSOLE, Alice, alert Alice]", last(alice));
    }

    @Test
    void aFireworkGetsItsEffectsPowerAndDelay() {
        StandInPlayer alice = join("Alice");
        // The effect format is type:colour:fade:flicker:trail. "yes" is read as true, and the
        // requested power 50 is logged as 20, so power is capped.
        run("[FIREWORK]BALL:RED:BLUE:yes:trail|power=50|delay=0", alice);
        assertTrue(server.log.stream().anyMatch(line -> line.endsWith("power 20 effects [BALL colors=[#FF0000] fade=[#0000FF] flicker=true trail=true]")));

        // "nothing" is not a valid effect, so defaults are used: CREEPER, white colour and fade,
        // no flicker or trail. The delay of 10 ticks holds the launch back past run's single tick.
        run("[FIREWORK]nothing|power=2|delay=10", alice);
        assertFalse(server.log.stream().anyMatch(line -> line.contains("power 2 ")));
        // Ten more ticks pass the firework's delay, so the launch is logged only now.
        tick(10);
        assertTrue(server.log.stream().anyMatch(line -> line.endsWith("power 2 effects [CREEPER colors=[#FFFFFF] fade=[#FFFFFF] flicker=false trail=false]")));
    }

    @Test
    void connectionPrefixesFilterFirstAndKnownPlayers() {
        StandInPlayer alice = join("Alice");
        // On a first join only the first-join line passes. After a quit and rejoin the player
        // counts as known, so only the known-player line passes.
        run("[FIRST_JOIN][MESSAGE]first", alice);
        run("[KNOWN_PLAYER][MESSAGE]known", alice);
        assertTrue(alice.received.contains("first"));
        assertFalse(alice.received.contains("known"));

        server.quit("Alice");
        alice = join("Alice");
        run("[FIRST_JOIN][MESSAGE]first", alice);
        run("[KNOWN_PLAYER][MESSAGE]known", alice);
        assertFalse(alice.received.contains("first"));
        assertTrue(alice.received.contains("known"));
    }

    @Test
    void booksAreLoadedAndOpened() throws Exception {
        // The books folder is read on reload. A .txt file that holds a valid book is loaded under
        // its name without the extension. A .md file is skipped for its extension, and a .txt file
        // without a valid book is reported as an error.
        Files.writeString(plugin.getDataFolder().toPath().resolve("books/rules.txt"), "{pages:['{\"text\":\"Hi %player_name%\"}','{\"text\":\"Two\"}'],title:\"Rules\",author:\"Admin\"}");
        Files.writeString(plugin.getDataFolder().toPath().resolve("books/notes.md"), "text");
        Files.writeString(plugin.getDataFolder().toPath().resolve("books/empty.txt"), "no book");
        server.dispatchCommand(server.getConsoleSender(), "alonsotags reload");
        // The bundled default book stays loaded beside the one valid file. Neither invalid file
        // gets a key.
        assertEquals(List.of("defaultbook", "rules"), plugin.booksMap.keySet().stream().sorted().toList());
        assertTrue(server.log.contains("&4[AlonsoTags] &7File AlonsoTags/books/notes.md is not valid book file. Skipping.."));
        assertTrue(server.log.contains("&4[AlonsoTags] &7Error loading file AlonsoTags/books/empty.txt. File doesn't contain valid book!"));

        StandInPlayer alice = join("Alice");
        run("[BOOK]rules", alice);
        // %player_name% inside the page JSON is filled for the reader when the book is opened.
        assertEquals("book 'Rules' by Admin pages [{\"text\":\"Hi Alice\"}, {\"text\":\"Two\"}]", last(alice));
        run("[BOOK]defaultbook", alice);
        assertTrue(last(alice).startsWith("book '§6§lNews!' by http://author.example/discord pages [[\"\",{\"text\":\"Thanks for downloading my plugin!"));
        assertTrue(last(alice).contains("{\"text\":\"Alice\",\"color\":\"light_purple\"}"));
        int seen = alice.received.size();
        // An unknown book name sends nothing at all, so the count of received messages stays the
        // same.
        run("[BOOK]nosuch", alice);
        assertEquals(seen, alice.received.size());
    }
}
