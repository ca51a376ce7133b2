package com.selnebex.alonsotags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnebex.alonsotags.others.Database;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

class StartStopTest extends StandInTest {

    /**
     * Sets one key in the loaded config and saves the file straight away, so the restart that
     * follows reads the new value from disk.
     */
    private void setConfig(String path, Object value) {
        plugin.getFiles().getConfig().get().set(path, value);
        plugin.getFiles().getConfig().save();
    }

    @Test
    void withoutNbtApiItExplainsAndDisablesItself() throws Exception {
        // The server from the common setup is stopped, then a new one is started with "NBTAPI"
        // passed, the dependency this test runs without.
        server.stop();
        start("NBTAPI");
        assertFalse(plugin.isEnabled());
        assertTrue(server.log.contains("&4[AlonsoTags] &7&cThis plugin requires NBTAPI. It's needed for this plugin to work."));
        server.stop();
        assertFalse(server.log.stream().anyMatch(line -> line.contains("Error occurred")));
    }

    @Test
    void anUnknownDatabaseTypeFallsBackToSqlite() throws Exception {
        setConfig("Database.Type", "Postgres");
        restart();
        assertTrue(server.log.contains("&4[AlonsoTags] &7You entered 'Postgres', as it's not valid plugin will use SQLite by default.."));
        assertTrue(plugin.database instanceof Database.SQLite);
    }

    @Test
    void theUpdateCheckTellsOfANewerVersion() throws Exception {
        // A one-element array lets the handler lambda read a version the test changes later, since
        // a plain local would have to be effectively final.
        String[] latest = {"2.10.0"};
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free port, which getAddress reads back to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            asked.incrementAndGet();
            // The plugin must append its resource id to the URL, which ends in resource=, giving
            // the query resource=83664.
            assertEquals("resource=83664", exchange.getRequestURI().getQuery());
            byte[] body = latest[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            System.setProperty("alonsotags.updater.url", "http://localhost:" + http.getAddress().getPort() + "/version?resource=");
            restart();
            tick(2);
            // 2.10.0 must count as newer than 2.2.0, so versions compare part by part as numbers
            // (10 against 2), not as text.
            assertTrue(server.log.contains("&4[AlonsoTags] &7A new version is available: &c2.10.0&7 (you are using 2.2.0)."));
            // Only the operator is sent Updates.Message on join, with each & turned into §; Alice,
            // not an operator, gets nothing.
            server.setOp("Admin", true);
            StandInPlayer admin = server.join("Admin", null);
            StandInPlayer alice = server.join("Alice", null);
            assertTrue(admin.received.contains(plugin.getFiles().getConfig().get().getString("Updates.Message").replace('&', '§')));
            assertTrue(alice.received.isEmpty());
            server.quit("Admin");

            latest[0] = "2.2.0";
            restart();
            tick(1);
            assertTrue(server.join("Admin", null).received.isEmpty(), "the same version tells nobody");

            setConfig("Updates.Check-updates", false);
            // The count is taken after the earlier restarts, so only a request made by this
            // restart could change it.
            int before = asked.get();
            restart();
            tick(1);
            assertEquals(before, asked.get(), "nothing is asked");
        } finally {
            http.stop(0);
        }
    }

    @Test
    void anOldConfigurationGetsTheMissingKeys() throws Exception {
        Path config = plugin.getDataFolder().toPath().resolve("config.yml");
        YamlConfiguration old = YamlConfiguration.loadConfiguration(config.toFile());
        old.set("Options.Debug", null);
        old.set("Items.Close.Command", null);
        old.set("Options.Tag.Parse-output", true);
        old.set("Updates.Message", "&4[BetterTags] &7Update!");
        old.save(config.toFile());
        YamlConfiguration tags = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "tags.yml"));
        // The Star tag's model data is moved to the key Custom-mode-data; the update must carry 7
        // over to Custom-model-data and remove that key.
        tags.set("Tags.Star.Custom-model-data", null);
        tags.set("Tags.Star.Custom-mode-data", 7);
        tags.set("Tags.Star.Not-enough-money-message", null);
        tags.save(new File(plugin.getDataFolder(), "tags.yml"));

        restart();

        String text = Files.readString(config);
        assertTrue(text.startsWith("#               _   _"), "saved with the header");
        YamlConfiguration updated = YamlConfiguration.loadConfiguration(config.toFile());
        assertEquals(false, updated.get("Options.Debug"));
        assertEquals("none", updated.get("Items.Close.Command"));
        assertEquals(true, updated.get("Options.Tag.Parse-output"), "a value there is left");
        assertEquals("&4[AlonsoTags] &7Update!", updated.getString("Updates.Message"));
        tags = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "tags.yml"));
        assertEquals(7, tags.getInt("Tags.Star.Custom-model-data"));
        assertFalse(tags.contains("Tags.Star.Custom-mode-data"));
        assertEquals("&cYou don't have enough money to purchase this tag!", tags.getString("Tags.Star.Not-enough-money-message"));

        // With Auto-update-configuration false, the missing Options.Debug must stay missing and
        // the file must stay byte for byte as saved.
        updated.set("Updates.Auto-update-configuration", false);
        updated.set("Options.Debug", null);
        updated.save(config.toFile());
        String before = Files.readString(config);
        restart();
        assertEquals(before, Files.readString(config), "nothing is written");
    }

    @Test
    void metricsProxyChannelAndTimestamps() throws Exception {
        assertTrue(YamlConfiguration.loadConfiguration(folder.resolve("plugins/bStats/config.yml").toFile()).isSet("serverUuid"));
        // getBoolean also gives false for an absent key, so this proves only that enabled is not
        // true.
        assertFalse(YamlConfiguration.loadConfiguration(folder.resolve("plugins/bStats/config.yml").toFile()).getBoolean("enabled"));
        assertTrue(server.isOutgoingChannelRegistered(plugin, "BungeeCord"));
        assertEquals("Undefined", plugin.getStopTime());

        // The old server is kept because its log, not the new one's, holds the channel
        // unregistering done on stop.
        StandInServer first = server;
        restart();
        assertTrue(first.log.contains("[Server] AlonsoTags unregistered the outgoing plugin channel BungeeCord"));
        assertNotEquals("Undefined", plugin.getStartTime());
        // Once the plugin has been stopped, the stop time reads as whole seconds with an s, such
        // as 0s.
        assertTrue(plugin.getStopTime().matches("\\d+s"));
    }
}
