/*
 * Runs as the plugin's main class. It builds a paginated chest menu of tags read from the tags
 * file, keeps each online player's chosen tag in memory and persists changes to SQLite, MySQL or a
 * HikariCP pool. On enable it checks NBTAPI, updates the config, picks and probes the database,
 * loads books, settings, the economy hook and tags, then registers the command, listeners and
 * hooks and loads players already online. The order matters: reloadMessages sets the locked-icon
 * flags and item that loadTags copies into each TagData. setTag and clearTag change entries in
 * dataMap and mark them modified, and the asynchronous auto-save timer and onDisable write only
 * those modified entries back.
 */
package com.selnebex.alonsotags;

import com.selnebex.alonsotags.api.events.TagSelectEvent;
import com.selnebex.alonsotags.commands.MainCommand;
import com.selnebex.alonsotags.enums.ItemType;
import com.selnebex.alonsotags.enums.PurchaseType;
import com.selnebex.alonsotags.listeners.ChatListener;
import com.selnebex.alonsotags.listeners.ClickListener;
import com.selnebex.alonsotags.listeners.ConnectionListener;
import com.selnebex.alonsotags.listeners.ItemsAdderListener;
import com.selnebex.alonsotags.others.CommandData;
import com.selnebex.alonsotags.others.Database;
import com.selnebex.alonsotags.others.FileManager;
import com.selnebex.alonsotags.others.Messages;
import com.selnebex.alonsotags.others.Permissions;
import com.selnebex.alonsotags.others.PlaceholderAPIHook;
import com.selnebex.alonsotags.others.PlayerData;
import com.selnebex.alonsotags.others.TagData;
import com.selnebex.alonsotags.others.TagHolder;
import com.selnebex.alonsotags.utils.AlonsoUtils;
import com.selnebex.alonsotags.utils.BungeeUtils;
import com.selnebex.alonsotags.utils.ItemUtils;
import com.selnebex.alonsotags.utils.LocalUtils;
import com.nametagedit.plugin.NametagEdit;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.SimplePie;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class AlonsoTags extends JavaPlugin implements AlonsoUtils.AlonsoPlugin {
    /**
     * Assigned as the first step of onEnable, so getInstance returns null before the plugin is
     * enabled.
     */
    private static AlonsoTags instance;
    private AlonsoUtils.PluginUtils pluginUtils;
    private FileManager fileManager;
    private AlonsoUtils.Updater updater = null;
    public MainCommand mainCommand;
    public Messages messages;
    public Permissions permissions;
    public ClickListener clickListener;
    public ConnectionListener connectionListener;
    public ChatListener chatListener;
    private int bStatsID = 8781;
    private String resourceID = "83664";
    public Database.Data database;
    /**
     * Maps a page number, starting at 1, to a TreeMap from inventory slot to the tag shown there;
     * loadTags rebuilds it and openTags reads it.
     */
    private HashMap<Integer, TreeMap<Integer,TagData>> tagSlotPagesMap = new HashMap<>();
    /**
     * Keyed by the tag identifier in lower case, because loadTags lowercases every key before
     * storing it.
     */
    private HashMap<String, TagData> tagsMap = new HashMap<>();
    /**
     * Concurrent because the asynchronous auto-save task iterates its values while the main thread
     * adds and changes entries.
     */
    private ConcurrentHashMap<UUID, PlayerData> dataMap = new ConcurrentHashMap<>();
    /**
     * Maps a book file name without its ".txt" ending to the "{pages:...}" text matched inside
     * that file.
     */
    public HashMap<String, String> booksMap = new HashMap<>();
    private boolean fillEmptySlots;
    public boolean nameTagEditEnabled,
            closeItemEnabled,
            logMode = false,
            debugMode = false,
            vaultSupport = false, closeOnSelect, lockedTagsEnabled, lockedTagsObfuscated, closeOnClear;
    private ItemStack baseLockedItem, blackStainedPane, previousItem, nextItem, closeItem, playerHeadActiveItem, playerHeadInactiveItem;
    /**
     * The 26 border slots of a 54-slot menu: the whole top row (0-8), the whole bottom row (45-53)
     * and the left and right columns in between; the 28 inner slots hold tags.
     */
    private int[] frameSlots = {0,1,2,3,4,5,6,7,8,9,17,18,26,27,35,36,44,45,46,47,48,49,50,51,52,53};
    public PlaceholderAPIHook placeholderAPIHook = null;
    public List<String> allowedWorlds;
    /**
     * tagDelay is in ticks; keepAliveInterval and autoSaveInterval are converted from minutes to
     * ticks by multiplying by 1200.
     */
    public int tagDelay, keepAliveInterval, playerSlot, previousSlot, nextSlot, closeSlot, joinDelay;
    public BukkitTask keepAliveTask = null, autoSaveTask = null;
    public Economy economy = null;
    public boolean chatCompatibility = false, parseOutput = false;
    public CommandData closeCommand = null;
    public boolean hikariCPEnabled = false,
    mysqlEnabled = false;
    /**
     * databaseValue is set by the startup probe: -1 the probe failed, 0 the table has no rows, 1 a
     * row lacks a selected_filter column, 2 a row has one.
     */
    public int autoSaveInterval = 12000, databaseValue = -1;

    /**
     * Each step below reads state that an earlier step set, so new steps must respect this order.
     */
    @Override public void onEnable() {
        instance = this;

        // The plugin disables itself and returns before any other field is initialized, so nothing
        // below runs without NBTAPI.
        if(!Bukkit.getPluginManager().isPluginEnabled("NBTAPI")) {
            LocalUtils.loge("================================================================================");
            LocalUtils.loge("This plugin requires NBTAPI. It's needed for this plugin to work.");
            LocalUtils.loge("NBTAPI couldn't be found in your server. Disabling plugin..");
            LocalUtils.loge("Download latest version of NBTAPI in https://author.example/NBTAPI");
            LocalUtils.loge("Please install NBTAPI to use this plugin or it won't work.");
            LocalUtils.loge("For more questions join us on https://author.example/discord");
            LocalUtils.loge("================================================================================");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        AlonsoUtils.sendEnableText(this);
        AlonsoUtils.isSupported();
        pluginUtils = new AlonsoUtils.PluginUtils(this);
        fileManager = new FileManager(this);
        // Runs before any setting is read, so keys added with their default values are already in
        // memory for the rest of enabling.
        updateConfiguration();
        dataMap = new ConcurrentHashMap<>();
        try {
            // Modern servers know the flattened material name; older ones make Material.valueOf
            // throw IllegalArgumentException, and the fallback uses the legacy stained glass pane
            // with data value 15.
            blackStainedPane = new ItemStack(Material.valueOf("BLACK_STAINED_GLASS_PANE"));
        }catch(IllegalArgumentException e) {
            blackStainedPane = new ItemStack(Material.valueOf("STAINED_GLASS_PANE"), 1, (short) 15);
        }
        ItemMeta blackPaneMeta = blackStainedPane.getItemMeta();
        // A display name holding only the reset code makes the filler pane show no visible name.
        blackPaneMeta.setDisplayName("§r");
        blackStainedPane.setItemMeta(blackPaneMeta);
        // The type is matched ignoring case: "mysql" and "hikaricp" both select the pool,
        // "iwantmysql" selects a plain MySQL connection, and "sqlite" or any other value selects
        // SQLite. The two flags set here decide later whether connections are closed after use and
        // whether the keep-alive task runs.
        String databaseType = getFiles().getConfig().get().getString("Database.Type", "sqlite");
        if(databaseType.equalsIgnoreCase("mysql") || databaseType.equalsIgnoreCase("hikaricp")) {
            database = new Database().new HikariCP(this);
            hikariCPEnabled = true;
            mysqlEnabled = false;
        }else if(databaseType.equalsIgnoreCase("iwantmysql")) {
            database = new Database().new MySQL(this);
            hikariCPEnabled = false;
            mysqlEnabled = true;
        }else if(databaseType.equalsIgnoreCase("sqlite")) {
            database = new Database().new SQLite(this);
            hikariCPEnabled = false;
            mysqlEnabled = false;
        }else {
            LocalUtils.logp("Database type in config.yml can only be:");
            LocalUtils.logp("SQLite => Uses SQLite to save data locally.");
            LocalUtils.logp("MySQL or HikariCP => Uses an external database (RECOMMENDED FOR SERVERS)");
            LocalUtils.logp("IWantMySQL => Uses MySQL ignoring if HikariCP is available.");
            LocalUtils.logp("If using IWantMySQL you accept that connection might be SLOWER than HikariCP.");
            LocalUtils.logp("You entered '" + databaseType + "', as it's not valid plugin will use SQLite by default..");
            database = new Database().new SQLite(this);
            hikariCPEnabled = false;
            mysqlEnabled = false;
        }
        // Adds the purchased_tags column before the probe below reads a row.
        updateDatabase();
        // Probes one row to fill databaseValue. With HikariCP the try-with-resources closes the
        // connection, which returns it to the pool; the other branch leaves the shared connection
        // open.
        if(hikariCPEnabled) {
            try (Connection connection = database.getConnection(false); PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM "+getDatabase().getTable()+" LIMIT 1");
                 ResultSet resultSet = preparedStatement.executeQuery();) {
                if (resultSet.next()) {
                    try {
                        // getInt throws when the selected_filter column does not exist, and the
                        // catch turns that into value 1.
                        resultSet.getInt("selected_filter");
                        LocalUtils.logp("Database found! Everything is working as expected...");
                        databaseValue = 2;
                    } catch (Throwable e1) {
                        databaseValue = 1;
                        LocalUtils.logp("Database found! Everything is working as expected :)");
                    }
                } else {
                    databaseValue = 0;
                    LocalUtils.logp("Database is empty! This is probably the first start..");
                }
            } catch (Throwable e1) {
                databaseValue = -1;
                LocalUtils.logp("Error checking database on startup! " + e1.getMessage());
            }
        }else {
            // Same probe as above, but the connection is not closed because SQLite and plain MySQL
            // reuse one long-lived connection.
            try {
                PreparedStatement preparedStatement = database.getConnection(false).prepareStatement("SELECT * FROM "+getDatabase().getTable()+" LIMIT 1");
                ResultSet resultSet = preparedStatement.executeQuery();
                if (resultSet.next()) {
                    try {
                        resultSet.getInt("selected_filter");
                        LocalUtils.logp("Database found! Everything is working as expected...");
                        databaseValue = 2;
                    } catch (Throwable e1) {
                        databaseValue = 1;
                        LocalUtils.logp("Database found! Everything is working as expected.");
                    }
                } else {
                    databaseValue = 0;
                    LocalUtils.logp("Database is empty! This is probably the first start..");
                }
            } catch (Throwable e1) {
                databaseValue = -1;
                LocalUtils.logp("Error checking database on startup! " + e1.getMessage());
            }
        }
        // loadBooks runs before reloadMessages sets debugMode from the config, so on the first
        // enable its debug logging sees the field's initial false.
        loadBooks();
        reloadMessages();
        vaultSupport = setupEconomy();

        loadTags();
        List<String> aliases = getFiles().getConfig().get().getStringList("Options.Aliases");
        // The command is registered under the aliases from Options.Aliases; the listeners below
        // are created after the tags exist.
        mainCommand = new MainCommand(this, aliases); //command
        messages = new Messages(this); //messages
        permissions = new Permissions(this); //permissions
        clickListener = new ClickListener(this); //inventory click listener
        connectionListener = new ConnectionListener(this); //connection listener
        chatListener = new ChatListener(this); //chat listener
        // The ItemsAdder listener is only created when that plugin is present, and any Throwable
        // while creating it is logged so enabling continues.
        if(Bukkit.getPluginManager().getPlugin("ItemsAdder")!=null) {try {new ItemsAdderListener(this);}catch(Throwable e1) {
            LocalUtils.logp("[ItemsAdder] Error starting ItemsAdderListener class..");
        }}

        // The PlaceholderAPI expansion is registered under the identifier "alonsotags" only when
        // PlaceholderAPI support is detected.
        if(pluginUtils.isPlaceholderApiSupported()) placeholderAPIHook = new PlaceholderAPIHook(this, "alonsotags"); //PAPI

        // bStats evaluates each chart's lambda when it submits data, so these values reflect
        // server state at that time rather than at enable time.
        if(bStatsID != 0) {
            Metrics metrics = new Metrics(this, bStatsID);
            metrics.addCustomChart(new SimplePie("server_type", () -> LocalUtils.firstCase(AlonsoUtils.serverType.name())));
            metrics.addCustomChart(new SimplePie("protocollib_hooked", () -> pluginUtils.isProtocolLibSupported() ? "Yes" : "No"));
            metrics.addCustomChart(new SimplePie("placeholderapi_hooked", () -> pluginUtils.isPlaceholderApiSupported() ? "Yes" : "No"));
            metrics.addCustomChart(new SimplePie("nbtapi_hooked", () -> pluginUtils.isNbtApiSupported() ? "Yes" : "No"));
            // Added 1200 ticks later (one minute at 20 ticks per second) so that plugins loaded
            // after this one are counted too. Each plugin whose author list contains the fixed
            // author name, other than this plugin, counts with value 1.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                metrics.addCustomChart(new AdvancedPie("plugins_from_sampledev", () -> {
                    Map<String, Integer> pluginsFromSelneBex = new HashMap<>();
                    for (Plugin registeredPlugin : getServer().getPluginManager().getPlugins()) {
                        if (registeredPlugin.getDescription().getAuthors().contains("SampleDev") && !registeredPlugin.getName().equalsIgnoreCase(getDescription().getName()))
                            pluginsFromSelneBex.put(registeredPlugin.getName(), 1);
                    }
                    return pluginsFromSelneBex;
                }));
            }, 1200L);
        }

        // The updater is created only when update checks are enabled; the permission and message
        // passed to it may be null when those keys are missing.
        if(getFiles().getConfig().get().getBoolean("Updates.Check-updates", true))
            updater = new AlonsoUtils.Updater(this,resourceID, getFiles().getConfig().get().getBoolean("Updates.Notify-updates", true), getFiles().getConfig().get().getString("Updates.Permission", null), getFiles().getConfig().get().getString("Updates.Message", null));

        // Loads data for players already online, as after a server reload; it needs
        // connectionListener, which was created above.
        loadPlayers();

        // The BungeeCord messaging channel is registered only when BungeeUtils reports it as
        // available.
        if(BungeeUtils.isAvailable()) {
            BungeeUtils.registerChannel();
        }
    }

    /**
     * Tries to add the purchased_tags column on each start. A failure whose message contains
     * "duplicate" is logged as the column already existing, any other SQLException is logged as an
     * error, and enabling goes on either way.
     */
    private void updateDatabase() {
        // A pooled HikariCP connection is closed after use to return it; the others stay open.
        try (Connection pooledConnection = hikariCPEnabled ? getDatabase().getConnection(false) : null) {
            // Uses the pooled connection when HikariCP is active, otherwise the shared connection
            // from getDatabase.
            PreparedStatement preparedStatement = (pooledConnection != null ? pooledConnection : getDatabase().getConnection(false)).prepareStatement("ALTER TABLE "+getDatabase().getTable()+" ADD COLUMN purchased_tags VARCHAR(8000) DEFAULT ''");
            preparedStatement.executeUpdate();
            LocalUtils.logp("Successfully added 'purchased_tags' column in database!");
        } catch (SQLException e1) {
            // Lowercasing the message makes the "duplicate" check ignore case.
            if(e1.getMessage().toLowerCase().contains("duplicate"))
                LocalUtils.logp("Column called 'purchased_tags' already exists. Skipping..");
            else
                LocalUtils.logp("Error creating column called 'purchased_tags': " + e1.getMessage());
            if(debugMode) {
                LocalUtils.logp("The following stacktrace is because of you have debug mode enabled. IGNORE! THIS IS NOT AN ERROR!");
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when Vault is installed, an Economy service is registered and its provider
     * is not null; the result is stored in vaultSupport and the provider in economy.
     */
    private boolean setupEconomy() {
        if ((getServer().getPluginManager().getPlugin("Vault") == null)) {
            LocalUtils.logp("Vault not found! Hooking..");
            return false;
        }else {
            LocalUtils.logp("Vault found! Hooking..");
        }
        // Vault can be installed without any economy plugin registering a provider, so a null
        // registration is handled on its own.
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            LocalUtils.logp("Vault couldn't be hooked correctly. Skipping..");
            return false;
        }
        economy = rsp.getProvider();
        return economy != null;
    }

    /**
     * Delegates each online player to connectionListener.loadPlayer, so connectionListener must
     * already exist.
     */
    private void loadPlayers() {
        for(Player onlinePlayer : getServer().getOnlinePlayers()) {
            connectionListener.loadPlayer(onlinePlayer);
        }
    }

    /**
     * Any value other than -1, 0 or 1 maps to "Successfully found"; the probe in onEnable only
     * ever sets 2 beyond those.
     */
    public String getDatabaseValue() {
        if(databaseValue == -1) return "Unknown";
        if(databaseValue == 0) return "Empty";
        if(databaseValue == 1) return "Normal";
        return "Successfully found";
    }

    /**
     * True only while loadTags rebuilds the maps, so other code can check whether tags are being
     * reloaded.
     */
    public boolean loadingTags = false;
    /**
     * Replaces both maps with new instances instead of clearing them, so a caller still holding a
     * map from an earlier getter call keeps the old contents.
     */
    public void loadTags() {
        loadingTags = true;
        // Page 1 is always created, even when no tag loads, so openTags always finds at least one
        // page.
        tagSlotPagesMap = new HashMap<>();
        tagSlotPagesMap.put(1, new TreeMap<>());
        tagsMap = new HashMap<>();
        ConfigurationSection tagsSection = getFiles().getTags().get().getConfigurationSection("Tags");
        // Rows 1 to 4, columns 1 to 7 of a 54-slot menu: 4 × 7 = 28 slots per page, indexed 0 to
        // 27 below.
        int[] tagsSlots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43}; //28 slots per page
        boolean hasDyeableOption = false;
        LocalUtils.logp("Config files are (re)loading.. Timestamp: "+getStartTime()+" | "+getStopTime());
        // Tags take slots in the order getKeys returns the identifiers, so a tag's page and slot
        // depend on its position in the file.
        for(String tagIdentifier : tagsSection.getKeys(false)) {
            LocalUtils.logp("Loading '" + tagIdentifier + "' tag..");
            ConfigurationSection tagSection = tagsSection.getConfigurationSection(tagIdentifier);
            //load ItemStack
            String materialString = tagSection.getString("Material", "CUSTOM_HEAD");
            ItemType itemType;
            ItemStack baseItem;
            // Three cases, with CUSTOM_HEAD as the default: "random" picks any item material,
            // "custom_head" builds a textured head, and anything else is looked up as a material
            // name.
            if(materialString.equalsIgnoreCase("random")) {
                itemType = ItemType.ITEMSTACK;
                // Picks a random Material, then retries until it can be held as an item, because
                // many materials are blocks or technical types.
                Material randomMaterial = Material.values()[ThreadLocalRandom.current().nextInt(Material.values().length)];
                // Servers up to 1.12 lack Material.isItem, so the candidate is put into a
                // throwaway inventory and read back; materials that are not items come back null
                // or AIR, and another candidate is drawn.
                if(pluginUtils.getServerVersion().isOlderEqualThan(AlonsoUtils.ServerVersion.v1_12)) {
                    Inventory testInventory = Bukkit.createInventory(null, 9, "§8SampleDev");
                    boolean found = false;
                    while(!found) {
                        ItemStack testItem = new ItemStack(randomMaterial);
                        testInventory.setItem(0, testItem);
                        ItemStack checkItem = testInventory.getItem(0);
                        if(checkItem != null && checkItem.getType() != Material.AIR) {
                            LocalUtils.logp("Random material is "+randomMaterial.name()+" and passed inventory test..");
                            found = true;
                        }else {
                            LocalUtils.logp("Random material didn't pass inventory test: "+randomMaterial.name()+". Searching other..");
                            randomMaterial = Material.values()[ThreadLocalRandom.current().nextInt(Material.values().length)];
                        }
                    }
                    LocalUtils.logp("Selected material is: "+randomMaterial.name());
                }else {
                    // Newer servers can use isItem directly; AIR is also excluded.
                    while(randomMaterial == Material.AIR || !randomMaterial.isItem()) {
                        randomMaterial = Material.values()[ThreadLocalRandom.current().nextInt(Material.values().length)];
                    }
                }
                baseItem = new ItemStack(randomMaterial);
            }else if(materialString.equalsIgnoreCase("custom_head")) {
                itemType = ItemType.CUSTOM_HEAD;
                // The head uses the section's Texture value, or a built-in default texture when
                // the key is missing.
                baseItem = ItemUtils.buildHead(tagSection.getString("Texture", "ewogICJ0aW1lc3RhbXAiIDogMTU5NDQ0NjkyMDI5NiwKICAicHJvZmlsZUlkIiA6ICJlMWMxYTE5NDdlODY0MTRmODZiYjQyZDgyYTIxY2ZiOCIsCiAgInByb2ZpbGVOYW1lIiA6ICJBbG9uc29BbGlhZ2EiLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTY4YWE3NGNjODg1NzgwNjBkMGZlM2JkOTA4YjM0ZjY5ZjEyZTA3ZjFmODljNWRkYzE1ZTZiZjYwZjA0Y2NjNiIKICAgIH0KICB9Cn0="));
            }else {
                // An unknown material skips the tag entirely: it is never put in tagsMap, so it
                // takes no page slot and later tags move up.
                Material material = LocalUtils.getMaterial(materialString);
                if(material == null) {
                    LocalUtils.logp("Material for '" + tagIdentifier + "' tag is not valid! Skipping..");
                    continue;
                }else {
                    itemType = ItemType.ITEMSTACK;
                    baseItem = new ItemStack(material);
                }
            }
            //load model data
            int customModelData = pluginUtils.isCustomModelSupported() ? Math.max(0, tagSection.getInt("Custom-model-data", 0)) : 0;
            // Custom model data is used only when the server supports it and is clamped at 0, so a
            // negative value means no model data.
            if(customModelData != 0) {
                ItemMeta baseMeta = baseItem.getItemMeta();
                baseMeta.setCustomModelData(customModelData);
                baseItem.setItemMeta(baseMeta);
            }

            //create the TagData
            PurchaseType purchaseType = PurchaseType.PERMISSION;
            // The tag text is colorized once here; setTag later copies this colored text into the
            // player's current tag.
            String tag = LocalUtils.colorize(tagSection.getString("Tag", "&7[UNNAMED]"));
            String permission = tagSection.getString("Permission", "none");
            // The value "none", in any case, becomes null, which means the tag needs no
            // permission.
            permission = permission.equalsIgnoreCase("none") ? null : permission;
            // A negative price is clamped to 0; any price above 0 switches the purchase type to
            // VAULT, so -5 ends as 0 with PERMISSION and 100 ends as VAULT.
            int price = Math.max(0, tagSection.getInt("Price", 0));
            if(price > 0) purchaseType = PurchaseType.VAULT;
            String noPermissionMessage = LocalUtils.colorize(tagSection.getString("No-permission-message", "&cYou don't have permission for this tag!"));
            String notEnoughMoneyMessage =  LocalUtils.colorize(tagSection.getString("Not-enough-money-message", "&cYou don't have enough money to purchase this tag!"));
            String displayname = LocalUtils.colorize(tagSection.getString("Displayname", "&7&lUnnamed Tag"));
            String lockedItemDisplayname = LocalUtils.colorize("&4&k&l"+ChatColor.stripColor(displayname.replace("{COLOR}","")));
            // {COLOR} is removed from the tag name but kept in the item display name. The locked
            // item is the shared baseLockedItem when the locked icon is enabled, otherwise the
            // tag's own base item.
            TagData tagData = new TagData(
                    tagIdentifier.toLowerCase(), //tagIdentifier
                    tagIdentifier, //originalTagIdentifier
                    tag, //tag
                    LocalUtils.setNullPlaceholders(displayname.replace("{COLOR}","")), //tagName
                    permission, //permission
                    price, //price
                    itemType, //itemType
                    noPermissionMessage, //noPermissionMessage
                    notEnoughMoneyMessage,
                    baseItem, //baseItem
                    lockedTagsEnabled ? baseLockedItem : baseItem, //baseLockedItem
                    LocalUtils.setNullPlaceholders(tagSection.getStringList("Lore.Locked")), //lockedLore
                    LocalUtils.setNullPlaceholders(tagSection.getStringList("Lore.Unlocked")), //unlockedLore
                    LocalUtils.setNullPlaceholders(tagSection.getStringList("Lore.Selected")), //selectedLore
                    LocalUtils.setNullPlaceholders(displayname), //itemDisplayname
                    LocalUtils.setNullPlaceholders(lockedTagsObfuscated ? lockedItemDisplayname : displayname),
                    purchaseType
            );
            // Page and slot come from the map size after this insert, so they follow the order of
            // distinct identifiers stored so far.
            tagsMap.put(tagIdentifier.toLowerCase(), tagData);
            // With 28 slots per page, sizes 1 to 28 give page 1 and size 29 gives page 2, since
            // ceil(29/28) = 2.
            int page = (int) Math.ceil(tagsMap.size()/28d);
            if(!tagSlotPagesMap.containsKey(page)) {
                tagSlotPagesMap.put(page, new TreeMap<>());
            }
            TreeMap<Integer,TagData> pagedTreeMap = tagSlotPagesMap.get(page);
            // The 1-based count becomes a 0-27 index: size 29 gives index 0, which places the tag
            // in slot 10 of page 2.
            int indexSlot = (tagsMap.size()-1)%28;
            pagedTreeMap.put(tagsSlots[indexSlot], tagData);
            // Only records whether any tag uses the Dyeable or Default-color keys, so a notice can
            // be logged after the loop; nothing else reads those keys here.
            hasDyeableOption = tagSection.contains("Dyeable") || tagSection.contains("Default-color") || hasDyeableOption;
        }
        LocalUtils.logp("Successfully loaded "+tagsMap.size()+" tags!");
        // A notice is logged once after all tags are read, not once per tag.
        if(hasDyeableOption) {
            LocalUtils.logp("===========================================================================");
            LocalUtils.logp("Looks like some tags attempt to load premium options. If you want");
            LocalUtils.logp("to use those options consider purchasing AlonsoTags Pro.");
            LocalUtils.logp("Purchase it on SpigotMC here: https://author.example/TagsPro");
            LocalUtils.logp("===========================================================================");
        }
        loadingTags = false;
    }

    /**
     * Closes open menus, writes every modified player with a single connection, and then closes
     * the database.
     */
    @Override public void onDisable() {
        if(BungeeUtils.isAvailable()) BungeeUtils.unregisterChannel();
        // Menus are closed before saving so no player keeps a tag menu open once the plugin is
        // disabled.
        closeInventories();
        if(database != null) {
            // With HikariCP the try-with-resources returns the connection to the pool; the other
            // branch leaves the shared connection for closeConnection below.
            if(hikariCPEnabled) {
                try (Connection connection = database.getConnection(false)) {
                    for (PlayerData playerData : dataMap.values())
                        if (playerData.isModified())
                            connectionListener.savePlayerWithConnection(connection, playerData);
                } catch (Throwable e) {
                    LocalUtils.logp("&cCouldn't save players in database on stop: " + e.getMessage());
                }
            }else {
                try {
                    Connection connection = database.getConnection(false);
                    for (PlayerData playerData : dataMap.values())
                        if (playerData.isModified())
                            connectionListener.savePlayerWithConnection(connection, playerData);
                } catch (Throwable e) {
                    LocalUtils.logp("&cCouldn't save players in database on stop: " + e.getMessage());
                }
            }
            // Runs after both save branches, whether or not saving threw.
            database.closeConnection(true);
        }
        AlonsoUtils.sendDisableText();
    }

    /**
     * A player is closed only when the top inventory's holder is a TagHolder, which marks the
     * menus built by openTags. If checking throws, the inventory is closed anyway.
     */
    private void closeInventories() {
        for(Player onlinePlayer : getServer().getOnlinePlayers()) {
            try {
                if (onlinePlayer.getOpenInventory().getTopInventory().getHolder() instanceof TagHolder)
                    onlinePlayer.closeInventory();
            }catch (Throwable e) {
                onlinePlayer.closeInventory();
            }
        }
    }

    /**
     * Returns this plugin instance for code written against the AlonsoPlugin interface.
     */
    @Override public AlonsoTags getMain() {
        return this;
    }

    /**
     * Rereads every config-driven setting, rebuilds the menu items and restarts the timers. Menus
     * are closed first because slots and items may change.
     */
    public void reloadMessages() {
        closeInventories();
        // Options.Debug defaults to false and Options.Log-mode to true when the keys are missing.
        debugMode = getFiles().getConfig().get().getBoolean("Options.Debug", false);
        logMode = getFiles().getConfig().get().getBoolean("Options.Log-mode", true);
        // Both options need PlaceholderAPI: without it they stay false whatever the config says.
        chatCompatibility = pluginUtils.isPlaceholderApiSupported() && getFiles().getConfig().get().getBoolean("Options.Compatibility.Chat", false);
        parseOutput = pluginUtils.isPlaceholderApiSupported() && getFiles().getConfig().get().getBoolean("Options.Tag.Parse-output", false);
        // Options.Data-delay is clamped so a negative delay becomes 0.
        joinDelay = Math.max(0, getFiles().getConfig().get().getInt("Options.Data-delay", 20));

        //START - Player Slot ItemStack
        ConfigurationSection configurationSection = getFiles().getConfig().get().getConfigurationSection("Items.Player");
        // "PLAYER" leaves the item null, which makes buildPlayerHeadItem use the viewing player's
        // own skull instead of a template.
        if(configurationSection.getString("Active.Material", "PLAYER").equalsIgnoreCase("player")) {
            playerHeadActiveItem = null;
        }else {
            // "custom_head" is not built for this item and is replaced by a book; any other name
            // goes through findMaterial, which falls back to COBBLESTONE.
            String materialString = configurationSection.getString("Active.Material", "COBBLESTONE");
            if (materialString.equalsIgnoreCase("custom_head")) {
                LocalUtils.logp("Material type for Items.Player.Active is 'CUSTOM_HEAD'. This is only available in Pro version!");
                LocalUtils.logp("Purchase it from spigotmc on https://author.example/TagsPro");
                LocalUtils.logp("Using book material by default..");
                playerHeadActiveItem = new ItemStack(LocalUtils.findMaterial("BOOK", "COBBLESTONE"));
            }else {
                playerHeadActiveItem = new ItemStack(LocalUtils.findMaterial(materialString, "COBBLESTONE"));
            }
            ItemMeta meta = playerHeadActiveItem.getItemMeta();
            // As with tags, model data is clamped at 0 and applied only when the server supports
            // it.
            int modelData = pluginUtils.isCustomModelSupported() ? Math.max(0, configurationSection.getInt("Active.Custom-model-data", 0)) : 0;
            if(modelData != 0) meta.setCustomModelData(modelData);
            playerHeadActiveItem.setItemMeta(meta);
        }
        if(configurationSection.getString("Inactive.Material", "PLAYER").equalsIgnoreCase("player")) {
            playerHeadInactiveItem = null;
        }else {
            String materialString = configurationSection.getString("Inactive.Material", "COBBLESTONE");
            if (materialString.equalsIgnoreCase("custom_head")) {
                LocalUtils.logp("Material type for Items.Player.Inactive is 'CUSTOM_HEAD'. This is only available in Pro version!");
                LocalUtils.logp("Purchase it from spigotmc on https://author.example/TagsPro");
                LocalUtils.logp("Using book material by default..");
                playerHeadInactiveItem = new ItemStack(LocalUtils.findMaterial("BOOK", "COBBLESTONE"));
            }else {
                playerHeadInactiveItem = new ItemStack(LocalUtils.findMaterial(materialString, "COBBLESTONE"));
            }
            ItemMeta meta = playerHeadInactiveItem.getItemMeta();
            int modelData = pluginUtils.isCustomModelSupported() ? Math.max(0, configurationSection.getInt("Inactive.Custom-model-data", 0)) : 0;
            if(modelData != 0) meta.setCustomModelData(modelData);
            playerHeadInactiveItem.setItemMeta(meta);
        }
        //END - Player Slot ItemStack

        playerSlot = Math.max(0, Math.min(53, getFiles().getConfig().get().getInt("Items.Player.Slot", 49)));
        // Each slot, like playerSlot above, is clamped into the 54-slot range 0 to 53, so 60
        // becomes 53 and -1 becomes 0. Overlapping slots are not checked; in openTags items placed
        // later overwrite earlier ones.
        previousSlot = Math.max(0, Math.min(53, getFiles().getConfig().get().getInt("Items.Previous-page.Slot", 45)));
        nextSlot = Math.max(0, Math.min(53, getFiles().getConfig().get().getInt("Items.Next-page.Slot", 53)));
        closeSlot = Math.max(0, Math.min(53, getFiles().getConfig().get().getInt("Items.Close.Slot", 48)));
        // The value "none", in any case, leaves closeCommand null.
        String closeCommandString = getFiles().getConfig().get().getString("Items.Close.Command", "none");
        closeCommand = closeCommandString.equalsIgnoreCase("none") ? null : new CommandData(closeCommandString);
        //in minutes, 5 is the minimum.
        keepAliveInterval = Math.max(5, getFiles().getConfig().get().getInt("Database.Keep-connection-interval", 30))*1200;
        tagDelay = Math.max(0, getFiles().getConfig().get().getInt("Options.Tag.Delay", 0));
        allowedWorlds = getFiles().getConfig().get().getStringList("Options.Allowed-worlds");
        nameTagEditEnabled = pluginUtils.hasNametagEditSupport() && getFiles().getConfig().get().getBoolean("Options.Hooks.Name-tag-edit", true);
        if(nameTagEditEnabled) LocalUtils.logp("NametagEdit was found. Hooking..");
        fillEmptySlots = getFiles().getConfig().get().getBoolean("Options.Fill-empty-slots.Enabled", true);
        closeItemEnabled = getFiles().getConfig().get().getBoolean("Options.Items.Close", true);
        closeOnSelect = getFiles().getConfig().get().getBoolean("Options.Close-on-action.Select", false);
        closeOnClear = getFiles().getConfig().get().getBoolean("Options.Close-on-action.Clear", false);
        // The filler pane is created only in onEnable and gets model data here only when the value
        // is non-zero, so setting 0 on a later reload keeps the value applied before.
        int blackStainedPaneCustomModelData = pluginUtils.isCustomModelSupported() ? Math.max(0, getFiles().getConfig().get().getInt("Options.Fill-empty-slots.Custom-model-data", 0)) : 0;
        ItemMeta frameMeta = blackStainedPane.getItemMeta();
        if(blackStainedPaneCustomModelData != 0) frameMeta.setCustomModelData(blackStainedPaneCustomModelData);
        blackStainedPane.setItemMeta(frameMeta);
        // These flags and baseLockedItem must be set before loadTags, which copies them into every
        // TagData.
        lockedTagsEnabled = getFiles().getConfig().get().getBoolean("Items.Locked-tag-icon.Enabled", false);
        lockedTagsObfuscated = getFiles().getConfig().get().getBoolean("Items.Locked-tag-icon.Obfuscate.Enabled", true);
        // Defaults to CUSTOM_HEAD, so with no Material key the locked icon is a textured head.
        baseLockedItem = buildBaseItem(getFiles().getConfig().get().getConfigurationSection("Items.Locked-tag-icon"), "CUSTOM_HEAD");
        previousItem = buildItem(getFiles().getConfig().get().getConfigurationSection("Items.Previous-page"), "ARROW");
        nextItem = buildItem(getFiles().getConfig().get().getConfigurationSection("Items.Next-page"), "ARROW");
        closeItem = buildItem(getFiles().getConfig().get().getConfigurationSection("Items.Close"), "BARRIER");
        // Minutes are converted to ticks: the default 15 gives 18000 ticks, and 0 turns auto-save
        // off.
        autoSaveInterval = Math.max(0, getFiles().getConfig().get().getInt("Options.Auto-save.Interval", 15))*1200;

        // Cancels the old timer so repeated reloads do not stack several keep-alive tasks.
        if(keepAliveTask != null) keepAliveTask.cancel();
        // keepAliveInterval is at least 5 minutes (6000 ticks, 36000 for the default 30), so it is
        // never 0 and the task depends only on plain MySQL being in use. It runs "SELECT 1"
        // asynchronously, first after one interval and then every interval.
        if(keepAliveInterval != 0 && mysqlEnabled) {
            keepAliveTask = new BukkitRunnable() {
                @Override
                public void run() {
                    if(debugMode) LocalUtils.logp("[DATABASE] Keeping connection alive..");
                    // Only the statement is closed; the connection is the shared one and stays
                    // open.
                    try (PreparedStatement preparedStatement = database.getConnection(false).prepareStatement("SELECT 1")) {
                        preparedStatement.executeQuery();
                    } catch (SQLException e) {
                        if(debugMode) {
                            LocalUtils.loge("[DATABASE] Issue keeping connection alive..");
                            e.printStackTrace();
                        }
                    }
                }
            }.runTaskTimerAsynchronously(this, keepAliveInterval, keepAliveInterval);
        }
        // The previous auto-save timer is cancelled for the same reason as the keep-alive task.
        if(autoSaveTask != null) autoSaveTask.cancel();
        // Auto-save runs off the main thread and saves only entries marked modified. Iterating a
        // ConcurrentHashMap does not throw when players join or leave meanwhile.
        if(autoSaveInterval != 0) {
            autoSaveTask = new BukkitRunnable() {
                @Override
                public void run() {
                    if (debugMode) LocalUtils.logp("[DATABASE] Auto-saving players data..");
                    // With HikariCP the borrowed connection is closed at the end of the run, which
                    // returns it to the pool.
                    if (hikariCPEnabled) {
                        try (Connection connection = database.getConnection(false)) {
                            for (PlayerData playerData : dataMap.values())
                                if (playerData.isModified())
                                    connectionListener.savePlayerWithConnection(connection, playerData);
                        } catch (Throwable e) {
                            if (debugMode) {
                                LocalUtils.logp("[DATABASE] Error saving players data...");
                                e.printStackTrace();
                                LocalUtils.logp("[DATABASE] Stacktrace above is because debug mode is enabled!");
                            } else {
                                LocalUtils.logp("[DATABASE] Error saving players data: "+e.getMessage());
                            }
                        }
                    } else {
                        // For SQLite and plain MySQL the shared connection must stay open, so it
                        // is not closed here.
                        try {
                            Connection connection = database.getConnection(false);
                            for (PlayerData playerData : dataMap.values())
                                if (playerData.isModified())
                                    connectionListener.savePlayerWithConnection(connection, playerData);
                        } catch (Throwable e) {
                            if (debugMode) {
                                LocalUtils.logp("[DATABASE] Error saving players data...");
                                e.printStackTrace();
                                LocalUtils.logp("[DATABASE] Stacktrace above is because debug mode is enabled!");
                            } else {
                                LocalUtils.logp("[DATABASE] Error saving players data: "+e.getMessage());
                            }
                        }
                    }
                }
            }.runTaskTimerAsynchronously(this, autoSaveInterval, autoSaveInterval);
        }
    }

    //Builds an item from a section using:
    // Material
    // Texture
    // Custom-model-data
    private ItemStack buildBaseItem(ConfigurationSection configurationSection, String defaultMaterial) {
        // Builds only the material, texture and model data; display name and lore are left for the
        // caller. Unknown names fall back to defaultMaterial through findMaterial.
        String materialString = configurationSection.getString("Material", defaultMaterial);
        ItemStack item;
        if(materialString.equalsIgnoreCase("custom_head")) {
            item = ItemUtils.buildHead(configurationSection.getString("Texture", "ewogICJ0aW1lc3RhbXAiIDogMTU5NDQ0NjkyMDI5NiwKICAicHJvZmlsZUlkIiA6ICJlMWMxYTE5NDdlODY0MTRmODZiYjQyZDgyYTIxY2ZiOCIsCiAgInByb2ZpbGVOYW1lIiA6ICJBbG9uc29BbGlhZ2EiLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTY4YWE3NGNjODg1NzgwNjBkMGZlM2JkOTA4YjM0ZjY5ZjEyZTA3ZjFmODljNWRkYzE1ZTZiZjYwZjA0Y2NjNiIKICAgIH0KICB9Cn0="));
        }else {
            item = new ItemStack(LocalUtils.findMaterial(materialString, defaultMaterial));
        }
        ItemMeta meta = item.getItemMeta();
        int modelData = pluginUtils.isCustomModelSupported() ? Math.max(0, configurationSection.getInt("Custom-model-data", 0)) : 0;
        if(modelData != 0) meta.setCustomModelData(modelData);
        item.setItemMeta(meta);
        return item;
    }

    //Builds an item from a section using:
    // Material
    // Displayname
    // Lore
    // Custom-model-data
    private ItemStack buildItem(ConfigurationSection configurationSection, String defaultMaterial) {
        // Unlike buildBaseItem, this has no custom head case, so "custom_head" goes through
        // findMaterial with defaultMaterial as the fallback.
        ItemStack item = new ItemStack(LocalUtils.findMaterial(configurationSection.getString("Material", defaultMaterial), defaultMaterial));
        int modelData = pluginUtils.isCustomModelSupported() ? Math.max(0, configurationSection.getInt("Custom-model-data", 0)) : 0;
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(LocalUtils.colorize(configurationSection.getString("Displayname")));
        meta.setLore(LocalUtils.colorize(configurationSection.getStringList("Lore")));
        if(modelData != 0) meta.setCustomModelData(modelData);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Clears and refills booksMap from .txt files in the books folder.
     */
    public void loadBooks() {
        // Cleared first so a reload drops books whose files were removed.
        booksMap.clear();
        File booksDirectory = new File(getDataFolder(), "books/");
        // The bundled default book is copied only when this call created the folder, so deleting
        // it while the folder exists keeps it deleted.
        if(!booksDirectory.exists()) {
            if(booksDirectory.mkdir()) {
                LocalUtils.logp("Creating datafolder '/AlonsoTags/books/ ..'");
                try {
                    saveResource("books/defaultbook.txt", false);
                } catch (Throwable ignore) {
                    LocalUtils.logp("Error saving books/defaultbook.txt: " + ignore.getMessage());
                }
            }
        }
        // listFiles returns null when the path is not a readable directory, which is logged
        // instead of failing.
        File[] files = booksDirectory.listFiles();
        if(files == null) {
            LocalUtils.logp(getDataFolder().getName()+"/books/ doesn't exist. Ignoring books..");
        }else {
            for(File f : files) {
                if(debugMode) LocalUtils.logp("Loading " + getDataFolder().getName() + "/books/"+f.getName()+"...");
                // Only files ending in ".txt" are read; the key drops those 4 characters, so
                // "news.txt" is stored as "news".
                if(f.getName().endsWith(".txt")) {
                    try {
                        // The bytes are decoded with the platform default charset.
                        String bookData = new String(Files.readAllBytes(f.toPath()));
                        // "." does not match line breaks without DOTALL, so the greedy match runs
                        // from "{pages:" to the last "}" on the same line; only the first match is
                        // used.
                        Matcher matcher = Pattern.compile("\\{pages:.*}").matcher(bookData);
                        if (matcher.find()) {
                            String res = matcher.group(0);
                            // On 1.14 and older only text exactly equal to the bundled default
                            // book is replaced; any other book is stored as read.
                            if (pluginUtils.getServerVersion().isOlderEqualThan(AlonsoUtils.ServerVersion.v1_14)) {
                                if (res.equals("{pages:['[\"\",{\"text\":\"Thanks for downloading my plugin!\\\\n\\\\nDon\\'t forget we support \",\"color\":\"dark_gray\"},{\"text\":\"PlaceholderAPI \",\"color\":\"gold\"},{\"text\":\"%player_name%\",\"color\":\"light_purple\"},{\"text\":\"!\\\\n\\\\nWanna get creative?\",\"color\":\"dark_gray\"},{\"text\":\"\\\\n\",\"color\":\"reset\"},{\"text\":\"[\\\\u274c]\",\"color\":\"dark_red\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/gamemode survival\"},\"hoverEvent\":{\"action\":\"show_text\",\"contents\":\"§cNo\"}},{\"text\":\"  \",\"color\":\"white\"},{\"text\":\"[\\\\u2714]\",\"color\":\"dark_green\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/gamemode creative\"},\"hoverEvent\":{\"action\":\"show_text\",\"contents\":\"§2Yes\"}},{\"text\":\"\\\\n\\\\n\",\"color\":\"reset\"},{\"text\":\"Don\\'t forget to rate us\",\"color\":\"dark_gray\"},{\"text\":\" \\\\u2605\\\\u2605\\\\u2605\\\\u2605\\\\u2605\",\"color\":\"gold\"},{\"text\":\" on SpigotMC!\",\"color\":\"dark_gray\"},{\"text\":\" \",\"color\":\"reset\"},{\"text\":\"Click here\",\"color\":\"dark_blue\",\"clickEvent\":{\"action\":\"open_url\",\"value\":\"https://author.example/Join\"},\"hoverEvent\":{\"action\":\"show_text\",\"contents\":\"§eClick me!\"}},{\"text\":\".\",\"color\":\"reset\"}]'],title:\"§6§lNews!\",author:\"http://author.example/discord\",display:{Lore:[\"&7Our latest news!\"]}}")) {
                                    booksMap.put(f.getName().substring(0, f.getName().length() - 4), "{pages:[\"[\\\"\\\",{\\\"text\\\":\\\"Thanks for downloading my plugin!\\\\n\\\\nDon't forget we support \\\",\\\"color\\\":\\\"dark_gray\\\"},{\\\"text\\\":\\\"PlaceholderAPI\\\",\\\"color\\\":\\\"gold\\\"},{\\\"text\\\":\\\" %player_name%\\\",\\\"color\\\":\\\"light_purple\\\"},{\\\"text\\\":\\\"\\\\n\\\\n\\\",\\\"color\\\":\\\"reset\\\"},{\\\"text\\\":\\\"Wanna get creative?\\\\n    \\\",\\\"color\\\":\\\"dark_gray\\\"},{\\\"text\\\":\\\"\\\\u2714\\\",\\\"color\\\":\\\"dark_green\\\",\\\"clickEvent\\\":{\\\"action\\\":\\\"run_command\\\",\\\"value\\\":\\\"/gamemode creative\\\"},\\\"hoverEvent\\\":{\\\"action\\\":\\\"show_text\\\",\\\"value\\\":\\\"§2Yes\\\"}},{\\\"text\\\":\\\"     \\\",\\\"color\\\":\\\"dark_gray\\\"},{\\\"text\\\":\\\"\\\\u274c\\\",\\\"color\\\":\\\"dark_red\\\",\\\"clickEvent\\\":{\\\"action\\\":\\\"run_command\\\",\\\"value\\\":\\\"/gamemode survival\\\"},\\\"hoverEvent\\\":{\\\"action\\\":\\\"show_text\\\",\\\"value\\\":\\\"§4No\\\"}},{\\\"text\\\":\\\"\\\\n\\\",\\\"color\\\":\\\"reset\\\"},{\\\"text\\\":\\\"Don't forget to rate us\\\",\\\"color\\\":\\\"dark_gray\\\"},{\\\"text\\\":\\\" \\\\u2b50\\\\u2b50\\\\u2b50\\\\u2b50\\\\u2b50\\\",\\\"color\\\":\\\"gold\\\"},{\\\"text\\\":\\\" on SpigotMC!\\\\n    \\\",\\\"color\\\":\\\"dark_gray\\\"},{\\\"text\\\":\\\"Click here!\\\",\\\"color\\\":\\\"dark_gray\\\",\\\"clickEvent\\\":{\\\"action\\\":\\\"open_url\\\",\\\"value\\\":\\\"https://author.example/discord\\\"},\\\"hoverEvent\\\":{\\\"action\\\":\\\"show_text\\\",\\\"value\\\":\\\"§9§lClick me now!\\\"}}]\"],title:\"§6§lNews!\",author:\"http://author.example/discord\",display:{Lore:[\"§7Our latest news!\"]}}"); // inside of file we have 'contents' instead of 'value' in the 'hoverEvent'.
                                } else {
                                    booksMap.put(f.getName().substring(0, f.getName().length() - 4), res);
                                }
                            } else {
                                booksMap.put(f.getName().substring(0, f.getName().length() - 4), res);
                            }
                        } else {
                            LocalUtils.logp("Error loading file "+getDataFolder().getName()+"/books/"+f.getName()+". File doesn't contain valid book!");
                        }
                    } catch (Throwable e1) {
                        if(debugMode) {
                            LocalUtils.logp("Error loading file "+getDataFolder().getName()+"/books/"+f.getName()+". Stacktrace below is due to enabled debug mode.");
                            e1.printStackTrace();
                        }else LocalUtils.logp("Error loading file "+getDataFolder().getName()+"/books/"+f.getName()+". Error: "+e1.getMessage());
                    }
                }else {
                    LocalUtils.logp("File "+getDataFolder().getName()+"/books/"+f.getName()+" is not valid book file. Skipping..");
                }
            }
            // An empty map after scanning is only logged; the books feature needs NBTAPI, hence
            // the reminder.
            if(booksMap.isEmpty()) {
                LocalUtils.logp("Couldn't load any book from "+getDataFolder().getName()+"/books/ folder. Skipping books..");
            }else {
                if(!pluginUtils.isNbtApiSupported()) LocalUtils.logp("Remember that NBTAPI is necessary for books feature! Download on https://author.example/NBTAPI");
                LocalUtils.logp("Successfully loaded "+booksMap.size()+" books!");
            }
        }
    }

    /**
     * Returns the live map, not a copy; since loadTags swaps in a new map, a reference kept across
     * a reload goes stale.
     */
    public HashMap<Integer, TreeMap<Integer,TagData>> getTagSlotPagesMap() {
        return tagSlotPagesMap;
    }

    /**
     * Also the live map, keyed by lower-case identifier.
     */
    public HashMap<String,TagData> getTagsMap() {
        return tagsMap;
    }

    public Database.Data getDatabase() {
        return database;
    }

    /**
     * The live map, which the asynchronous auto-save also iterates.
     */
    public ConcurrentHashMap<UUID,PlayerData> getDataMap() {
        return dataMap;
    }

    /**
     * Null until onEnable has started.
     */
    public static AlonsoTags getInstance() {
        return instance;
    }

    /**
     * Set as the config file header when updateConfiguration saves changes.
     */
    public final String HEADER = "              _   _                 _____                        Our plugins: https://author.example/plugins\n" +
            "             /_\\ | |___ _ _  ___ __|_   _|_ _ __ _ ___           Support server: https://author.example/discord\n" +
            "            / _ \\| / _ \\ ' \\(_-</ _ \\| |/ _` / _` (_-<           Youtube: https://author.example/play\n" +
            "           /_/ \\_\\_\\___/_||_/__/\\___/|_|\\__,_\\__, /__/           Test server: plugins.author.example\n" +
            "                                by SampleDev |___/               Twitch: https://author.example/twitch\n" +
            "      Considering donating? https://author.example/donate      Want even more features? Consider purchasing Pro version on https://author.example/TagsPro\n" +
            " ======================================================================================================================================\n" +
            " |              Downloaded this jar in a server setup? Tell the author he is NOT allowed to upload someone else work!                 |\n" +
            " |   Update to latest version as soon as possible. Support WON'T be given when using old versions. Specially from downloaded setups.  |\n" +
            " | Remember: Support is only provided for .jar files downloaded DIRECTLY from spigotmc.org! Other files will be considered as invalid |\n" +
            " |        as they are NOT the same .jar file the developer (me) uploaded and I cannot guarantee that the file is safe or not.         |\n" +
            " |                   If you have issues with setup configs. Tell the setup author to update his config file.                          |\n" +
            " |                         Download original plugin directly from https://author.example/Tags                                 |\n" +
            " ======================================================================================================================================";

    /**
     * Nothing is written unless Updates.Auto-update-configuration is already true. Existing values
     * are never overwritten, and the file is saved only when at least one key was added or the old
     * update message was renamed.
     */
    private void updateConfiguration() {
        // The call comes first in each "addConfig(...) || updated" line, so every missing key is
        // added even after an earlier one set updated; "updated || addConfig(...)" would skip the
        // rest.
        if(getFiles().getConfig().get().getBoolean("Updates.Auto-update-configuration", false)) {
            boolean updated = false;
            updated = addConfig(getFiles().getConfig().get(), "Updates.Auto-update-configuration", true) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Options.Items.Close", true) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Close.Material", "BARRIER") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Close.Custom-model-data", 0) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Close.Displayname", "&cClose") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Close.Lore", Collections.emptyList()) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Options.Tag.Delay", 0) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Database.Keep-connection-interval", 30) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Options.Debug", false) || updated;
            // Old bracketed prefixes in the update message are replaced with the current name, and
            // finding either prefix counts as a change.
            String currentUpdateMessage = getFiles().getConfig().get().getString("Updates.Message");
            if(currentUpdateMessage != null && (currentUpdateMessage.contains("[BetterBackpacks]") || currentUpdateMessage.contains("[BetterTags]"))) {
                updated = true;
                if(currentUpdateMessage.contains("&3[BetterBackpacks]")) {
                    getFiles().getConfig().get().set("Updates.Message", currentUpdateMessage.replace("&3[BetterBackpacks]", "&4[AlonsoTags]"));
                }else if(currentUpdateMessage.contains("[BetterTags]")) {
                    getFiles().getConfig().get().set("Updates.Message", currentUpdateMessage.replace("[BetterTags]", "[AlonsoTags]"));
                }else {
                    getFiles().getConfig().get().set("Updates.Message", currentUpdateMessage.replace("[BetterTags]", "[AlonsoTags]").replace("[BetterBackpacks]", "[AlonsoTags]"));
                }
            }
            updated = addConfig(getFiles().getConfig().get(), "Messages.Error-purchasing", "&cUnexpected error purchasing this tag. Try again later, if problem persists contact an administrator.") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Messages.Tags.Tag-purchased", "&aYou successfully purchased tag &7{TAG_NAME}&a!") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Messages.Vault-not-available", "&cVault doesn't seem to be available in this server :(") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Player.Slot", 49) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Previous-page.Slot", 45) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Next-page.Slot", 53) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Close.Slot", 48) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Options.Close-on-action.Select", false) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Options.Close-on-action.Clear", false) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Database.Additional-url", "?useSSL=false") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Options.Aliases", Arrays.asList("alonsotag", "atags", "tags", "atag", "tag")) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Options.Compatibility.Chat", false) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Close.Command", "none") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Options.Tag.Parse-output", false) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Locked-tag-icon.Enabled", false) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Locked-tag-icon.Material", "CUSTOM_HEAD") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Locked-tag-icon.Custom-model-data", 0) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Locked-tag-icon.Texture", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDZiYTYzMzQ0ZjQ5ZGQxYzRmNTQ4OGU5MjZiZjNkOWUyYjI5OTE2YTZjNTBkNjEwYmI0MGE1MjczZGM4YzgyIn19fQ==") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Database.HikariCP.Warning", Arrays.asList("========================================================================================", "You don't need to edit this text, it's ONLY displayed in config so you can read it.", "========================================================================================", "HikariCP is experimental. Remember that only modify the following IF YOU KNOW HOW IT WORKS.", "You will not get support for HikariCP configurations as 1) I'm not a HikariCP advanced user", "and 2) Customization depends on the owner and his knowledge level.", "Related to Source-properties, if you KNOW and want to add custom properties follow the format:", "Source-properties:", "  thePropertySelected1: 'theValue1'", "  thePropertySelected2: 'theValue2'", "[!] Remember to modify data only if you know what you are doing.", "Available source properties can be found here: https://author.example/HikariCP-sp", "Available source class names can be found here: https://author.example/HikariCP-cn")) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Database.HikariCP.Custom-source-class-name", "default") || updated;
            // Both default properties are added only when the whole Source-properties section is
            // missing, so a user who deleted one while keeping another does not get it back.
            if(!getFiles().getConfig().get().contains("Database.HikariCP.Source-properties")) {
                updated = addConfig(getFiles().getConfig().get(), "Database.HikariCP.Source-properties.useSSL", "false") || updated;
                updated = addConfig(getFiles().getConfig().get(), "Database.HikariCP.Source-properties.requireSSL", "false") || updated;
            }
            updated = addConfig(getFiles().getConfig().get(), "Database.HikariCP.Max-pool-size", 3) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Options.Data-delay", 20) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Options.Auto-save.Interval", 15) || updated;
            // The tags file is checked and saved on its own here, and does not affect whether
            // config.yml is saved.
            addDefaultOptionsToTags();
            updated = addConfig(getFiles().getConfig().get(), "Options.Log-mode", true) || updated;
            if(!getFiles().getConfig().get().contains("Items.Locked-tag-icon.Obfuscate.Enabled")) {
                boolean obfuscate = (getFiles().getConfig().get().isBoolean("Items.Locked-tag-icon.Obfuscate") && getFiles().getConfig().get().getBoolean("Items.Locked-tag-icon.Obfuscate"));
                updated = addConfig(getFiles().getConfig().get(), "Items.Locked-tag-icon.Obfuscate.Enabled", obfuscate) || updated;
            }
            updated = addConfig(getFiles().getConfig().get(), "Items.Player.Active.Material", "PLAYER") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Player.Active.Custom-model-data", 0) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Player.Inactive.Material", "PLAYER") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Items.Player.Inactive.Custom-model-data", 0) || updated;
            updated = addConfig(getFiles().getConfig().get(), "Messages.Data-is-loading", "&cYour data is being loaded. Try again in some seconds..") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Permissions.Tags-menu", "none") || updated;
            updated = addConfig(getFiles().getConfig().get(), "Messages.Tags-menu-no-permission", "&cYou don't have permission to access tags menu! :(") || updated;
            // The header is set and the file written only when a key was added or the message
            // renamed, so an up-to-date file is not rewritten.
            if(updated) {
                getFiles().getConfig().get().options().header(HEADER);
                getFiles().getConfig().save();
            }
            // Logged whenever auto-update is enabled, whether or not anything changed.
            LocalUtils.log(AlonsoUtils.second + "[Auto-update] §7Configuration is up-to-date!");
        }else {
            LocalUtils.logp("Configuration auto-update is not enabled!");
        }
    }

    /**
     * For each tag, adds the missing Not-enough-money-message and moves the misspelled
     * Custom-mode-data key to Custom-model-data. The tags file is saved only if something changed.
     */
    private void addDefaultOptionsToTags() {
        boolean updated = false;
        for(String tagIdentifier : getFiles().getTags().get().getConfigurationSection("Tags").getKeys(false)) {
            ConfigurationSection tagSection = getFiles().getTags().get().getConfigurationSection("Tags."+tagIdentifier);
            updated = addConfig(tagSection, "Not-enough-money-message", "&cYou don't have enough money to purchase this tag!") || updated;
            updated = fixConfig(tagSection, "Custom-mode-data", "Custom-model-data", 0) || updated;
        }
        if(updated) {
            getFiles().getTags().save();
        }
    }

    /**
     * Moves the value of toFix to toAdd and removes toFix. An existing toAdd is kept and the old
     * value dropped: {Custom-mode-data: 5} becomes {Custom-model-data: 5}, but with both present
     * the old 5 is discarded. Returns true whenever toFix existed.
     */
    private boolean fixConfig(ConfigurationSection configuration, String toFix, String toAdd, Object defaultValue) {
        if(configuration.contains(toFix)) {
            Object object = configuration.get(toFix, defaultValue);
            if(!configuration.contains(toAdd))
                configuration.set(toAdd, object);
            configuration.set(toFix, null);
            return true;
        }
        return false;
    }

    /**
     * Sets the path only when it is missing and returns whether it set it; existing values are
     * never overwritten.
     */
    private boolean addConfig(ConfigurationSection configuration, String path, Object object) {
        if(!configuration.contains(path)) {
            configuration.set(path, object);
            LocalUtils.log(AlonsoUtils.second + "[Auto-update] §7Adding default configuration in path: " + AlonsoUtils.first + path);
            return true;
        }else return false;
    }

    /**
     * Same behavior as the ConfigurationSection overload; it is the more specific match for calls
     * passing the config file itself.
     */
    private boolean addConfig(FileConfiguration configuration, String path, Object object) {
        if(!configuration.contains(path)) {
            configuration.set(path, object);
            LocalUtils.log(AlonsoUtils.second + "[Auto-update] §7Adding default configuration in path: " + AlonsoUtils.first + path);
            return true;
        }else return false;
    }

    @Override public AlonsoUtils.PluginUtils getPluginUtils() {
        return pluginUtils;
    }

    @Override public FileManager getFiles() {
        return fileManager;
    }

    @Override public JavaPlugin getPlugin() {
        return this;
    }

    /**
     * Builds the 54-slot menu for one page, opens it for the player and returns it.
     */
    public Inventory openTags(Player player, PlayerData playerData, int page) {
        // The page is clamped to 1..page count: 0 becomes 1, and 5 with 3 pages becomes 3. Page 1
        // always exists after loadTags, so the lookup below finds a map.
        page = Math.max(1, Math.min(tagSlotPagesMap.size(), page));
        // A TagHolder holding the page marks this inventory as a tag menu, which closeInventories
        // checks. The title's {PAGE} and {MAX} are replaced with the page and the page count.
        Inventory tagsInventory = Bukkit.createInventory(new TagHolder(page), 54, LocalUtils.fixInventoryTitle(messages.tagsTitle.replace("{PAGE}", String.valueOf(page)).replace("{MAX}", String.valueOf(getTagSlotPagesMap().size()))));
        TreeMap<Integer, TagData> tagsTreeMap = tagSlotPagesMap.get(page);
        // The previous arrow appears on every page but the first, and the next arrow on every page
        // but the last.
        if(page != 1) tagsInventory.setItem(previousSlot, previousItem);
        if(page != tagSlotPagesMap.size() && tagSlotPagesMap.size() != 0) tagsInventory.setItem(nextSlot, nextItem);
        // Controls are placed before the tags, so a tag sharing a control's slot overwrites the
        // control.
        tagsInventory.setItem(playerSlot, buildPlayerHeadItem(player, playerData));
        if(closeItemEnabled) tagsInventory.setItem(closeSlot, closeItem);
        if(playerData.hasEnabledTag()) {
            // Each slot takes the first state that matches: selected if its identifier equals the
            // enabled one (ignoring case), unlocked if bought, locked if it has a price and was
            // not bought, locked if its permission is missing, otherwise unlocked. A priced tag
            // the player already bought shows as unlocked.
            for (Map.Entry<Integer, TagData> entry : tagsTreeMap.entrySet()) {
                TagData tagData = entry.getValue();
                if(tagData.getTagIdentifier().equalsIgnoreCase(playerData.getEnabledTag())) tagsInventory.setItem(entry.getKey(), tagData.getSelectedItem());
                else if(playerData.getPurchasedTags().contains(tagData.getTagIdentifier())) tagsInventory.setItem(entry.getKey(), tagData.getUnlockedItem());
                else if(tagData.isPurchasable()) tagsInventory.setItem(entry.getKey(), tagData.getLockedItem());
                else if(tagData.hasPermission() && !player.hasPermission(tagData.getPermission())) tagsInventory.setItem(entry.getKey(), tagData.getLockedItem());
                else tagsInventory.setItem(entry.getKey(), tagData.getUnlockedItem());
            }
        }else {
            // Same per-slot rules as the branch above; with no tag enabled, getEnabledTag may be
            // null, and equalsIgnoreCase(null) returns false, so no slot shows as selected.
            for (Map.Entry<Integer, TagData> entry : tagsTreeMap.entrySet()) {
                TagData tagData = entry.getValue();
                if(tagData.getTagIdentifier().equalsIgnoreCase(playerData.getEnabledTag())) tagsInventory.setItem(entry.getKey(), tagData.getSelectedItem());
                else if(playerData.getPurchasedTags().contains(tagData.getTagIdentifier())) tagsInventory.setItem(entry.getKey(), tagData.getUnlockedItem());
                else if(tagData.isPurchasable()) tagsInventory.setItem(entry.getKey(), tagData.getLockedItem());
                else if(tagData.hasPermission() && !player.hasPermission(tagData.getPermission())) tagsInventory.setItem(entry.getKey(), tagData.getLockedItem());
                else tagsInventory.setItem(entry.getKey(), tagData.getUnlockedItem());
            }
        }
        // Only frame slots still empty get the filler pane, so controls placed on frame slots stay
        // visible.
        if(fillEmptySlots) {
            for(int i : frameSlots) {
                ItemStack item = tagsInventory.getItem(i);
                if(item == null || item.getType() == Material.AIR) tagsInventory.setItem(i, blackStainedPane);
            }
        }
        // Opening happens here, so callers only need the returned inventory for further changes.
        player.openInventory(tagsInventory);
        return tagsInventory;
    }

    /**
     * Selects a tag for an online player and returns whether it was applied. The identifier must
     * match a key of tagsMap exactly, which is lower case, so "VIP" fails where "vip" works. No
     * permission or purchase check is made here.
     */
    public boolean setTag(Player player, String tagIdentifier, TagSelectEvent.Reason reason) {
        if(player != null && player.isOnline() && tagsMap.containsKey(tagIdentifier)) {
            // Data not yet cached is loaded synchronously on the calling thread; if it is still
            // absent afterwards, the call fails.
            if(!dataMap.containsKey(player.getUniqueId())) {
                connectionListener.loadPlayerSync(player);
                if(!dataMap.containsKey(player.getUniqueId())) return false;
            }
            PlayerData playerData = dataMap.get(player.getUniqueId());

            //FIRE EVENT
            TagSelectEvent tagSelectEvent = new TagSelectEvent(player, playerData.getEnabledTag(), tagIdentifier, reason, false, "default");
            // Listeners see the old and new identifiers; a cancelled event leaves the player's
            // data unchanged.
            Bukkit.getPluginManager().callEvent(tagSelectEvent);
            if(tagSelectEvent.isCancelled()) return false;

            // Stores the identifier and the colored tag text; markModified makes the next
            // auto-save or shutdown write them.
            TagData tagData = tagsMap.get(tagIdentifier);
            playerData.setEnabledTag(tagData.getTagIdentifier());
            playerData.setCurrentTag(tagData.getTag());
            playerData.markModified();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Clears the player's tag, returning false when the player is offline, has no data or has no
     * tag enabled. In that last case no event is fired.
     */
    public boolean clearTag(Player player, TagSelectEvent.Reason reason) {
        if(player != null && player.isOnline()) {
            if(!dataMap.containsKey(player.getUniqueId())) {
                connectionListener.loadPlayerSync(player);
                if(!dataMap.containsKey(player.getUniqueId())) return false;
            }
            PlayerData playerData = dataMap.get(player.getUniqueId());
            if(!playerData.hasEnabledTag()) return false;

            //FIRE EVENT
            TagSelectEvent tagSelectEvent = new TagSelectEvent(player, playerData.getEnabledTag(), null, reason, false, "default");
            // The event carries the old identifier and null as the new one; cancelling it keeps
            // the tag.
            Bukkit.getPluginManager().callEvent(tagSelectEvent);
            if(tagSelectEvent.isCancelled()) return false;

            playerData.setEnabledTag(null);
            playerData.setCurrentTag(null);
            playerData.markModified();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Sets the NametagEdit suffix only when that hook is enabled. A null tag uses the "none"
     * format; otherwise {TAG} in the format is replaced.
     */
    public void setNameTagSuffix(Player player, String currentTag, boolean isJoinEvent) {
        if(nameTagEditEnabled) {
            // On join the suffix is set from a scheduled main-thread task: on the next tick when
            // tagDelay is 0, otherwise after tagDelay ticks. Other callers set it at once on their
            // own thread.
            if(isJoinEvent) {
                if (tagDelay == 0) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            NametagEdit.getApi().setSuffix(player, currentTag == null ? messages.placeholderTagTabNone : messages.placeholderTagTabFormat.replace("{TAG}", currentTag));
                        }
                    }.runTask(this);
                } else {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            NametagEdit.getApi().setSuffix(player, currentTag == null ? messages.placeholderTagTabNone : messages.placeholderTagTabFormat.replace("{TAG}", currentTag));
                        }
                    }.runTaskLater(this, tagDelay);
                }
            }else {
                NametagEdit.getApi().setSuffix(player, currentTag == null ? messages.placeholderTagTabNone : messages.placeholderTagTabFormat.replace("{TAG}", currentTag));
            }
        }
    }

    /**
     * Looks the key up exactly as given; returns null for an unknown identifier.
     */
    public String getTag(String tagIdentifier) {
        if(tagsMap.containsKey(tagIdentifier)) return tagsMap.get(tagIdentifier).getTag();
        else return null;
    }

    /**
     * Uses the same load-on-demand step as setTag; returns null for an offline player, missing
     * data or no enabled tag.
     */
    public String getTagIdentifier(Player player) {
        if(player != null && player.isOnline()) {
            if(!dataMap.containsKey(player.getUniqueId())) {
                connectionListener.loadPlayerSync(player);
                if(!dataMap.containsKey(player.getUniqueId())) return null;
            }
            PlayerData playerData = dataMap.get(player.getUniqueId());
            return (playerData.hasEnabledTag()) ? playerData.getEnabledTag() : null;
        }else{
            return null;
        }
    }

    /**
     * Returns the stored colored tag text rather than the identifier; null in the same cases as
     * getTagIdentifier.
     */
    public String getTag(Player player) {
        if(player != null && player.isOnline()) {
            if(!dataMap.containsKey(player.getUniqueId())) {
                connectionListener.loadPlayerSync(player);
                if(!dataMap.containsKey(player.getUniqueId())) return null;
            }
            PlayerData playerData = dataMap.get(player.getUniqueId());
            return (playerData.hasEnabledTag()) ? playerData.getCurrentTag() : null;
        }else{
            return null;
        }
    }

    /**
     * False for an offline player, for data that cannot be loaded, or when no tag is enabled.
     */
    public boolean hasTag(Player player) {
        if(player != null && player.isOnline()) {
            if(!dataMap.containsKey(player.getUniqueId())) {
                connectionListener.loadPlayerSync(player);
                if(!dataMap.containsKey(player.getUniqueId())) return false;
            }
            PlayerData playerData = dataMap.get(player.getUniqueId());
            return playerData.hasEnabledTag();
        }else{
            return false;
        }
    }

    /**
     * Compares with case-sensitive equals, unlike openTags, so the identifier must match the
     * stored case, which setTag makes lower case.
     */
    public boolean hasTag(Player player, String tagIdentifier) {
        if(player != null && player.isOnline()) {
            if(!dataMap.containsKey(player.getUniqueId())) {
                connectionListener.loadPlayerSync(player);
                if(!dataMap.containsKey(player.getUniqueId())) return false;
            }
            PlayerData playerData = dataMap.get(player.getUniqueId());
            return playerData.hasEnabledTag() && playerData.getEnabledTag().equals(tagIdentifier);
        }else{
            return false;
        }
    }

    /**
     * Reads Time-start as epoch milliseconds and formats the time elapsed since then. 0 or a
     * missing key gives "Undefined", no time file gives "Negative", and no file manager gives
     * "Unknown".
     */
    public String getStartTime() {
        if(fileManager != null) {
            if (fileManager.getTime() != null) {
                long startTime = fileManager.getTime().get().getLong("Time-start", 0);
                if (startTime > 0) {
                    return LocalUtils.getDuration(new Date().getTime() - startTime, true);
                } else {
                    return "Undefined";
                }
            } else return "Negative";
        }else return "Unknown";
    }

    /**
     * Same as getStartTime, but measured from the Time-stop value.
     */
    public String getStopTime() {
        if(fileManager != null) {
            if (fileManager.getTime() != null) {
                long stopTime = fileManager.getTime().get().getLong("Time-stop", 0);
                if (stopTime > 0) {
                    return LocalUtils.getDuration(new Date().getTime() - stopTime, true);
                } else {
                    return "Undefined";
                }
            } else return "Negative";
        }else return "Unknown";
    }

    /**
     * Builds the player item: the active form when a tag is enabled, the inactive form otherwise.
     */
    public ItemStack buildPlayerHeadItem(Player player, PlayerData playerData) {
        if(playerData.hasEnabledTag()) {
            ItemStack itemStack;
            // A null template means the config chose "PLAYER", so a skull owned by the player is
            // built: by name up to 1.12, by the Player object on newer servers.
            if(playerHeadActiveItem == null) {
                itemStack = ItemUtils.getHeadBase();
                SkullMeta skullMeta = (SkullMeta) itemStack.getItemMeta();
                if(pluginUtils.getServerVersion().isOlderEqualThan(AlonsoUtils.ServerVersion.v1_12)) {
                    skullMeta.setOwner(player.getName());
                }else{
                    skullMeta.setOwningPlayer(player);
                }
                itemStack.setItemMeta(skullMeta);
            }else{
                // The configured template is cloned so the display name and lore set below do not
                // change the shared item.
                itemStack = playerHeadActiveItem.clone();
            }
            ItemMeta itemMeta = itemStack.getItemMeta();
            if(pluginUtils.isPlaceholderApiSupported()) {
                // {PLAYER} is replaced before PlaceholderAPI runs; each lore line also has {TAG}
                // replaced with the player's current colored tag.
                itemMeta.setDisplayName(PlaceholderAPI.setPlaceholders(player, messages.playerHeadActiveDisplayname.replace("{PLAYER}", player.getName())));
                itemMeta.setLore(messages.playerHeadActiveLore.stream().map(line -> PlaceholderAPI.setPlaceholders(player, line.replace("{TAG}", playerData.getCurrentTag()))).collect(Collectors.toList()));
            }else{
                itemMeta.setDisplayName(messages.playerHeadActiveDisplayname.replace("{PLAYER}", player.getName()));
                itemMeta.setLore(messages.playerHeadActiveLore.stream().map(line -> line.replace("{TAG}", playerData.getCurrentTag())).collect(Collectors.toList()));
            }
            itemStack.setItemMeta(itemMeta);
            return itemStack;
        }else{
            // Same head selection as the active branch, using the inactive template.
            ItemStack itemStack;
            if(playerHeadInactiveItem == null) {
                itemStack = ItemUtils.getHeadBase();
                SkullMeta skullMeta = (SkullMeta) itemStack.getItemMeta();
                if(pluginUtils.getServerVersion().isOlderEqualThan(AlonsoUtils.ServerVersion.v1_12)) {
                    skullMeta.setOwner(player.getName());
                }else{
                    skullMeta.setOwningPlayer(player);
                }
                itemStack.setItemMeta(skullMeta);
            }else{
                itemStack = playerHeadInactiveItem.clone();
            }
            ItemMeta itemMeta = itemStack.getItemMeta();
            if(pluginUtils.isPlaceholderApiSupported()) {
                // Inactive lore has no {TAG} to replace; lines only go through PlaceholderAPI when
                // it is present.
                itemMeta.setDisplayName(PlaceholderAPI.setPlaceholders(player, messages.playerHeadInactiveDisplayname.replace("{PLAYER}", player.getName())));
                itemMeta.setLore(messages.playerHeadInactiveLore.stream().map(line -> PlaceholderAPI.setPlaceholders(player, line)).collect(Collectors.toList()));
            }else{
                itemMeta.setDisplayName(messages.playerHeadInactiveDisplayname.replace("{PLAYER}", player.getName()));
                // Without PlaceholderAPI the configured lore list is passed to the meta as it is.
                itemMeta.setLore(messages.playerHeadInactiveLore);
            }
            itemStack.setItemMeta(itemMeta);
            return itemStack;
        }
    }
}
