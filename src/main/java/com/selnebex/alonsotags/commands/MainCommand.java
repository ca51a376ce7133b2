/*
 * Handles the /alonsotags command and its tab completion. With no arguments it opens the tags GUI
 * for the sending player. With a first argument it routes to a diagnostic report, opening the GUI
 * for oneself or a named player, a configuration reload, or a help listing. Throughout, it reads
 * shared plugin state: the player data map, the connection listener's loading map, permissions and
 * messages. It registers itself on construction, and a non-empty allowed-world list restricts
 * players without the admin permission before any argument is read.
 */
package com.selnebex.alonsotags.commands;

import com.selnebex.alonsotags.AlonsoTags;
import com.selnebex.alonsotags.others.PlayerData;
import com.selnebex.alonsotags.others.Sounds;
import com.selnebex.alonsotags.utils.AlonsoUtils;
import com.selnebex.alonsotags.utils.LocalUtils;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MainCommand extends AbstractCommand {
    private AlonsoTags plugin;
    /**
     * Suggestion lists for the first argument; paste is not suggested even to admins, and
     * emptyList ends completion after reload.
     */
    private List<String> adminList = Arrays.asList("open","reload"),userList = Collections.singletonList("open"),emptyList = Collections.emptyList();

    public MainCommand(AlonsoTags plugin, List<String> aliases) {
        super("alonsotags", "/alonsotags", "AlonsoTags main command.", aliases);
        this.plugin = plugin;
        register();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The world check applies only when the allowed list is non-empty, and it skips console
        // senders and admins; a player in any other world gets the disabled-world message and
        // nothing else runs.
        if(!plugin.allowedWorlds.isEmpty() && !sender.hasPermission(plugin.permissions.adminPermission) && sender instanceof Player) {
        	Player player = (Player) sender;
        	if(!plugin.allowedWorlds.contains(player.getWorld().getName())) {
    			player.sendMessage(plugin.messages.disabledWorld);
    			return true;
        	}
        }
        if (args.length >= 1) {
        	// A non-admin typing paste falls through the chain below and, since paste matches no
        	// other branch, reaches the help listing.
        	if(args[0].equalsIgnoreCase("paste") && sender.hasPermission(plugin.permissions.adminPermission)) {
        		// The report is built and printed on an async task, so the command returns at
        		// once; the config and plugin fields are read from that task's thread.
        		Bukkit.getScheduler().runTaskAsynchronously(plugin,()->{
	            	String finalString = "Plugin: "+plugin.getDescription().getName()+"\n"
	            			+"Version: "+plugin.getDescription().getVersion()+"\n"
	            			+"Java: "+System.getProperty("java.version")+"\n"
	            			+"OS: "+System.getProperty("os.name")+" ("+System.getProperty("os.version")+")\n"
	            			+"Build: "+plugin.getFiles().getConfig().get().contains("Items.Back-to-tags")+"\n"
	            			+"Slim: "+plugin.getFiles().getConfig().get().contains("Options.Premium.Tags.Slots")+"\n"
	            			+"Database query: "+plugin.getDatabaseValue()+"\n"
	            			+"Timestamp: "+plugin.getStartTime()+" | " + plugin.getStopTime()+"\n"
	            			+"Server: "+plugin.getServer().getName()+" ("+plugin.getServer().getVersion()+")\n"
	            			+"Date: "+new Date().toString()+"\n"
	            			+"Locked icon: "+plugin.lockedTagsEnabled+"\n"
	            			+"Obfuscate: "+plugin.lockedTagsObfuscated+"\n"
	            			+"Debug: "+plugin.debugMode+" ("+AlonsoUtils.serverVersion.name()+")\n"
	            			+"Parse output: "+plugin.parseOutput+"\n"
	            			+"Database: "+(plugin.hikariCPEnabled?"HikariCP":plugin.mysqlEnabled?"MySQL":"SQLite")+"\n"
            				+"Chat compatibility: "+(plugin.chatCompatibility?"Enabled":"Disabled")+"\n"
	            			+"Tags: "+plugin.getTagsMap().size()
	            			;
	            	// Base64-encode a random number of times; the count is stored as a prefix and suffix
	            	int amount = ThreadLocalRandom.current().nextInt(1, 15);
	            	// nextInt(1, 15) yields 1 to 14 passes, and each pass encodes the previous
	            	// result, so the text grows by about a third per pass.
	            	for(int z = 0; z < amount; z++) {
	            		finalString = Base64.getEncoder().encodeToString(finalString.getBytes());
	            	}
	                // Frames the result with the pass count: the prefix is the number of digits in
	                // the count followed by the count, and the suffix is the count followed by A.
	                // For 12 passes this gives "212" + encoded + "12A"; for 7 passes it gives "17"
	                // + encoded + "7A".
	                finalString = String.valueOf(amount).length()+""+amount+finalString+amount+"A";
	            	if(sender instanceof Player) {
		            	Player player = ((Player)sender);
		            	player.playSound(player.getLocation(),Sounds.EXP_ORB.getSound(),1,1);
		            	LocalUtils.send(sender,"&aRequired data has been sent to console! Share it with the developer.");
	            	}
	            	LocalUtils.log("&c***************************************************************************");
	            	LocalUtils.log("&eRequested data by "+sender.getName()+", share this with the developer:");
	                // The encoded text goes to the console only; a player sender just receives a
	                // notice and a sound.
	                Bukkit.getServer().getConsoleSender().sendMessage("\u00a7e"+finalString);
	            	LocalUtils.log("&c***************************************************************************");
        		});
            	return true;
        	}
            if (args[0].equalsIgnoreCase("open")) {
                // A second argument names a target only for admins; a non-admin's extra argument
                // is ignored and the sender's own GUI opens instead.
                if (args.length >= 2 && sender.hasPermission(plugin.permissions.adminPermission)) {
                    Player target = Bukkit.getPlayer(args[1]);
                    if(target == null) {
                    	sender.sendMessage(plugin.messages.invalidTarget);
                    	return true;
                    }
					// When the target has no cached data, a load already in progress makes the
					// sender wait. Otherwise the data is loaded synchronously on this thread and
					// the lookup is retried, and a still-missing entry ends with the
					// tag-not-selected message.
					if(!plugin.getDataMap().containsKey(target.getUniqueId())) {
						if(plugin.connectionListener.loadingProcess.containsKey( target.getUniqueId())) {
							LocalUtils.send(sender,plugin.messages.dataIsLoading);
							return true;
						} else {
							plugin.connectionListener.loadPlayerSync(target);
							if(!plugin.getDataMap().containsKey(target.getUniqueId())) {
								sender.sendMessage(plugin.messages.tagNotSelected);
								return true;
							}
						}
					}
					PlayerData targetData = plugin.getDataMap().get(target.getUniqueId());
                    plugin.openTags(target,targetData,1);
                } else {
                	if(sender instanceof Player) {
                		Player player = (Player) sender;
						// This is the same load-or-wait path for the sender's own data, but a
						// failed synchronous load asks the player to reconnect.
						if(!plugin.getDataMap().containsKey(player.getUniqueId())) {
							if(plugin.connectionListener.loadingProcess.containsKey( player.getUniqueId())) {
								LocalUtils.send(player,plugin.messages.dataIsLoading);
								return true;
							} else {
								plugin.connectionListener.loadPlayerSync(player);
								if(!plugin.getDataMap().containsKey(player.getUniqueId())) {
									player.sendMessage(plugin.messages.pleaseReconnect);
									return true;
								}
							}
						}
						PlayerData playerData = plugin.getDataMap().get(player.getUniqueId());
                        plugin.openTags(player,playerData,1);
                    } else {
                		LocalUtils.send(sender,"&cConsole cannot open tags GUI.. Try /alonsotags help");
                    }
                }
                return true;
            } else if (args[0].equalsIgnoreCase("reload") && sender.hasPermission(plugin.permissions.adminPermission)) {
                // Both files are reloaded first, so the later reloadMessages, loadBooks and
                // loadTags calls read the fresh configuration.
                plugin.getFiles().getConfig().reload();
                plugin.getFiles().getTags().reload();
                plugin.permissions.reloadMessages();
                plugin.messages.reloadMessages();
            	plugin.loadBooks();
            	plugin.reloadMessages();
            	plugin.clickListener.reloadMessages();
            	plugin.connectionListener.reloadMessages();
            	plugin.chatListener.reloadMessages();
            	plugin.loadTags();
                sender.sendMessage(plugin.messages.reloaded);
                return true;
            }
            // Reached for any unmatched first argument, including reload typed by a non-admin; it
            // shows the admin or user help list depending on permission.
            LocalUtils.send(sender, " ");
            LocalUtils.send(sender, "&4&lAlonsoTags &eby &4&lTagDeveloper &eVersion &6"+plugin.getDescription().getVersion());
            if(sender.hasPermission(plugin.permissions.adminPermission)) {
	            for(String line : plugin.messages.adminHelpList) {
	                sender.sendMessage(line);
	            }
            } else {
	            for(String line : plugin.messages.userHelpList) {
	                sender.sendMessage(line);
	            }
            }
            LocalUtils.send(sender, " ");
            if(sender instanceof Player) {
            	Player player = (Player) sender;
	            player.playSound(player.getLocation(), Sounds.PICKUP.getSound(), 1.0f, 1.0f);
            }
        } else {
            if(sender instanceof Player) {
                Player player = (Player) sender;
				// The bare command checks the tags-menu permission and, unlike the open
				// subcommand, never loads missing data; it only asks the player to reconnect.
				if(!LocalUtils.hasPermission(player,plugin.permissions.tagsMenuPermission)) {
					LocalUtils.send(sender,plugin.messages.tagsMenuNoPermission);
					return true;
				}
				if(!plugin.getDataMap().containsKey(player.getUniqueId())) {
    				player.sendMessage(plugin.messages.pleaseReconnect);
    				return true;
    			}
				PlayerData playerData = plugin.getDataMap().get(player.getUniqueId());
                plugin.openTags(player,playerData,1);
            } else {
        		LocalUtils.send(sender,"&cConsole cannot open tags GUI.. Try /alonsotags help");
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length >= 1) {
            // For the first argument only the permission decides which list is returned; partial
            // input is not filtered here.
            if (args.length == 1) {
            	return sender.hasPermission(plugin.permissions.adminPermission)?adminList:userList;
            } else {
            	// Past the first argument, only an admin's reload stops completion; every other
            	// case falls through to player-name suggestions.
            	if(sender.hasPermission(plugin.permissions.adminPermission)&&adminList.contains(args[0].toLowerCase())) {
	                if (args[0].equalsIgnoreCase("reload")) {
	                    return emptyList;
	                }
            	}
            }
        }
        return onlinePlayers(sender,args);
    }
}
