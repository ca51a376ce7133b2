package com.selnebex.alonsotags;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the stand-in server in a fresh folder with AlonsoTags loaded from the class path and its
 * own plugin.yml, as the server loads the jar.
 */
public abstract class StandInTest {
    @TempDir
    protected Path folder;
    protected StandInServer server;
    protected AlonsoTags plugin;

    @BeforeEach
    void startServer() throws Exception {
        System.setProperty("alonsotags.updater.url", "http://localhost:1/version?resource=");
        // The tests run bStats from the class path, before the jar relocates it.
        System.setProperty("bstats.relocatecheck", "false");
        start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Starts the server, leaving out the named stand-in plugins. */
    protected void start(String... leftOut) throws Exception {
        server = new StandInServer(folder.toFile(), List.of(leftOut));
        plugin = (AlonsoTags) server.loadPlugin(getClass().getClassLoader());
        server.loadPluginFolder();
    }

    protected void restart() throws Exception {
        server.stop();
        start();
    }

    /** Runs ticks on this thread, letting the async work they start finish. */
    protected void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.getScheduler().tick();
            server.getScheduler().awaitAsync();
        }
    }

    /** Joins a player and waits out Options.Data-delay, so the data is loaded. */
    protected StandInPlayer join(String name) {
        StandInPlayer player = server.join(name, null);
        tick(25);
        return player;
    }

    /** Sets config.yml values and reloads the plugin as an admin would. */
    protected void configure(Object... pathsAndValues) {
        for (int i = 0; i < pathsAndValues.length; i += 2) plugin.getFiles().getConfig().get().set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        plugin.getFiles().getConfig().save();
        server.dispatchCommand(server.getConsoleSender(), "alonsotags reload");
    }

    protected ItemStack slot(StandInPlayer player, int slot) {
        return player.getOpenTopInventory().getItem(slot);
    }
}
