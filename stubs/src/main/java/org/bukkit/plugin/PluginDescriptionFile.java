/* Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): what a plugin.yml declares. */
package org.bukkit.plugin;

import java.util.List;

public final class PluginDescriptionFile {
    private final String name, version, main;
    private final List<String> authors, softDepend;

    public PluginDescriptionFile(String name, String version, String main, List<String> authors, List<String> softDepend) {
        this.name = name;
        this.version = version;
        this.main = main;
        // Lists are kept as given, even null; Bukkit never returns null here.
        this.authors = authors;
        this.softDepend = softDepend;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public List<String> getAuthors() { return authors; }

    public List<String> getSoftDepend() { return softDepend; }
}
