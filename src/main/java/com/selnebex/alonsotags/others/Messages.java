/*
 * Loads the plugin's user-facing texts from the main config into public fields, each passed
 * through LocalUtils.colorize. The constructor fills them at once, and reloadMessages re-reads the
 * same keys when it is called again. Other classes read the fields directly; for example, the
 * placeholder hook builds its output from the None and Format pairs. Single texts come from
 * getString, and multi-line help and lore texts come from getStringList.
 */
package com.selnebex.alonsotags.others;

import com.selnebex.alonsotags.utils.AlonsoUtils.AlonsoPlugin;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

import static com.selnebex.alonsotags.utils.LocalUtils.colorize;

public class Messages {
    
    private AlonsoPlugin plugin;
    
    public String noPermission;
    public String invalidTarget;
    public String reloaded;
    public String tagsTitle;
    public String alreadySelected;
    public String tagSelected;
    public String tagCleared;
    public String tagNotSelected;
    public String pleaseReconnect;
    public String targetNotLoaded;
    public String vaultNotAvailable;
    public String errorPurchasing;
    public String tagPurchased;
    public List<String> adminHelpList;
    public List<String> userHelpList;
    public String playerHeadActiveDisplayname;
    public String playerHeadInactiveDisplayname;
    public String disabledWorld;
    public List<String> playerHeadActiveLore;
    public List<String> playerHeadInactiveLore;
    
    /**
     * Each placeholder pair works the same way: the None text is returned when a player has no
     * enabled tag or no loaded data, and the Format text is returned with {TAG} filled in.
     */
    public String placeholderTagNone;
    public String placeholderTagFormat;
    
    public String placeholderTagTabNone;
    public String placeholderTagTabFormat;
    
    public String placeholderTagChatNone;
    public String placeholderTagChatFormat;
    
    public String placeholderTagIdentifierNone;
    public String placeholderTagIdentifierFormat;
    
    public String placeholderTagScoreboardNone;
    public String placeholderTagScoreboardFormat;
    
    public String dataIsLoading;
    public String tagsMenuNoPermission;
    
    public Messages(AlonsoPlugin plugin) {
        this.plugin = plugin;
        // Filling the fields here means none is read before it holds a config value; later calls
        // to reloadMessages overwrite each field with the config's current text.
        reloadMessages();
    }
    
    public void reloadMessages() {
        // The config object is fetched once, so every key in one reload is read from the same
        // FileConfiguration that the config holder returns at this moment.
        FileConfiguration config = plugin.getFiles().getConfig().get();
        
        // These keys have no inline fallback, so Bukkit's getString returns the value from the
        // config's defaults, or null when there is none.
        noPermission = colorize(config.getString("Messages.No-permission"));
        invalidTarget = colorize(config.getString("Messages.Invalid-player"));
        reloaded = colorize(config.getString("Messages.Reloaded"));
        tagsTitle = colorize(config.getString("Messages.Tags.Title"));
        alreadySelected = colorize(config.getString("Messages.Tags.Already-selected"));
        tagSelected = colorize(config.getString("Messages.Tags.Tag-selected"));
        tagCleared = colorize(config.getString("Messages.Tags.Tag-cleared"));
        tagNotSelected = colorize(config.getString("Messages.Tags.Tag-not-selected"));
        pleaseReconnect = colorize(config.getString("Messages.Please-reconnect"));
        targetNotLoaded = colorize(config.getString("Messages.Target-not-loaded"));
        vaultNotAvailable = colorize(config.getString("Messages.Vault-not-available"));
        errorPurchasing = colorize(config.getString("Messages.Error-purchasing"));
        tagPurchased = colorize(config.getString("Messages.Tags.Tag-purchased"));
        
        // getStringList yields an empty list for a missing path, so an absent help section gives
        // no lines rather than null.
        adminHelpList = colorize(config.getStringList("Messages.Help.Admin"));
        userHelpList = colorize(config.getStringList("Messages.Help.User"));
        
        // Item texts live under the Items.Player section rather than Messages; the Active and
        // Inactive keys give the player head item's name in each state.
        playerHeadActiveDisplayname = colorize(config.getString("Items.Player.Active.Displayname"));
        playerHeadInactiveDisplayname = colorize(config.getString("Items.Player.Inactive.Displayname"));
        
        disabledWorld = colorize(config.getString("Messages.Disabled-world"));
        
        playerHeadActiveLore = colorize(config.getStringList("Items.Player.Active.Lore"));
        playerHeadInactiveLore = colorize(config.getStringList("Items.Player.Inactive.Lore"));
        
        placeholderTagNone = colorize(config.getString("Messages.Placeholders.Tag.None"));
        placeholderTagFormat = colorize(config.getString("Messages.Placeholders.Tag.Format"));
        
        placeholderTagChatNone = colorize(config.getString("Messages.Placeholders.Tag-chat.None"));
        placeholderTagChatFormat = colorize(config.getString("Messages.Placeholders.Tag-chat.Format"));
        
        placeholderTagTabNone = colorize(config.getString("Messages.Placeholders.Tag-tab.None"));
        placeholderTagTabFormat = colorize(config.getString("Messages.Placeholders.Tag-tab.Format"));
        
        placeholderTagIdentifierNone = colorize(config.getString("Messages.Placeholders.Tag-identifier.None"));
        placeholderTagIdentifierFormat = colorize(config.getString("Messages.Placeholders.Tag-identifier.Format"));
        
        placeholderTagScoreboardNone = colorize(config.getString("Messages.Placeholders.Tag-scoreboard.None"));
        placeholderTagScoreboardFormat = colorize(config.getString("Messages.Placeholders.Tag-scoreboard.Format"));
        
        // These two keys carry inline fallbacks, so a config lacking them still gives a red notice
        // text.
        dataIsLoading = colorize(config.getString("Messages.Data-is-loading","&cYour data is being loaded. Try again in some seconds.."));
    
        tagsMenuNoPermission = colorize(config.getString("Messages.Tags-menu-no-permission","&cYou don't have permission to access tags menu! :("));
    }
    
}
