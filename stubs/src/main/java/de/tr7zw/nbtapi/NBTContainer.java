/* Stand-in for NBTAPI (de.tr7zw.nbtapi.NBTContainer): parses SNBT text, such as a book's {pages:[...],title:"..."}. */
package de.tr7zw.nbtapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NBTContainer extends NBTCompound {
    private final String text;
    private int pos;

    @SuppressWarnings("unchecked")
    public NBTContainer(String snbt) {
        super(new LinkedHashMap<>());
        this.text = snbt;
        skip();
        values.putAll((Map<String, Object>) value());
        skip();
        if (pos != text.length()) throw fail("Unexpected trailing data");
    }

    private Object value() {
        char c = peek();
        if (c == '{') {
            Map<String, Object> compound = new LinkedHashMap<>();
            pos++;
            while (peek() != '}') {
                String key = peek() == '"' || peek() == '\'' ? quoted() : bare();
                expect(':');
                compound.put(key, value());
                if (peek() == ',') pos++;
                else if (peek() != '}') throw fail("Expected ',' or '}'");
            }
            pos++;
            return compound;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos++;
            while (peek() != ']') {
                list.add(value());
                if (peek() == ',') pos++;
                else if (peek() != ']') throw fail("Expected ',' or ']'");
            }
            pos++;
            return list;
        }
        if (c == '"' || c == '\'') return quoted();
        String bare = bare();
        if (bare.isEmpty()) throw fail("Expected a value");
        try {
            // Every integer, with or without a b, s or l suffix, becomes a Long, and anything
            // else, decimals included, stays a string, whereas NBTAPI keeps byte, short, int,
            // long, float and double values apart.
            return bare.matches("-?\\d+[bBsSlL]?") ? (Object) Long.parseLong(bare.replaceAll("[bBsSlL]$", "")) : bare;
        } catch (NumberFormatException e) {
            return bare;
        }
    }

    private String quoted() {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length() && text.charAt(pos) != quote) {
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) c = text.charAt(pos++);
            out.append(c);
        }
        if (pos >= text.length()) throw fail("Unterminated string");
        pos++;
        skip();
        return out.toString();
    }

    private String bare() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.+".indexOf(text.charAt(pos)) >= 0)) pos++;
        String out = text.substring(start, pos);
        skip();
        return out;
    }

    private char peek() {
        skip();
        if (pos >= text.length()) throw fail("Unexpected end of data");
        return text.charAt(pos);
    }

    private void expect(char c) {
        if (peek() != c) throw fail("Expected '" + c + "'");
        pos++;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private IllegalArgumentException fail(String message) {
        // Bad text gives IllegalArgumentException here, whereas NBTAPI's NBTContainer throws its
        // own NbtApiException.
        return new IllegalArgumentException(message + " at position " + pos + " of the NBT text");
    }
}
