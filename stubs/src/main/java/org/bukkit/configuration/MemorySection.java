/* Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection): nested maps reached by dotted paths. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    protected MemorySection defaults;

    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    private MemorySection(MemorySection root, String path) {
        this.root = root;
        this.path = path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection section)
                for (String key : section.getKeys(true)) keys.add(entry.getKey() + "." + key);
        }
        return keys;
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public boolean isSet(String path) { return get(path, null) != null; }

    @Override
    public Object get(String path) {
        Object def = null;
        if (root.defaults != null) def = root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path, null);
        return get(path, def);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        Object value = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return value == null ? def : value;
        return value instanceof MemorySection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is not rejected here, while Bukkit throws IllegalArgumentException for it.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            Object child = map.get(key);
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = createSection(key);
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            // Turns a Map value into a nested section, while Bukkit's set stores the map as it is.
            MemorySection section = (MemorySection) createSection(path);
            values.forEach((k, v) -> section.set(String.valueOf(k), v));
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = map.get(path.substring(0, dot));
            if (!(child instanceof MemorySection)) child = createSection(path.substring(0, dot));
            return ((MemorySection) child).createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(root, this.path.isEmpty() ? path : this.path + "." + path);
        map.put(path, section);
        return section;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root.defaults == null) root.defaults = new MemorySection();
        root.defaults.set(this.path.isEmpty() ? path : this.path + "." + path, value);
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof MemorySection ? def : value.toString();
    }

    @Override
    public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values)
            for (Object value : values) if (value != null && !(value instanceof Map || value instanceof List)) list.add(value.toString());
        return list;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** The section as plain maps and lists, as YAML writes it. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return out;
    }
}
