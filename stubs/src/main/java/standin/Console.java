/* Stand-in server: its console. Starts the server in the current folder with the plugin jars of plugins/, ticks 20
   times a second and reads one verb a line:
     join NAME [WORLD] | quit NAME | op NAME [true|false] | perm NAME NODE [true|false] | money NAME AMOUNT
     NAME /command args | /command args | chat NAME text | click NAME SLOT | inv NAME | papi NAME text
     tab NAME /command args | itemsadder | stop
   Start options: --without NAME[,NAME...] leaves stand-in plugins out; --chat-format FORMAT sets the chat format
   that a chat plugin would set, such as "{alonsotags_tag}<%1$s> %2$s". */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Runs the scheduler tick and then every queued console line on the one main thread, so a command
 * never overlaps a tick; input is read on a daemon thread, the end of input counts as stop, and
 * stop ends the JVM with System.exit after stopping the server.
 */
public final class Console {
    private final StandInServer server;

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        List<String> without = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--without")) without.addAll(Arrays.asList(args[i + 1].split(",")));
        File root = new File(".").getCanonicalFile();
        StandInServer server = new StandInServer(root, without);
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--chat-format")) server.chatFormat = args[i + 1];
        server.print("[Server] Starting the stand-in server (Minecraft " + server.getBukkitVersion() + ") in " + root);
        server.loadPluginFolder();
        server.print("[Server] Done. Type a verb, or stop.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {}
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        Console console = new Console(server);
        while (true) {
            // Each loop aims at 50 ms; a loop that runs over starts the next at once with no
            // catch-up, so ticks can fall behind wall time.
            long next = System.nanoTime() + 50_000_000L;
            server.getScheduler().tick();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                console.run(line.trim());
            }
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
        }
    }

    /** Runs one console line on the main thread. */
    public void run(String line) {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split(" ", 3);
        try {
            switch (words[0]) {
                case "join" -> server.join(words[1], words.length > 2 ? words[2] : null);
                case "quit" -> server.quit(words[1]);
                // op or perm without a value means true, so op NAME alone makes NAME an operator.
                case "op" -> server.setOp(words[1], words.length < 3 || Boolean.parseBoolean(words[2]));
                case "perm" -> {
                    String[] rest = words[2].split(" ");
                    server.setPermission(words[1], rest[0], rest.length < 2 || Boolean.parseBoolean(rest[1]));
                }
                case "money" -> {
                    RegisteredServiceProvider<Economy> economy = server.getRegistration(Economy.class);
                    if (economy == null) throw new IllegalStateException("No economy: Vault was left out");
                    ((StandInPlugins.StandInEconomy) economy.getProvider()).setBalance(player(words[1]), Double.parseDouble(words[2]));
                    server.print("[Server] " + words[1] + " has " + economy.getProvider().getBalance(player(words[1])));
                }
                case "chat" -> player(words[1]).chat(words[2]);
                case "click" -> server.click(player(words[1]), Integer.parseInt(words[2]));
                case "inv" -> server.describeInventory(player(words[1])).forEach(server::print);
                case "papi" -> server.print(PlaceholderAPI.setPlaceholders(player(words[1]), words[2]));
                case "tab" -> server.print("[Server] " + server.getCommandMap().tabComplete(player(words[1]), words[2]));
                case "itemsadder" -> server.callEvent(new ItemsAdderLoadDataEvent());
                default -> {
                    if (words.length >= 2 && words[1].startsWith("/")) player(words[0]).chat(line.substring(words[0].length() + 1));
                    else server.print("[Server] Unknown verb: " + words[0]);
                }
            }
        } catch (RuntimeException e) {
            server.print("[Server] " + line + ": " + e);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) throw new IllegalStateException(name + " is not online");
        return player;
    }
}
