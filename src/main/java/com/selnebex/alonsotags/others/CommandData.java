/*
 * Parses one configured action string into a typed command and later runs it for a player. Either
 * constructor sets defaults and settles the command type and connection type, then calls
 * process(). process() pre-parses the type-specific arguments into fields: sound name, volume and
 * pitch, title and subtitle, book data, and firework effects with their power and delay.
 * performCommand checks the connection type against whether the player has joined before, then
 * dispatches on the command type and resolves placeholders against that player at run time. Parsed
 * fields are written only during construction and are then read on every run.
 */
package com.selnebex.alonsotags.others;

import com.selnebex.alonsotags.AlonsoTags;
import com.selnebex.alonsotags.enums.CommandType;
import com.selnebex.alonsotags.utils.AlonsoUtils;
import com.selnebex.alonsotags.utils.BungeeUtils;
import com.selnebex.alonsotags.utils.LocalUtils;
import com.selnebex.alonsotags.utils.ProtocolLibUtils;

import de.tr7zw.nbtapi.NBTContainer;
import de.tr7zw.nbtapi.NBTItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;

public class CommandData {

	/**
	 * Shared plugin instance, read for debugMode, booksMap and as the owner of scheduled firework
	 * tasks.
	 */
	private AlonsoTags plugin = AlonsoTags.getInstance();
	/**
	 * command holds the text left after any prefixes are stripped and trimmed; title and subtitle
	 * are filled only for the title types.
	 */
	private String command,title,subtitle;
	private CommandType commandType;
	private Sound sound;
	/**
	 * Raw sound name for the custom sound types, passed to playSound as a string.
	 */
	private String customSound;
	private List<FireworkEffect> fireWorkEffects;
	/**
	 * Both default to 1.0 and keep that value whenever the matching argument is missing or not a
	 * valid float.
	 */
	private float volume,pitch;
	/**
	 * Can stay null when the three-argument constructor is given null; performCommand then runs
	 * the command for every player.
	 */
	private CommandType.ConnectionType connectionType;
	/**
	 * Raw book text taken from plugin.booksMap; it stays null unless the type is BOOK and a book
	 * matched.
	 */
	private String bookData;
	private SoundCategory soundCategory;
	/**
	 * Set only when a category was parsed, so performCommand knows soundCategory holds a usable
	 * value.
	 */
	private boolean soundCategorySpecified;
	/**
	 * power is clamped to 0..20 and delay to 0..100 scheduler ticks; the defaults are 1 and 5.
	 */
	private int power,delay;
	
	/**
	 * Takes an already-known type instead of reading prefixes from the text; command must not be
	 * null because it is trimmed right away.
	 */
	public CommandData(String command, CommandType commandType, CommandType.ConnectionType connectionType) {
		this.title="";
		this.subtitle="";
		this.sound=null;
		this.customSound=null;
		this.fireWorkEffects=new ArrayList<>();
		this.volume=1.0f;
		this.pitch=1.0f;
		this.bookData=null;
		this.soundCategorySpecified=false;
		this.power=1;
		this.delay=5;
		this.command=command.trim();
		// A null type falls back to PLAYER, so the text is run as a command by the player.
		this.commandType = commandType==null?CommandType.PLAYER:commandType;
		this.connectionType = connectionType;
		// The result only picks which debug line is logged; the object is still usable when
		// process() fails.
		if(process()) {
			if(plugin.debugMode)LocalUtils.logp("Successfully loaded command '"+this.command+"&r&7' with type '"+this.commandType.name()+"'!");
		}else {
			if(plugin.debugMode)LocalUtils.logp("Couldn't load command '"+this.command+"&r&7' with type '"+this.commandType.name()+"'!");
		}
	}

