/* Stand-in server: an online player. What the player would see is printed as one line starting with the name, and
   kept in received. */
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Every message, sound, title, book and plugin message becomes a printed line kept in received
 * rather than anything sent to a client; the location is fixed at 0.5, 64, 0.5 and the player is
 * never dead.
 */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final boolean playedBefore;
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private World world;
    private StandInInventory openInventory;

    public StandInPlayer(StandInServer server, String name, World world, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.uniqueId = StandInServer.uniqueId(name);
        this.world = world;
        this.playedBefore = playedBefore;
    }

    private void see(String line) {
        received.add(line);
        server.print("[" + name + "] " + line);
    }

    public StandInInventory getOpenTopInventory() { return openInventory; }

    @Override
    public String getName() { return name; }

    @Override
    public String getDisplayName() { return name; }

    @Override
    public UUID getUniqueId() { return uniqueId; }

    @Override
    public boolean isOnline() { return server.getPlayerExact(name) == this; }

    @Override
    public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public boolean isOp() { return server.isOp(uniqueId); }

    @Override
    public void setOp(boolean value) { server.setOp(name, value); }

    @Override
    public boolean hasPermission(String node) { return server.hasPermission(uniqueId, node); }

    @Override
    public Location getLocation() { return new Location(world, 0.5, 64, 0.5); }

    @Override
    public World getWorld() { return world; }

    @Override
    public boolean isDead() { return false; }

    @Override
    public boolean isValid() { return isOnline(); }

    @Override
    public void sendMessage(String message) { see(message); }

    @Override
    public void chat(String message) {
        if (message.startsWith("/")) {
            performCommand(message.substring(1));
            return;
        }
        // The formatted chat line is only printed to the console, not sent to other players as on
        // Bukkit.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, this, message);
        event.setFormat(server.chatFormat);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) server.print("[Chat] " + String.format(event.getFormat(), getDisplayName(), event.getMessage()));
    }

    @Override
    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        see("sound " + sound + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        see("sound " + sound + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        see("sound " + sound + " category " + category + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        see("title '" + title + "' subtitle '" + subtitle + "'");
    }

    @Override
    public void openBook(ItemStack book) {
        // Reads title, author and pages from the NBT tag map, not from BookMeta; an item whose
        // meta is not a StandInItemMeta fails the cast.
        Map<String, Object> tag = ((StandInItemMeta) book.getItemMeta()).getTag();
        see("book '" + tag.get("title") + "' by " + tag.get("author") + " pages " + tag.get("pages"));
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Plugin " + source.getName() + " tried to send on the unregistered channel " + channel);
        List<String> parts = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) parts.add(in.readUTF());
        } catch (IOException e) {
            parts.add("(" + message.length + " bytes)");
        }
        see("plugin message on " + channel + " from " + source.getName() + ": " + parts);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                see((position == ChatMessageType.ACTION_BAR ? "action bar " : "") + TextComponent.toLegacyText(components));
            }
        };
    }

    @Override
    public InventoryView getOpenInventory() {
        // With nothing open, a new 9-slot Crafting inventory stands in on each call, where
        // Bukkit's player crafting view has 5 slots.
        StandInInventory top = openInventory != null ? openInventory : new StandInInventory(null, 9, "Crafting");
        return new InventoryView() {
            @Override
            public Inventory getTopInventory() { return top; }

            @Override
            public HumanEntity getPlayer() { return StandInPlayer.this; }

            @Override
            public String getTitle() { return top.getTitle(); }
        };
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openInventory = (StandInInventory) inventory;
        see("opened inventory '" + openInventory.getTitle() + "' (" + inventory.getSize() + " slots)");
        return getOpenInventory();
    }

    @Override
    public void closeInventory() {
        if (openInventory == null) return;
        see("closed inventory '" + openInventory.getTitle() + "'");
        openInventory = null;
    }
}
