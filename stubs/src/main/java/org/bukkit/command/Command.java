/* Stand-in for the Bukkit API (org.bukkit.command.Command). */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    protected String description, usageMessage;
    private List<String> aliases;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * This returns an empty list, whereas Bukkit's default completes the names of online players
     * matching the last argument.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return new ArrayList<>();
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public String getDescription() { return description; }

    public String getUsage() { return usageMessage; }
}
