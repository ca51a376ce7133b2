/* Stand-in for NBTAPI (de.tr7zw.nbtapi.NBTCompound): a compound of NBT values. */
package de.tr7zw.nbtapi;

import java.util.Map;

public class NBTCompound {
    protected final Map<String, Object> values;

    protected NBTCompound(Map<String, Object> values) {
        this.values = values;
    }

    public void mergeCompound(NBTCompound other) {
        // The merge is shallow: a nested compound replaces the old one whole, where NBTAPI merges
        // nested compounds key by key.
        values.putAll(other.values);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : value.toString();
    }

    @Override
    public String toString() { return values.toString(); }
}