	/**
	 * Returns false only for BOOK when no book matched; every other type returns true and falls
	 * back to defaults for parts it cannot parse. Types not handled here keep command unchanged.
	 */
	private boolean process() {
		if(commandType==CommandType.SOUND_BROADCAST || commandType==CommandType.SOUND || commandType==CommandType.SOUND_WORLD_BROADCAST) {
			// Comma-separated name, volume, pitch; for example "<name>, 0.5, 2" gives volume 0.5
			// and pitch 2.0, and a lone name keeps both at 1.0.
			String[] args = command.split(",");
			// The second argument is the value used when the name cannot be resolved.
			sound = LocalUtils.getSound(args[0].trim(), Sounds.LEVEL_UP.getSound());
			if(args.length>=2) {
				try {
					volume=Float.parseFloat(args[1].trim());
				}catch(Throwable ex) {}
				if(args.length>=3) {
					try {
						pitch=Float.parseFloat(args[2].trim());
					}catch(Throwable ex) {}
				}
			}
		}else if(commandType==CommandType.CUSTOM_SOUND_BROADCAST || commandType==CommandType.CUSTOM_SOUND || commandType==CommandType.CUSTOM_SOUND_WORLD_BROADCAST) {
			String[] args = command.split(",");
			// Taken as is, without the trim that the other arguments get.
			customSound=args[0];
			if(args.length>=2) {
				try {
					volume=Float.parseFloat(args[1].trim());
				}catch(Throwable ex) {}
				if(args.length>=3) {
					try {
						pitch=Float.parseFloat(args[2].trim());
					}catch(Throwable ex) {}
					if(args.length>=4) {
						// The category is read only when a fourth part exists and the server
						// supports categories. valueOf needs an exact, case-sensitive match of the
						// untrimmed text; on failure the flag stays false.
						if(LocalUtils.isSoundCategoryAvailable()) {
							try {
								soundCategory=SoundCategory.valueOf(args[3]);
								soundCategorySpecified=true;
							}catch(Throwable ex) {}
						}
					}
				}
			}
		}else if(commandType==CommandType.TITLE || commandType==CommandType.TITLE_BROADCAST || commandType==CommandType.TITLE_WORLD_BROADCAST) {
			// Splits on "<SEPARATOR>" in any letter case; "Hi<separator>There" gives title "Hi"
			// and subtitle "There". A third part and beyond is ignored, and no separator leaves
			// the subtitle empty.
			String[] parts = command.split("(?i)<SEPARATOR>");
			title=parts[0];
			if(parts.length>=2) {
				subtitle = parts[1];
			}
		}else if(commandType==CommandType.BOOK){
			// The key is lowercased and has ".txt" removed, so "Rules.TXT" looks up "rules".
			this.bookData=plugin.booksMap.get(command.toLowerCase().replace(".txt", ""));
			return bookData!=null;
		}else if(commandType==CommandType.FIREWORK){
			// Parts are separated by "|", for example "power=2|delay=10|BALL:RED:BLUE:true:trail".
			// Settings parts may appear anywhere, and every other part adds one effect.
			String[] parts = command.split("\\|");
			for(String part : parts) {
				// The pattern accepts only digits, so a negative value is not a setting and falls
				// through to effect parsing. "power=25" clamps to 20, and a digit run too long for
				// an int fails to parse and gives 1.
				if(part.matches("(?i)^power=\\d+$")) {
					try {
						this.power=Math.max(0,Math.min(20,Integer.valueOf(part.replaceAll("(?i)^power=", ""))));
					}catch(Throwable ex) {
						this.power=1;
					}
					continue;
				}
				if(part.matches("(?i)^delay=\\d+$")) {
					try {
						// "delay=250" clamps to 100. An unparsable digit run sets 1 here, not the
						// default 5.
						this.delay=Math.max(0,Math.min(100,Integer.valueOf(part.replaceAll("(?i)^delay=", ""))));
					}catch(Throwable ex) {
						this.delay=1;
					}
					continue;
				}
				// Each remaining part, blank or malformed ones included, builds one effect from
				// colon-separated type:color:fade:flicker:trail.
				FireworkEffect.Builder builder = FireworkEffect.builder();
				FireworkEffect.Type type = null;
				Color color = null,fade = null;
				boolean flicker = false, trail = false;
				String[] data = part.split(":");
				if(data.length>=1) {
					try {
						// valueOf needs the exact, case-sensitive enum name; anything else leaves
						// type null and the effect uses CREEPER below.
						type = FireworkEffect.Type.valueOf(data[0]);
					}catch(Throwable ex) {}
					if(data.length>=2) {
						color = LocalUtils.getColor(data[1]);
						if(data.length>=3) {
							try {
								fade=LocalUtils.getColor(data[2]);
							}catch(Throwable ex) {}
							if(data.length>=4) {
								// Only "true", "yes" or "flicker", in any case, turn flicker on;
								// the trail flag reads "true", "yes" or "trail" the same way.
								flicker=data[3].equalsIgnoreCase("true") || data[3].equalsIgnoreCase("yes") || data[3].equalsIgnoreCase("flicker");
								if(data.length>=5) {
									trail=data[4].equalsIgnoreCase("true") || data[4].equalsIgnoreCase("yes") || data[4].equalsIgnoreCase("trail");
								}
							}
						}
					}
				}
				
				// Missing or unparsable values default to CREEPER with white color and white fade.
				if(type!=null)builder.with(type);else builder.with(FireworkEffect.Type.CREEPER);
				if(color!=null)builder.withColor(color);else builder.withColor(Color.WHITE);
				if(fade!=null)builder.withFade(fade);else builder.withFade(Color.WHITE);
				builder.flicker(flicker).trail(trail);
				fireWorkEffects.add(builder.build());
				if(plugin.debugMode)LocalUtils.logp("Type: "+(type==null?type:type.name())+" | Color: "+(color==null?color:color.asRGB())+" | Fade color:"+(fade==null?fade:fade.asRGB()+" | Flicker: "+flicker+" | Trail: "+trail));
				// Builds a second, identical effect only so it can be printed.
				if(plugin.debugMode)LocalUtils.logp("Successfully built firework("+builder.build().toString()+").");
			}
			// Logged whether or not debug mode is on.
			LocalUtils.logp("Successfully loaded "+fireWorkEffects.size()+" effects for fireworks!");
		}
		return true;
	}

