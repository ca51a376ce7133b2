/* Stand-in server: a small Bukkit server. It loads plugin jars, runs events, commands, the scheduler, services and
   plugin channels, and holds the players and worlds. Everything a player or the console would see is printed. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;

public class StandInServer implements Server, PluginManager, ServicesManager, Messenger {
    /** The stand-in plugins that are present unless left out. */
    public static final List<String> STAND_IN_PLUGINS = List.of("NBTAPI", "PlaceholderAPI", "Vault", "NametagEdit", "ItemsAdder");
    private final File root;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, StandInWorld> worlds = new HashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final Map<UUID, Map<String, Boolean>> playerPermissions = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Set<String> channels = Collections.synchronizedSet(new HashSet<>());
    private final Set<UUID> knownPlayers = new LinkedHashSet<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final ConsoleCommandSender console = new ConsoleSender();
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** The chat format that chat starts with, as a chat plugin sets it. */
    public String chatFormat = "<%1$s> %2$s";

    /** Starts a server in the root folder, with the stand-in plugins that are not left out. */
    public StandInServer(File root, Collection<String> leftOut) {
        this.root = root;
        Bukkit.setServer(this);
        worlds.put("world", new StandInWorld(this, "world"));
        // This server's owner has opted out of bStats, so nothing is sent from here.
        File bStats = new File(root, "plugins/bStats/config.yml");
        try {
            if (bStats.getParentFile().mkdirs()) Files.writeString(bStats.toPath(), "enabled: false\n");
        } catch (IOException e) {
            print("[Server] Cannot write " + bStats + ": " + e);
        }
        try {
            for (String line : Files.readAllLines(new File(root, "known-players.txt").toPath())) knownPlayers.add(UUID.fromString(line));
        } catch (IOException | IllegalArgumentException ignored) {}
        for (String name : STAND_IN_PLUGINS) if (!leftOut.contains(name)) add(StandInPlugins.create(name), new PluginDescriptionFile(name, "stand-in", StandInPlugins.class.getName(), List.of("stand-in"), List.of()), null);
    }

    public void print(String line) {
        String shown = line.replace(ChatColor.COLOR_CHAR, '&');
        log.add(shown);
        System.out.println(shown);
    }

    public File getRoot() { return root; }

    public StandInScheduler getStandInScheduler() { return scheduler; }

    // ---- plugins

    private void add(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        plugin.init(this, description, new File(new File(root, "plugins"), description.getName()), loader == null ? getClass().getClassLoader() : loader);
        plugins.put(description.getName().toLowerCase(), plugin);
    }

    /** Loads the plugin described by a plugin.yml as the class loader sees it, as a server loads a jar. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        YamlConfiguration yml = new YamlConfiguration();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml");
            yml.loadFromString(new String(in.readAllBytes()));
        }
        List<String> authors = new ArrayList<>(yml.getStringList("authors"));
        if (yml.getString("author") != null) authors.add(0, yml.getString("author"));
        PluginDescriptionFile description = new PluginDescriptionFile(yml.getString("name"), yml.getString("version"), yml.getString("main"), authors, yml.getStringList("softdepend"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        add(plugin, description, loader);
        return plugin;
    }

    /** Loads every jar of plugins/ and enables every plugin. */
    public void loadPluginFolder() {
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            List<URLClassLoader> loaders = new ArrayList<>();
            for (File jar : jars) {
                try {
                    URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
                        @Override
                        public URL getResource(String name) { return findResource(name); }

                        @Override
                        protected Class<?> findClass(String name) throws ClassNotFoundException {
                            try {
                                return super.findClass(name);
                            } catch (ClassNotFoundException e) {
                                // Like Bukkit, a plugin sees the classes of the other loaded plugins.
                                for (URLClassLoader other : loaders) {
                                    if (other != this && other.findResource(name.replace('.', '/') + ".class") != null) return other.loadClass(name);
                                }
                                throw e;
                            }
                        }
                    };
                    loaders.add(loader);
                    print("[Server] Loading " + loadPlugin(loader).getName() + " from " + jar.getName());
                } catch (Exception | LinkageError e) {
                    print("[Server] Could not load " + jar.getName() + ": " + e);
                }
            }
        }
        for (JavaPlugin plugin : new ArrayList<>(plugins.values())) enablePlugin(plugin);
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        print("[Server] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            print("[Server] Error occurred while enabling " + plugin.getName() + ": " + e);
            e.printStackTrace(System.out);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        print("[Server] Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            print("[Server] Error occurred while disabling " + plugin.getName() + ": " + e);
            e.printStackTrace(System.out);
        }
        // Tasks, handlers and outgoing channels are dropped, but registered services stay, which
        // Bukkit would unregister.
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        channels.removeIf(channel -> channel.startsWith(plugin.getName() + "|"));
    }

    /** Players leave, plugins are disabled in reverse order and the async tasks finish. */
    public void stop() {
        for (StandInPlayer player : new ArrayList<>(players.values())) quit(player.getName());
        scheduler.awaitAsync();
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        Collections.reverse(list);
        for (JavaPlugin plugin : list) disablePlugin(plugin);
        scheduler.shutdown();
        print("[Server] Stopped");
    }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    @Override
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    // ---- events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // No enabled check is made here, where Bukkit refuses listeners from a disabled plugin.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlerList(method.getParameterTypes()[0]).register(new HandlerList.Registered(listener, method, handler.priority(), handler.ignoreCancelled(), plugin));
        }
    }

    private static HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> type = eventClass; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (ReflectiveOperationException ignored) {}
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + eventClass.getName());
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made for sync or async events and handlers of disabled plugins are
        // skipped; an Error from a handler is not caught, unlike Bukkit.
        for (HandlerList.Registered registered : event.getHandlers().getRegistered()) {
            if (!registered.plugin().isEnabled()) continue;
            try {
                registered.call(event);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                print("[Server] Could not pass event " + event.getEventName() + " to " + registered.plugin().getName() + ": " + cause);
                cause.printStackTrace(System.out);
            }
        }
    }

    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(), permission) != null)
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
    }

    /** A node set for the player, as a permissions plugin keeps it, else the node's default; op holds the rest. */
    synchronized boolean hasPermission(UUID player, String node) {
        // An explicit node wins, else a registered default decides by op, else op alone, and
        // parent permissions grant no children; a.use registered with default true gives a non-op
        // true, while unregistered a.admin is true only for ops.
        Boolean value = playerPermissions.getOrDefault(player, Map.of()).get(node.toLowerCase());
        if (value != null) return value;
        Permission permission = permissions.get(node.toLowerCase());
        return permission == null ? ops.contains(player) : permission.getDefault().getValue(ops.contains(player));
    }

    /** Sets a node for a player, online or not. */
    public synchronized void setPermission(String name, String node, boolean value) {
        playerPermissions.computeIfAbsent(uniqueId(name), id -> new HashMap<>()).put(node.toLowerCase(), value);
        print("[Server] " + name + " " + node + " = " + value);
    }

    synchronized boolean isOp(UUID player) { return ops.contains(player); }

    public synchronized void setOp(String name, boolean value) {
        if (value ? ops.add(uniqueId(name)) : ops.remove(uniqueId(name)))
            print("[Server] " + (value ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator"));
    }

    /** A player's UUID, the same for the same name across runs, as on an offline-mode server. */
    public static UUID uniqueId(String name) {
        // getBytes uses the platform charset where Bukkit uses UTF-8, so names beyond ASCII may
        // get other UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    // ---- services and channels

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // One provider per service: the last registered replaces the one before and priority is
        // ignored, where Bukkit keeps all and returns the highest priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Channel names are not checked or corrected as Bukkit's messenger does; the key joins
        // plugin and channel with a bar.
        channels.add(plugin.getName() + "|" + channel);
        print("[Server] " + plugin.getName() + " registered the outgoing plugin channel " + channel);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        if (channels.remove(plugin.getName() + "|" + channel)) print("[Server] " + plugin.getName() + " unregistered the outgoing plugin channel " + channel);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return channels.contains(plugin.getName() + "|" + channel); }

    // ---- commands

    public CommandMap getCommandMap() { return commandMap; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) { return commandMap.dispatch(sender, commandLine); }

    /** The server's command map: commands by name, alias and fallback prefix. */
    public class SimpleCommandMap implements CommandMap {
        private final Map<String, Command> known = new HashMap<>();

        @Override
        public boolean register(String fallbackPrefix, Command command) {
            known.put(fallbackPrefix.toLowerCase() + ":" + command.getName().toLowerCase(), command);
            boolean registered = known.putIfAbsent(command.getName().toLowerCase(), command) == null;
            for (String alias : command.getAliases()) {
                known.put(fallbackPrefix.toLowerCase() + ":" + alias.toLowerCase(), command);
                known.putIfAbsent(alias.toLowerCase(), command);
            }
            return registered;
        }

        @Override
        public boolean dispatch(CommandSender sender, String commandLine) {
            // Splitting with -1 keeps empty arguments: give a followed by a space gives label give
            // and arguments a and an empty string.
            String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
            Command command = known.get(parts[0].toLowerCase());
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
            }
            try {
                command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            } catch (Throwable e) {
                print("[Server] Unhandled exception executing '" + commandLine + "' in " + command.getName() + ": " + e);
                e.printStackTrace(System.out);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String commandLine) {
            String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
            if (parts.length == 1)
                return known.keySet().stream().filter(label -> label.startsWith(parts[0].toLowerCase())).sorted().collect(Collectors.toList());
            Command command = known.get(parts[0].toLowerCase());
            return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    // ---- players

    public StandInPlayer join(String name, String worldName) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        StandInWorld world = worlds.computeIfAbsent(worldName == null ? "world" : worldName, n -> new StandInWorld(this, n));
        UUID uniqueId = uniqueId(name);
        StandInPlayer player = new StandInPlayer(this, name, world, knownPlayers.contains(uniqueId));
        players.put(name.toLowerCase(), player);
        print("[Server] " + name + " joined the game in " + world.getName());
        // Only PlayerJoinEvent is fired, with no login events before it, and the player is already
        // online for its handlers.
        callEvent(new PlayerJoinEvent(player));
        if (knownPlayers.add(uniqueId)) {
            try {
                Files.writeString(new File(root, "known-players.txt").toPath(), knownPlayers.stream().map(UUID::toString).collect(Collectors.joining("\n")));
            } catch (IOException e) {
                print("[Server] Cannot save known players: " + e);
            }
        }
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) throw new IllegalStateException(name + " is not online");
        // Closing here fires no InventoryCloseEvent, unlike Bukkit; the player stays in the map
        // during the quit event.
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        players.remove(name.toLowerCase());
        print("[Server] " + player.getName() + " left the game");
    }

    /** The player clicks a slot of the open inventory; what a cancelled click would not do, it does. */
    public void click(StandInPlayer player, int slot) {
        StandInInventory top = player.getOpenTopInventory();
        if (top == null) throw new IllegalStateException(player.getName() + " has no open inventory");
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), slot);
        callEvent(event);
        // A passing click just removes the item instead of moving it to the cursor, and a handler
        // that closes or swaps the inventory makes it take nothing; slot 3 holding DIRT, not
        // cancelled, is emptied.
        if (!event.isCancelled() && player.getOpenTopInventory() == top && slot >= 0 && slot < top.getSize() && top.getItem(slot) != null) {
            print("[" + player.getName() + "] took " + top.getItem(slot).getType() + " out of slot " + slot);
            top.setItem(slot, null);
        }
    }

    public StandInPlayer getPlayerExact(String name) { return players.get(name.toLowerCase()); }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        synchronized (players) {
            // Takes the first prefix match in join order, where Bukkit picks the closest name by
            // length.
            for (StandInPlayer player : players.values()) if (player.getName().toLowerCase().startsWith(name.toLowerCase())) return player;
        }
        return null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // Returns a snapshot copy, not a live view as on Bukkit.
            return List.copyOf(players.values());
        }
    }

    /** Tells what the open inventory holds, a slot a line. */
    public List<String> describeInventory(StandInPlayer player) {
        StandInInventory top = player.getOpenTopInventory();
        List<String> lines = new ArrayList<>();
        if (top == null) return List.of(player.getName() + " has no open inventory");
        lines.add("'" + top.getTitle() + "' (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) lines.add("slot " + slot + ": " + item.getType() + ((StandInItemMeta) item.getItemMeta()).describe());
        }
        return lines;
    }

    // ---- the rest of Server

    @Override
    public String getName() { return "StandIn"; }

    @Override
    public String getVersion() { return "1.0 (MC: 1.20.4)"; }

    @Override
    public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }

    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public ServicesManager getServicesManager() { return this; }

    @Override
    public Messenger getMessenger() { return this; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public int broadcastMessage(String message) {
        Collection<? extends Player> online = getOnlinePlayers();
        // Sends to every online player, with no broadcast permission check as in Bukkit.
        for (Player player : online) player.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new StandInInventory(holder, size, title); }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId) { return new StandInProfile(uniqueId); }

    /** The server console: it holds every permission. */
    private class ConsoleSender implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) { print(message); }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public boolean isOp() { return true; }

        @Override
        public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
    }
}
