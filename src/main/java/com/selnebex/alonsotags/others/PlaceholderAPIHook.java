/*
 * Serves the plugin's tag data as PlaceholderAPI placeholders. The constructor logs and registers
 * the expansion, and PlaceholderAPI then calls onPlaceholderRequest with the text that follows the
 * identifier. That method tests the request in a fixed order. First come fixed info, lookups by
 * tag identifier and wrappers around other placeholders, none of which need a player. Then come
 * per-player placeholders, which combine Messages templates with the player's PlayerData from the
 * data map. Anything unmatched gives null.
 */
package com.selnebex.alonsotags.others;

import com.selnebex.alonsotags.AlonsoTags;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import static com.selnebex.alonsotags.utils.LocalUtils.addAmpersandHexFormatString;
import static com.selnebex.alonsotags.utils.LocalUtils.colorize;
import static com.selnebex.alonsotags.utils.LocalUtils.logp;
import static com.selnebex.alonsotags.utils.LocalUtils.removeAmpersandHexFormatString;
import static com.selnebex.alonsotags.utils.LocalUtils.restoreColorNodesFromLegacyString;
import static com.selnebex.alonsotags.utils.LocalUtils.restoreColorNodesFromString;

public class PlaceholderAPIHook extends PlaceholderExpansion {
    private AlonsoTags plugin;
    private String identifier;

    /**
     * Shared notice returned by every recognition_title request, translated once at construction.
     */
    private String requiresPremium = colorize("&cThis feature requires Pro version!");

    public PlaceholderAPIHook(AlonsoTags plugin, String identifier) {
        this.plugin = plugin;
        this.identifier = identifier;
        logp("PlaceholderAPI found! Hooking..");
        // Registration happens here, so constructing the hook is enough for its placeholders to
        // resolve.
        loadPlaceholders();
    }

    /**
     * Both the None and the Format texts pass through here, so a placeholder in them or in a tag
     * is filled too.
     */
    private String parseOutput(Player player, String output) {
        // With the plugin's parseOutput flag off, the text comes back untouched, so placeholders
        // inside it stay literal.
        if(plugin.parseOutput) {
            return PlaceholderAPI.setPlaceholders(player,output);
        }else{
            return output;
        }
    }

