/*
 * Tests the PlaceholderAPI expansion and the plugin's other outward hooks: tag placeholders and
 * their empty-state texts, wrappers that turn another placeholder's colours back into codes,
 * output parsing, the chat format token, the name tag suffix, the reload that follows an
 * ItemsAdder data load, and the public API with its cancellable select event. papi fills text for
 * a player through PlaceholderAPI. setTagText writes one tag's text to the tags file and reloads
 * so that the next lookup sees it.
 */
package com.selnebex.alonsotags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnebex.alonsotags.api.AlonsoTagsAPI;
import com.selnebex.alonsotags.api.events.TagSelectEvent;

import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;

import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PlaceholderTest extends StandInTest {

    private String papi(StandInPlayer player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    private void setTagText(String id, String text) {
        plugin.getFiles().getTags().get().set("Tags." + id + ".Tag", text);
        plugin.getFiles().getTags().save();
        // Without this reload the tags map still holds the old text.
        server.dispatchCommand(server.getConsoleSender(), "alonsotags reload");
    }

    @Test
    void placeholdersGiveTheNoneOrTheFormatText() {
        StandInPlayer alice = join("Alice");
        // With no tag, the plain tag is empty, the identifier reads "none" and the scoreboard form
        // shows the §7None text.
        assertEquals("[]|[none]|[§7None]", papi(alice, "[%alonsotags_tag%]|[%alonsotags_tag_identifier%]|[%alonsotags_tag_scoreboard%]"));

        plugin.setTag(alice, "star", TagSelectEvent.Reason.API);

        // The chat form adds a trailing space, the tab form a leading space, and the scoreboard
        // form no space.
        assertEquals("[§e[§6*§e] ]|[§e[§6*§e] ]|[ §e[§6*§e]]|[star]|[§e[§6*§e]]",
                papi(alice, "[%alonsotags_tag%]|[%alonsotags_tag_chat%]|[%alonsotags_tag_tab%]|[%alonsotags_tag_identifier%]|[%alonsotags_tag_scoreboard%]"));
        // tag_of gives any tag's text whether or not it is selected. An unknown id is left as
        // written.
        assertEquals("§b[VIP] %alonsotags_tag_of_nosuch% 2.2.0 SampleAuthor", papi(alice, "%alonsotags_tag_of_vip% %alonsotags_tag_of_nosuch% %alonsotags_version% %alonsotags_developer%"));
        // This placeholder only returns the message that the feature needs the Pro version.
        assertEquals("§cThis feature requires Pro version!", papi(alice, "%alonsotags_recognition_title_chat%"));
    }

    @Test
    void colourNodesAreRestoredFromAnotherPlaceholder() {
        setTagText("Star", "&#FF0000[Red]&l!");
        StandInPlayer alice = join("Alice");
        plugin.setTag(alice, "star", TagSelectEvent.Reason.API);

        // restoreall fills the inner placeholder and turns its colours back into & codes with
        // lower-case hex. legacyrestoreall writes the hex as &x followed by one &-prefixed digit
        // per character.
        assertEquals("&#ff0000[Red]&l!", papi(alice, "%alonsotags_restoreall_alonsotags_tag_scoreboard%"));
        assertEquals("&x&f&f&0&0&0&0[Red]&l!", papi(alice, "%alonsotags_legacyrestoreall_alonsotags_tag_scoreboard%"));
        // When the inner placeholder is not filled, the whole text comes back as the inner
        // placeholder, unchanged.
        assertEquals("%nosuch_thing%", papi(alice, "%alonsotags_restoreall_nosuch_thing%"), "left alone when unparsed");

        // Wrappers nest. removeampersandhex drops the & before each #, and addampersandhex adds
        // one, keeping the hex case as written.
        assertEquals("#ff0000[Red]&l!", papi(alice, "%alonsotags_removeampersandhex_alonsotags_restoreall_alonsotags_tag_scoreboard%"));
        setTagText("Heart", "#00FF00[G]");
        assertEquals("&#00FF00[G]", papi(alice, "%alonsotags_addampersandhex_alonsotags_tag_of_heart%"));
    }

    @Test
    void parseOutputFillsPlaceholdersInNoneAndFormatTexts() {
        setTagText("Star", "[%player_name%]");
        StandInPlayer alice = join("Alice");
        plugin.setTag(alice, "star", TagSelectEvent.Reason.API);
        // With Parse-output off, a placeholder inside the tag's text is returned raw.
        assertEquals("[%player_name%] ", papi(alice, "%alonsotags_tag%"), "off: the Format text stays raw");

        // Turning it on fills placeholders in both the tag text and the none text, so the cleared
        // chat form gives the world name.
        configure("Options.Tag.Parse-output", true, "Messages.Placeholders.Tag-chat.None", "%player_world%");
        assertEquals("[Alice] ", papi(alice, "%alonsotags_tag%"));
        plugin.clearTag(alice, TagSelectEvent.Reason.API);
        assertEquals("world", papi(alice, "%alonsotags_tag_chat%"));
    }

    @Test
    void chatFormatsGetTheTagWhenCompatibilityIsOn() {
        // The server's chat format carries an {alonsotags_tag} token. With chat compatibility on,
        // the token is replaced by the tag, and with it off the token stays as written.
        server.chatFormat = "{alonsotags_tag}<%1$s> %2$s";
        StandInPlayer alice = join("Alice");
        plugin.setTag(alice, "star", TagSelectEvent.Reason.API);
        configure("Options.Compatibility.Chat", true);
        alice.chat("hello");
        assertTrue(server.log.contains("[Chat] &e[&6*&e] <Alice> hello"));

        configure("Options.Compatibility.Chat", false);
        alice.chat("hello");
        assertTrue(server.log.contains("[Chat] {alonsotags_tag}<Alice> hello"));
    }

    @Test
    void theNameTagSuffixFollowsTheTag() {
        // Options.Tag.Delay holds back the name tag suffix that is set when the player joins.
        configure("Options.Tag.Delay", 10);
        StandInPlayer alice = join("Alice");
        plugin.setTag(alice, "star", TagSelectEvent.Reason.API);
        assertTrue(alice.received.contains("name tag suffix ' §e[§6*§e]'"));
        server.quit("Alice");

        // The player joins without the helper's wait, so ticks count from the join. The suffix is
        // still missing after 29 ticks and present after 31.
        alice = server.join("Alice", null);
        tick(29);
        assertFalse(alice.received.contains("name tag suffix ' §e[§6*§e]'"), "not before Options.Tag.Delay");
        tick(2);
        assertTrue(alice.received.contains("name tag suffix ' §e[§6*§e]'"));

        // Clearing the tag sets an empty suffix rather than leaving the old one.
        plugin.clearTag(alice, TagSelectEvent.Reason.API);
        assertTrue(alice.received.contains("name tag suffix ''"));
    }

    @Test
    void itemsAdderReloadsTheTagsSixtyTicksLater() {
        plugin.getFiles().getTags().get().set("Tags.Added.Material", "PAPER");
        plugin.getFiles().getTags().save();
        // The ItemsAdder data event schedules a tags reload 60 ticks later, so the tag added to
        // the file is missing at tick 59 and present at tick 60.
        server.callEvent(new ItemsAdderLoadDataEvent());
        tick(59);
        assertFalse(plugin.getTagsMap().containsKey("added"));
        tick(1);
        assertTrue(plugin.getTagsMap().containsKey("added"));
    }

    @Test
    void otherPluginsUseTheApi() {
        StandInPlayer alice = join("Alice");
        List<TagSelectEvent> events = new ArrayList<>();
        // The listener records every select event and cancels any switch to heart.
        server.registerEvents(new Listener() {
            @EventHandler
            public void onSelect(TagSelectEvent e) {
                events.add(e);
                e.setCancelled("heart".equals(e.getNewTagIdentifier()));
            }
        }, plugin);

        assertTrue(AlonsoTagsAPI.getAvailableTags().containsAll(List.of("star", "heart", "vip", "rich")));
        assertTrue(AlonsoTagsAPI.isLoaded(alice.getUniqueId()));
        assertEquals("§b[VIP]", AlonsoTagsAPI.getTag("vip"));
        assertFalse(AlonsoTagsAPI.hasTag(alice));
        assertNull(AlonsoTagsAPI.getRecognitionTitle(alice));

        // setTag returns true when the tag is applied, and the event reports the API reason.
        assertTrue(AlonsoTagsAPI.setTag(alice, "star"));
        assertEquals(TagSelectEvent.Reason.API, events.get(0).getReason());
        assertEquals("§e[§6*§e]", AlonsoTagsAPI.getTag(alice));
        assertEquals("star", AlonsoTagsAPI.getTagIdentifier(alice));
        assertTrue(AlonsoTagsAPI.hasTag(alice, "star"));
        // The recognition title is null with no tag and the default text once a tag is set.
        assertEquals("Default recognition title <3", AlonsoTagsAPI.getRecognitionTitle(alice));

        // A cancelled select makes setTag return false and leaves the previous tag in place.
        assertFalse(AlonsoTagsAPI.setTag(alice, "heart"), "a listener cancelled it");
        assertEquals("star", AlonsoTagsAPI.getTagIdentifier(alice));

        assertTrue(AlonsoTagsAPI.clearTag(alice));
        assertFalse(AlonsoTagsAPI.hasTag(alice));
    }
}