	/**
	 * Reads an optional connection prefix and then an optional command type prefix from the text
	 * itself.
	 */
	public CommandData(String command) {
		this.title="";
		this.subtitle="";
		this.sound=null;
		this.customSound=null;
		this.fireWorkEffects=new ArrayList<>();
		this.volume=1.0f;
		this.pitch=1.0f;
		this.bookData=null;
		this.soundCategorySpecified=false;
		this.power=1;
		this.delay=5;
		this.command=command.trim();
		// Strip the optional connection type prefix, then the command type prefix
		connectionType = CommandType.ConnectionType.getFromCommand(this.command);
		// Removes as many leading characters as the matched type's getToRemove() text has, and
		// trims what is left, as the other constructor does.
		this.command = connectionType==null?this.command:this.command.substring(connectionType.getToRemove().length()).trim();
		// From this constructor the connection type is never null.
		connectionType = connectionType==null?CommandType.ConnectionType.NORMAL:connectionType;
		// The type prefix is matched only after the connection prefix is removed, so in the text
		// the connection prefix has to come first.
		commandType = CommandType.getFromCommand(this.command);
		this.command = commandType==null?this.command:this.command.substring(commandType.getToRemove().length()).trim();
		// Text with no recognised prefix runs as a player command.
		commandType = commandType==null?CommandType.PLAYER:commandType;
		if(process()) {
			if(plugin.debugMode)LocalUtils.logp("Successfully loaded command '"+this.command+"&r&7' with type '"+this.commandType.name()+"'!");
		}else {
			if(plugin.debugMode)LocalUtils.logp("Couldn't load command '"+this.command+"&r&7' with type '"+this.commandType.name()+"'!");
		}
	}

