package com.selnebex.alonsotags.commands;

import com.selnebex.alonsotags.utils.LocalUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * A command registered straight into the server's command map, so plugin.yml needs no commands
 * section and the aliases can come from the config.
 */
public abstract class AbstractCommand extends Command implements CommandExecutor, TabCompleter {

    public AbstractCommand(String name, String usage, String description, List<String> aliases) {
        super(name, description, usage, aliases == null ? new ArrayList<>() : aliases);
    }

    /**
     * The command map is the server's private "commandMap" field, read by reflection as the API
     * offers no getter for it.
     */
    public void register() {
        try {
            Field field = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            field.setAccessible(true);
            ((CommandMap) field.get(Bukkit.getServer())).register(getName(), this);
        } catch (ReflectiveOperationException e) {
            LocalUtils.loge("Couldn't register command /" + getName() + ": " + e.getMessage());
        }
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return onCommand(sender, this, commandLabel, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return onTabComplete(sender, this, alias, args);
    }

    /**
     * Names of the online players that start with the last argument, ignoring case.
     */
    public List<String> onlinePlayers(CommandSender sender, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(last)).sorted().collect(Collectors.toList());
    }
}