    @Override
    public String onPlaceholderRequest(Player p, String params) {
        if(params.equalsIgnoreCase("this_is_not_an_easter_egg")) return ChatColor.GOLD+"You found an easter egg!";
        if(params.equalsIgnoreCase("developer")) return "SampleAuthor";
        if(params.equalsIgnoreCase("version")) return plugin.getDescription().getVersion();
        // The seven-character prefix is cut off, so tag_of_vip gives vip; an identifier absent
        // from the tags map returns null, which PlaceholderAPI leaves unreplaced.
        if(params.startsWith("tag_of_")) {
            String identifier = params.substring(7);
            return plugin.getTagsMap().containsKey(identifier) ? colorize(PlaceholderAPI.setPlaceholders(p,plugin.getTagsMap().get(identifier).getTag())) : null;
        }
        // The 21-character prefix is stripped the same way; a known identifier gets the notice and
        // an unknown one gets null.
        if(params.startsWith("recognition_title_of_")) {
            String identifier = params.substring(21);
            return plugin.getTagsMap().containsKey(identifier) ? requiresPremium : null;
        }
        if(params.startsWith("restoreall_")) {
            // The rest is wrapped in percent signs to form another placeholder, so
            // restoreall_player_name resolves %player_name%. If parsing returns that text
            // unchanged, no expansion handled it, so it is returned as-is instead of converted.
            String fromPlaceholder = "%"+params.substring(11)+"%";
            String parsed = PlaceholderAPI.setPlaceholders(p,fromPlaceholder);
            return parsed.equals(fromPlaceholder) ? fromPlaceholder : restoreColorNodesFromString(parsed,true);
        }
        // This branch and the next two repeat that pattern. Only the prefix length differs, and it
        // must equal the literal's length (17, 16, 19); the LocalUtils converter differs too.
        if(params.startsWith("legacyrestoreall_")) {
            String fromPlaceholder = "%"+params.substring(17)+"%";
            String parsed = PlaceholderAPI.setPlaceholders(p,fromPlaceholder);
            return parsed.equals(fromPlaceholder) ? fromPlaceholder : restoreColorNodesFromLegacyString(parsed,true);
        }
        if(params.startsWith("addampersandhex_")) {
            String fromPlaceholder = "%"+params.substring(16)+"%";
            String parsed = PlaceholderAPI.setPlaceholders(p,fromPlaceholder);
            return parsed.equals(fromPlaceholder) ? fromPlaceholder : addAmpersandHexFormatString(parsed);
        }
        if(params.startsWith("removeampersandhex_")) {
            String fromPlaceholder = "%"+params.substring(19)+"%";
            String parsed = PlaceholderAPI.setPlaceholders(p,fromPlaceholder);
            return parsed.equals(fromPlaceholder) ? fromPlaceholder : removeAmpersandHexFormatString(parsed);
        }
        // The branches above also run without a player; everything below needs per-player data, so
        // a null player gives null.
        if(p == null) return null;
        if(params.equalsIgnoreCase("tag")) {
            // The Format text, with {TAG} filled by the current tag text, is used only when data
            // for this UUID is loaded and has an enabled tag; missing data falls through to the
            // None text just like having no tag.
            if(plugin.getDataMap().containsKey(p.getUniqueId())) {
                PlayerData playerData = plugin.getDataMap().get(p.getUniqueId());
                if(playerData.hasEnabledTag()) {
                    return parseOutput(p,plugin.messages.placeholderTagFormat.replace("{TAG}",playerData.getCurrentTag()));
                }
            }
            return parseOutput(p,plugin.messages.placeholderTagNone);
        }
        // tag_chat, tag_tab and tag_scoreboard follow the same steps with their own template
        // pairs.
        if(params.equalsIgnoreCase("tag_chat")) {
            if(plugin.getDataMap().containsKey(p.getUniqueId())) {
                PlayerData playerData = plugin.getDataMap().get(p.getUniqueId());
                if(playerData.hasEnabledTag()) {
                    return parseOutput(p,plugin.messages.placeholderTagChatFormat.replace("{TAG}",playerData.getCurrentTag()));
                }
            }
            return parseOutput(p,plugin.messages.placeholderTagChatNone);
        }
        if(params.equalsIgnoreCase("tag_tab")) {
            if(plugin.getDataMap().containsKey(p.getUniqueId())) {
                PlayerData playerData = plugin.getDataMap().get(p.getUniqueId());
                if(playerData.hasEnabledTag()) {
                    return parseOutput(p,plugin.messages.placeholderTagTabFormat.replace("{TAG}",playerData.getCurrentTag()));
                }
            }
            return parseOutput(p,plugin.messages.placeholderTagTabNone);
        }
        if(params.equalsIgnoreCase("tag_identifier")) {
            if(plugin.getDataMap().containsKey(p.getUniqueId())) {
                PlayerData playerData = plugin.getDataMap().get(p.getUniqueId());
                if(playerData.hasEnabledTag()) {
                    // Unlike the other tag placeholders, this one fills {TAG} with the enabled
                    // tag's identifier, not the displayed tag text.
                    return parseOutput(p,plugin.messages.placeholderTagIdentifierFormat.replace("{TAG}",playerData.getEnabledTag()));
                }
            }
            return parseOutput(p,plugin.messages.placeholderTagIdentifierNone);
        }
        if(params.equalsIgnoreCase("tag_scoreboard")) {
            if(plugin.getDataMap().containsKey(p.getUniqueId())) {
                PlayerData playerData = plugin.getDataMap().get(p.getUniqueId());
                if(playerData.hasEnabledTag()) {
                    return parseOutput(p,plugin.messages.placeholderTagScoreboardFormat.replace("{TAG}",playerData.getCurrentTag()));
                }
            }
            return parseOutput(p,plugin.messages.placeholderTagScoreboardNone);
        }
        // Recognition title placeholders never read player data and always return the notice.
        if(params.equalsIgnoreCase("recognition_title")) return requiresPremium;
        if(params.equalsIgnoreCase("recognition_title_chat")) return requiresPremium;
        if(params.equalsIgnoreCase("recognition_title_name_tag")) return requiresPremium;
        if(params.equalsIgnoreCase("recognition_title_scoreboard")) return requiresPremium;
        return null;
    }

    private void loadPlaceholders() {
        register();
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }
    
    @Override
    public String getAuthor() {
        return "SampleAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist(){
        return true;
    }

}