	/**
	 * Run the command from this object
	 * @param player to run placeholders with
	 */
	public void performCommand(@Nonnull Player player) {
		// Players who have joined before skip FIRST_JOIN commands, and new players skip
		// KNOWN_PLAYER commands; NORMAL or null runs for both.
		if(player.hasPlayedBefore()) {
			if(connectionType==CommandType.ConnectionType.FIRST_JOIN)return;
		}else {
			if(connectionType==CommandType.ConnectionType.KNOWN_PLAYER)return;
		}
		// A command type with no case below does nothing.
		switch (commandType) {
			case ACTION_BAR:{
				// Placeholders are always resolved for the triggering player, including in the
				// broadcast variants.
				LocalUtils.sendActionBar(plugin, player, LocalUtils.setPlaceholders(player, command));
				break;
			}
			case ACTION_BAR_BROADCAST:{
				LocalUtils.sendActionBar(plugin, Bukkit.getOnlinePlayers(), LocalUtils.setPlaceholders(player, command));
				break;
			}
			case ACTION_BAR_WORLD_BROADCAST:{
				LocalUtils.sendActionBar(plugin, player.getWorld().getPlayers(), LocalUtils.setPlaceholders(player, command));
				break;
			}
			case BOOK:{
				// The command is skipped without a message when the NBT API is not available or no
				// book was loaded.
				if(AlonsoUtils.PluginUtils.hasNbtApiSupport() && bookData!=null) {
					try {
						ItemStack bookItem = new ItemStack(Material.WRITTEN_BOOK);
						NBTItem nbtItem = new NBTItem(bookItem,true);
						// Placeholders go into the raw book text before it is parsed as an NBT
						// compound, so a replaced value that breaks the syntax throws and ends in
						// the catch below.
						nbtItem.mergeCompound(new NBTContainer(LocalUtils.setPlaceholders(player,bookData)));
						if(!LocalUtils.openBook(player, bookItem))
							LocalUtils.logp("Custom book couldn't be sent, make sure you have required dependencies. Join our discord server for support!");
					}catch(Throwable ex) {
						if(plugin.debugMode) {
							LocalUtils.logp("Error creating custom book! You are reading the next stacktrace because debug mode is enabled.");
							ex.printStackTrace();
						}else{
							LocalUtils.logp("Error creating custom book! Error: "+ex.getMessage());
						}
					}
				}
				break;
			}
			case BUNGEE_CONSOLE:{
				if(!BungeeUtils.isAvailable()) {
					if(plugin.debugMode)LocalUtils.logp("Bungee message system is not available. Ignoring..");
					break;
				}
				// The message is four UTF strings in a fixed order: a fixed identifier, the case
				// name, the player name and the resolved command, and the receiving side has to
				// read them in that order. If a write fails, the bytes written so far are still
				// sent.
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(b);
				try {
					out.writeUTF("AlonsoTags");
					out.writeUTF("BUNGEE_CONSOLE");
					out.writeUTF(player.getName());
					out.writeUTF(LocalUtils.setPlaceholders(player, command));
				}catch(IOException ex) {
					if(plugin.debugMode)LocalUtils.logp("Error writing UTF for BUNGEE_CONSOLE. Debug mode is enabled: "+ex.getMessage());
				}
				BungeeUtils.sendBungeeMessage(player, b.toByteArray());
				break;
			}
			case BUNGEE_PLAYER_CHAT:{
				if(!BungeeUtils.isAvailable()) {
					if(plugin.debugMode)LocalUtils.logp("Bungee message system is not available. Ignoring..");
					break;
				}
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(b);
				try {
					out.writeUTF("AlonsoTags");
					out.writeUTF("BUNGEE_PLAYER_CHAT");
					out.writeUTF(player.getName());
					out.writeUTF(LocalUtils.setPlaceholders(player, command));
				}catch(IOException ex) {
					if(plugin.debugMode)LocalUtils.logp("Error writing UTF for BUNGEE_PLAYER_CHAT. Debug mode is enabled: "+ex.getMessage());
				}
				BungeeUtils.sendBungeeMessage(player, b.toByteArray());
				break;
			}
			case BUNGEE_PLAYER_COMMAND:{
				if(!BungeeUtils.isAvailable()) {
					if(plugin.debugMode)LocalUtils.logp("Bungee message system is not available. Ignoring..");
					break;
				}
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(b);
				try {
					out.writeUTF("AlonsoTags");
					out.writeUTF("BUNGEE_PLAYER_COMMAND");
					out.writeUTF(player.getName());
					out.writeUTF(LocalUtils.setPlaceholders(player, command));
				}catch(IOException ex) {
					if(plugin.debugMode)LocalUtils.logp("Error writing UTF for BUNGEE_PLAYER_COMMAND. Debug mode is enabled: "+ex.getMessage());
				}
				BungeeUtils.sendBungeeMessage(player, b.toByteArray());
				break;
			}
			case CHAT:{
				player.chat(LocalUtils.setPlaceholders(player, command));
				break;
			}
			case CONSOLE:{
				// Runs with console permissions; placeholders still come from the triggering
				// player.
				Bukkit.dispatchCommand(Bukkit.getConsoleSender(), LocalUtils.setPlaceholders(player, command));
				break;
			}
			case CUSTOM_SOUND:{
				// The category overload is used only when parsing set the flag and the server
				// supports categories.
				if(LocalUtils.isSoundCategoryAvailable() && soundCategorySpecified) {
					player.playSound(player.getLocation(), customSound, soundCategory, volume, pitch);
				}else player.playSound(player.getLocation(), customSound, volume, pitch);
				break;
			}
			case CUSTOM_SOUND_BROADCAST:{
				if(LocalUtils.isSoundCategoryAvailable() && soundCategorySpecified) {
					for(Player connected : Bukkit.getOnlinePlayers()) connected.playSound(connected.getLocation(), customSound, soundCategory, volume, pitch);
				}else for(Player connected : Bukkit.getOnlinePlayers()) connected.playSound(connected.getLocation(), customSound, volume, pitch);
				break;
			}
			case CUSTOM_SOUND_WORLD_BROADCAST:{
				if(LocalUtils.isSoundCategoryAvailable() && soundCategorySpecified) {
					for(Player connected : player.getWorld().getPlayers()) connected.playSound(connected.getLocation(), customSound, soundCategory, volume, pitch);
				}else for(Player connected : player.getWorld().getPlayers()) connected.playSound(connected.getLocation(), customSound, volume, pitch);
				break;
			}
			case FIREWORK:{
				// Spawned one block above the player; add changes the Location that getLocation
				// just returned.
				Firework firework = player.getWorld().spawn(player.getLocation().add(0,1,0), Firework.class);
				FireworkMeta fireworkMeta = firework.getFireworkMeta();
				fireworkMeta.addEffects(fireWorkEffects);
				fireworkMeta.setPower(power);
				firework.setFireworkMeta(fireworkMeta);
				// With delay 0 the firework bursts at once; otherwise it bursts after that many
				// ticks. The check skips fireworks that already exploded or were removed in the
				// meantime.
				if(delay==0)firework.detonate();
				else Bukkit.getScheduler().runTaskLater(plugin, ()->{
					if(!firework.isDead() && firework.isValid()) {
						firework.detonate();
					}
				}, delay);
				break;
			}
			case JSON:{
				if(plugin.debugMode)LocalUtils.logp("ProtocolLib is supported: "+AlonsoUtils.PluginUtils.hasProtocolLibSupport());
				// Without ProtocolLib the JSON types do nothing apart from the debug line.
				if(AlonsoUtils.PluginUtils.hasProtocolLibSupport())ProtocolLibUtils.sendJSON(player, LocalUtils.setPlaceholders(player,command));
				break;
			}
			case JSON_BROADCAST:{
				if(plugin.debugMode)LocalUtils.logp("ProtocolLib is supported: "+AlonsoUtils.PluginUtils.hasProtocolLibSupport());
				if(AlonsoUtils.PluginUtils.hasProtocolLibSupport())ProtocolLibUtils.sendJSON(LocalUtils.setPlaceholders(player,command));
				break;
			}
			case JSON_WORLD_BROADCAST:{
				if(plugin.debugMode)LocalUtils.logp("ProtocolLib is supported: "+AlonsoUtils.PluginUtils.hasProtocolLibSupport());
				if(AlonsoUtils.PluginUtils.hasProtocolLibSupport())ProtocolLibUtils.sendJSON(player.getWorld().getPlayers(), LocalUtils.setPlaceholders(player,command));
				break;
			}
			case MESSAGE:{
				// Colors are applied after placeholders, so color codes inside placeholder values
				// are translated too.
				player.sendMessage(LocalUtils.colorize(LocalUtils.setPlaceholders(player, command)));
				break;
			}
			case MESSAGE_BROADCAST:{
				Bukkit.broadcastMessage(LocalUtils.colorize(LocalUtils.setPlaceholders(player, command)));
				break;
			}
			case MESSAGE_WORLD_BROADCAST:{
				// Resolved and colored once, then the same string goes to everyone in the world.
				String message = LocalUtils.colorize(LocalUtils.setPlaceholders(player, command));
				for(Player connected : player.getWorld().getPlayers()) connected.sendMessage(message);
				break;
			}
			case OP:{
				// A player who already has op runs the command directly. Otherwise op is granted
				// for this one call and removed again on both the normal path and the error path.
				String finalCommand = LocalUtils.setPlaceholders(player, command);
				if(player.isOp())player.performCommand(finalCommand);else{
					player.setOp(true);
					try {
						player.performCommand(finalCommand);
						player.setOp(false);
					}catch(Throwable ex) {
						player.setOp(false);
						LocalUtils.logp("Error running '"+finalCommand+"' as OP! Removing OP..");
						ex.printStackTrace();
					}
				}
				break;
			}
			case PLAYER:{
				player.performCommand(LocalUtils.setPlaceholders(player, command));
				break;
			}
			case SOUND:{
				player.playSound(player.getLocation(), sound, volume, pitch);
				break;
			}
			case SOUND_BROADCAST:{
				for(Player connected : Bukkit.getOnlinePlayers()) connected.playSound(connected.getLocation(), sound, volume, pitch);
				break;
			}
			case SOUND_WORLD_BROADCAST:{
				for(Player connected : player.getWorld().getPlayers()) connected.playSound(connected.getLocation(), sound, volume, pitch);
				break;
			}
			case TITLE:{
				// Title and subtitle are resolved separately, and an empty subtitle is still sent.
				LocalUtils.sendTitle(player, LocalUtils.setPlaceholders(player, title), LocalUtils.setPlaceholders(player, subtitle));
				break;
			}
			case TITLE_BROADCAST:{
				LocalUtils.sendTitle(Bukkit.getOnlinePlayers(), LocalUtils.setPlaceholders(player, title), LocalUtils.setPlaceholders(player, subtitle));
				break;
			}
			case TITLE_WORLD_BROADCAST:{
				LocalUtils.sendTitle(player.getWorld().getPlayers(), LocalUtils.setPlaceholders(player, title), LocalUtils.setPlaceholders(player, subtitle));
				break;
			}
		}
	}
	
