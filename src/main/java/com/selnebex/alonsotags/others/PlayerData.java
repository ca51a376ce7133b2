/*
 * Holds one player's tag state: the identifier of the enabled tag, the tag text currently shown
 * and the purchased tag identifiers. Setting the current tag also pushes it to the plugin's name
 * tag suffix. A modified flag is raised by markModified and updatePermission and lowered by
 * markUpdated. It lets callers tell whether the state changed since it was last marked updated.
 */
package com.selnebex.alonsotags.others;

import com.selnebex.alonsotags.AlonsoTags;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public class PlayerData {

    private Player player;
    private UUID uuid;
    private String enabledTag;
    private String currentTag;
    private List<String> purchasedTags;
    
    private boolean modified = false;

    public PlayerData(Player player, String enabledTag, String currentTag, List<String> purchasedTags) {
        this.player = player;
        this.uuid = player.getUniqueId();
        this.enabledTag = enabledTag;
        this.currentTag = currentTag;
        this.purchasedTags = purchasedTags;

        // A non-null current tag is applied again through the join variant of setCurrentTag, so
        // the suffix is set as the data is created; null makes no suffix call.
        if(currentTag != null) {
            setCurrentTag(currentTag,true);
        }
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public boolean hasEnabledTag() {
        return enabledTag != null;
    }

    public String getEnabledTag() {
        return enabledTag;
    }

    public void setEnabledTag(String enabledTag) {
        this.enabledTag = enabledTag;
    }

    public boolean isModified() {
        return this.modified;
    }

    public void markModified() {
        this.modified = true;
    }

    public void markUpdated() {
        this.modified = false;
    }

    public String getCurrentTag() {
        return currentTag;
    }

    public void setCurrentTag(String currentTag) {
        // The plain setter is the non-join variant.
        setCurrentTag(currentTag,false);
    }

    public void setCurrentTag(String currentTag, boolean isJoinEvent) {
        this.currentTag = currentTag;
        AlonsoTags.getInstance().setNameTagSuffix(this.player,currentTag,isJoinEvent);
    }

    /**
     * Returns the same list object passed to the constructor, so changes through it alter this
     * data.
     */
    public List<String> getPurchasedTags() {
        return purchasedTags;
    }

    /**
     * Clears the enabled tag when it is not purchased and its permission is missing, and marks the
     * data modified only then. Tags absent from the tags map are kept.
     */
    public void updatePermission() {
        if(enabledTag != null && AlonsoTags.getInstance().getTagsMap().containsKey(getEnabledTag())) {
            if(!getPurchasedTags().contains(enabledTag)) {
                TagData tagData = AlonsoTags.getInstance().getTagsMap().get(enabledTag);
                if(tagData.hasPermission() && !player.hasPermission(tagData.getPermission())) {
                    enabledTag = null;
                    markModified();
                }
            }
        }
    }
}
