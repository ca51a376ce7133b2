/* Stand-in server: a player profile with its skin texture, as Bukkit's PlayerProfile and PlayerTextures. */
package standin;

import java.net.URL;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Serves as its own textures; keeps only UUID and skin URL, and getName is always null.
 */
public class StandInProfile implements PlayerProfile, PlayerTextures {
    private final UUID uniqueId;
    private URL skin;

    public StandInProfile(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public UUID getUniqueId() { return uniqueId; }

    @Override
    public String getName() { return null; }

    @Override
    public PlayerTextures getTextures() {
        StandInProfile copy = new StandInProfile(uniqueId);
        copy.skin = skin;
        return copy;
    }

    @Override
    public void setTextures(PlayerTextures textures) { this.skin = textures == null ? null : textures.getSkin(); }

    @Override
    public URL getSkin() { return skin; }

    @Override
    public void setSkin(URL skinUrl) { this.skin = skinUrl; }
}
