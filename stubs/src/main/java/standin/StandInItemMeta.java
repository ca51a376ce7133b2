/* Stand-in server: the one item meta that stands for Bukkit's ItemMeta, SkullMeta and FireworkMeta, with the NBT tag
   that the NBTAPI stand-in writes. */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.FireworkEffect;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/**
 * One meta object plays plain, skull and firework meta at once, so a cast to SkullMeta or
 * FireworkMeta always succeeds whatever the material, unlike Bukkit, and the tag map is an extra.
 */
public class StandInItemMeta implements SkullMeta, FireworkMeta {
    private String displayName, owner;
    private List<String> lore;
    private Integer customModelData;
    private OfflinePlayer owningPlayer;
    private PlayerProfile profile;
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;
    private Map<String, Object> tag = new LinkedHashMap<>();

    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && owner == null && owningPlayer == null
                && profile == null && effects.isEmpty() && tag.isEmpty();
    }

    public Map<String, Object> getTag() { return tag; }

    @Override
    public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }

    @Override
    public String getDisplayName() { return displayName; }

    @Override
    public void setDisplayName(String name) { this.displayName = name; }

    @Override
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public boolean hasCustomModelData() { return customModelData != null; }

    /**
     * With no model data set, unboxing throws NullPointerException, where Bukkit throws
     * IllegalStateException.
     */
    @Override
    public int getCustomModelData() { return customModelData; }

    @Override
    public void setCustomModelData(Integer data) { this.customModelData = data; }

    @Override
    public String getOwner() { return owner; }

    /**
     * Always returns true and is kept apart from owningPlayer, so getOwner ignores
     * setOwningPlayer, whereas Bukkit's skull meta shares one profile between them.
     */
    @Override
    public boolean setOwner(String owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public OfflinePlayer getOwningPlayer() { return owningPlayer; }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owningPlayer = owner;
        return true;
    }

    @Override
    public PlayerProfile getOwnerProfile() { return profile; }

    @Override
    public void setOwnerProfile(PlayerProfile profile) { this.profile = profile; }

    @Override
    public void addEffects(Iterable<FireworkEffect> effects) { effects.forEach(this.effects::add); }

    @Override
    public List<FireworkEffect> getEffects() { return new ArrayList<>(effects); }

    @Override
    public int getPower() { return power; }

    @Override
    public void setPower(int power) {
        if (power < 0 || power > 255) throw new IllegalArgumentException("Power cannot be less than 0 or greater than 255");
        this.power = power;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.effects = new ArrayList<>(effects);
            copy.tag = new LinkedHashMap<>(tag);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** One line telling what a player sees of the item. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        if (displayName != null) out.append(" '").append(displayName).append("'");
        if (hasLore()) out.append(" lore ").append(lore);
        if (customModelData != null) out.append(" model ").append(customModelData);
        if (owner != null) out.append(" owner ").append(owner);
        if (owningPlayer != null) out.append(" owner ").append(owningPlayer.getName());
        if (profile != null && profile.getTextures().getSkin() != null) out.append(" texture ").append(profile.getTextures().getSkin());
        if (!effects.isEmpty()) out.append(" power ").append(power).append(" effects ").append(effects);
        if (!tag.isEmpty()) out.append(" nbt ").append(tag);
        return out.toString();
    }
}
