/* Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfigurationOptions). */
package org.bukkit.configuration.file;

/**
 * Unlike Bukkit, there is no path separator option, so paths always split on dots.
 */
public class FileConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public String header() { return header; }

    public FileConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public boolean copyDefaults() { return copyDefaults; }

    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