	/**
	 * Run the command from this object
	 * @param player to run placeholders with
	 * @param placeholdersMap HashMap with replacements
	 */
	public void performCommand(@Nonnull Player player, HashMap<String, String> placeholdersMap) {
		// Works like the single-argument version case for case; the only difference is that each
		// placeholder call also gets placeholdersMap, so a new command type needs a case in both
		// methods.
		if(player.hasPlayedBefore()) {
			if(connectionType==CommandType.ConnectionType.FIRST_JOIN)return;
		}else {
			if(connectionType==CommandType.ConnectionType.KNOWN_PLAYER)return;
		}
		switch (commandType) {
			case ACTION_BAR:{
				LocalUtils.sendActionBar(plugin, player, LocalUtils.setPlaceholders(player, command, placeholdersMap));
				break;
			}
			case ACTION_BAR_BROADCAST:{
				LocalUtils.sendActionBar(plugin, Bukkit.getOnlinePlayers(), LocalUtils.setPlaceholders(player, command, placeholdersMap));
				break;
			}
			case ACTION_BAR_WORLD_BROADCAST:{
				LocalUtils.sendActionBar(plugin, player.getWorld().getPlayers(), LocalUtils.setPlaceholders(player, command, placeholdersMap));
				break;
			}
			case BOOK:{
				if(AlonsoUtils.PluginUtils.hasNbtApiSupport() && bookData!=null) {
					try {
						ItemStack bookItem = new ItemStack(Material.WRITTEN_BOOK);
						NBTItem nbtItem = new NBTItem(bookItem,true);
						// The extra replacements are applied to the raw book text before NBT
						// parsing, as in the other method.
						nbtItem.mergeCompound(new NBTContainer(LocalUtils.setPlaceholders(player,bookData,placeholdersMap)));
						if(!LocalUtils.openBook(player, bookItem))
							LocalUtils.logp("Custom book couldn't be sent, make sure you have required dependencies. Join our discord server for support!");
					}catch(Throwable ex) {
						if(plugin.debugMode) {
							LocalUtils.logp("Error creating custom book! You are reading the next stacktrace because debug mode is enabled.");
							ex.printStackTrace();
						}else{
							LocalUtils.logp("Error creating custom book! Error: "+ex.getMessage());
						}
					}
				}
				break;
			}
			case BUNGEE_CONSOLE:{
				if(!BungeeUtils.isAvailable()) {
					if(plugin.debugMode)LocalUtils.logp("Bungee message system is not available. Ignoring..");
					break;
				}
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(b);
				try {
					out.writeUTF("AlonsoTags");
					out.writeUTF("BUNGEE_CONSOLE");
					out.writeUTF(player.getName());
					out.writeUTF(LocalUtils.setPlaceholders(player, command, placeholdersMap));
				}catch(IOException ex) {
					if(plugin.debugMode)LocalUtils.logp("Error writing UTF for BUNGEE_CONSOLE. Debug mode is enabled: "+ex.getMessage());
				}
				BungeeUtils.sendBungeeMessage(player, b.toByteArray());
				break;
			}
			case BUNGEE_PLAYER_CHAT:{
				if(!BungeeUtils.isAvailable()) {
					if(plugin.debugMode)LocalUtils.logp("Bungee message system is not available. Ignoring..");
					break;
				}
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(b);
				try {
					out.writeUTF("AlonsoTags");
					out.writeUTF("BUNGEE_PLAYER_CHAT");
					out.writeUTF(player.getName());
					out.writeUTF(LocalUtils.setPlaceholders(player, command, placeholdersMap));
				}catch(IOException ex) {
					if(plugin.debugMode)LocalUtils.logp("Error writing UTF for BUNGEE_PLAYER_CHAT. Debug mode is enabled: "+ex.getMessage());
				}
				BungeeUtils.sendBungeeMessage(player, b.toByteArray());
				break;
			}
			case BUNGEE_PLAYER_COMMAND:{
				if(!BungeeUtils.isAvailable()) {
					if(plugin.debugMode)LocalUtils.logp("Bungee message system is not available. Ignoring..");
					break;
				}
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(b);
				try {
					out.writeUTF("AlonsoTags");
					out.writeUTF("BUNGEE_PLAYER_COMMAND");
					out.writeUTF(player.getName());
					out.writeUTF(LocalUtils.setPlaceholders(player, command, placeholdersMap));
				}catch(IOException ex) {
					if(plugin.debugMode)LocalUtils.logp("Error writing UTF for BUNGEE_PLAYER_COMMAND. Debug mode is enabled: "+ex.getMessage());
				}
				BungeeUtils.sendBungeeMessage(player, b.toByteArray());
				break;
			}
			case CHAT:{
				player.chat(LocalUtils.setPlaceholders(player, command, placeholdersMap));
				break;
			}
			case CONSOLE:{
				Bukkit.dispatchCommand(Bukkit.getConsoleSender(), LocalUtils.setPlaceholders(player, command, placeholdersMap));
				break;
			}
			case CUSTOM_SOUND:{
				if(LocalUtils.isSoundCategoryAvailable() && soundCategorySpecified) {
					player.playSound(player.getLocation(), customSound, soundCategory, volume, pitch);
				}else player.playSound(player.getLocation(), customSound, volume, pitch);
				break;
			}
			case CUSTOM_SOUND_BROADCAST:{
				if(LocalUtils.isSoundCategoryAvailable() && soundCategorySpecified) {
					for(Player connected : Bukkit.getOnlinePlayers()) connected.playSound(connected.getLocation(), customSound, soundCategory, volume, pitch);
				}else for(Player connected : Bukkit.getOnlinePlayers()) connected.playSound(connected.getLocation(), customSound, volume, pitch);
				break;
			}
			case CUSTOM_SOUND_WORLD_BROADCAST:{
				if(LocalUtils.isSoundCategoryAvailable() && soundCategorySpecified) {
					for(Player connected : player.getWorld().getPlayers()) connected.playSound(connected.getLocation(), customSound, soundCategory, volume, pitch);
				}else for(Player connected : player.getWorld().getPlayers()) connected.playSound(connected.getLocation(), customSound, volume, pitch);
				break;
			}
			case FIREWORK:{
				Firework firework = player.getWorld().spawn(player.getLocation().add(0,1,0), Firework.class);
				FireworkMeta fireworkMeta = firework.getFireworkMeta();
				fireworkMeta.addEffects(fireWorkEffects);
				fireworkMeta.setPower(power);
				firework.setFireworkMeta(fireworkMeta);
				if(delay==0)firework.detonate();
				else Bukkit.getScheduler().runTaskLater(plugin, ()->{
					if(!firework.isDead() && firework.isValid()) {
						firework.detonate();
					}
				}, delay);
				break;
			}
			case JSON:{
				if(plugin.debugMode)LocalUtils.logp("ProtocolLib is supported: "+AlonsoUtils.PluginUtils.hasProtocolLibSupport());
				if(AlonsoUtils.PluginUtils.hasProtocolLibSupport())ProtocolLibUtils.sendJSON(player, LocalUtils.setPlaceholders(player,command,placeholdersMap));
				break;
			}
			case JSON_BROADCAST:{
				if(plugin.debugMode)LocalUtils.logp("ProtocolLib is supported: "+AlonsoUtils.PluginUtils.hasProtocolLibSupport());
				if(AlonsoUtils.PluginUtils.hasProtocolLibSupport())ProtocolLibUtils.sendJSON(LocalUtils.setPlaceholders(player,command,placeholdersMap));
				break;
			}
			case JSON_WORLD_BROADCAST:{
				if(plugin.debugMode)LocalUtils.logp("ProtocolLib is supported: "+AlonsoUtils.PluginUtils.hasProtocolLibSupport());
				if(AlonsoUtils.PluginUtils.hasProtocolLibSupport())ProtocolLibUtils.sendJSON(player.getWorld().getPlayers(), LocalUtils.setPlaceholders(player,command,placeholdersMap));
				break;
			}
			case MESSAGE:{
				player.sendMessage(LocalUtils.colorize(LocalUtils.setPlaceholders(player, command, placeholdersMap)));
				break;
			}
			case MESSAGE_BROADCAST:{
				Bukkit.broadcastMessage(LocalUtils.colorize(LocalUtils.setPlaceholders(player, command, placeholdersMap)));
				break;
			}
			case MESSAGE_WORLD_BROADCAST:{
				String message = LocalUtils.colorize(LocalUtils.setPlaceholders(player, command, placeholdersMap));
				for(Player connected : player.getWorld().getPlayers()) connected.sendMessage(message);
				break;
			}
			case OP:{
				// Same temporary op grant as the other method, but the command uses the extra
				// replacements.
				String finalCommand = LocalUtils.setPlaceholders(player, command, placeholdersMap);
				if(player.isOp())player.performCommand(finalCommand);else{
					player.setOp(true);
					try {
						player.performCommand(finalCommand);
						player.setOp(false);
					}catch(Throwable ex) {
						player.setOp(false);
						LocalUtils.logp("Error running '"+finalCommand+"' as OP! Removing OP..");
						ex.printStackTrace();
					}
				}
				break;
			}
			case PLAYER:{
				player.performCommand(LocalUtils.setPlaceholders(player, command, placeholdersMap));
				break;
			}
			case SOUND:{
				player.playSound(player.getLocation(), sound, volume, pitch);
				break;
			}
			case SOUND_BROADCAST:{
				for(Player connected : Bukkit.getOnlinePlayers()) connected.playSound(connected.getLocation(), sound, volume, pitch);
				break;
			}
			case SOUND_WORLD_BROADCAST:{
				for(Player connected : player.getWorld().getPlayers()) connected.playSound(connected.getLocation(), sound, volume, pitch);
				break;
			}
			case TITLE:{
				LocalUtils.sendTitle(player, LocalUtils.setPlaceholders(player, title, placeholdersMap), LocalUtils.setPlaceholders(player, subtitle, placeholdersMap));
				break;
			}
			case TITLE_BROADCAST:{
				LocalUtils.sendTitle(Bukkit.getOnlinePlayers(), LocalUtils.setPlaceholders(player, title, placeholdersMap), LocalUtils.setPlaceholders(player, subtitle, placeholdersMap));
				break;
			}
			case TITLE_WORLD_BROADCAST:{
				LocalUtils.sendTitle(player.getWorld().getPlayers(), LocalUtils.setPlaceholders(player, title, placeholdersMap), LocalUtils.setPlaceholders(player, subtitle, placeholdersMap));
				break;
			}
		}
	}

	public CommandType getCommandType() {
		return commandType;
	}

	/**
	 * Can return null only for objects built by the three-argument constructor with a null
	 * connection type.
	 */
	public CommandType.ConnectionType getConnectionType() {
		return connectionType;
	}
	
}
