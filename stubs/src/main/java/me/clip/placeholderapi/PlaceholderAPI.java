/* Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): fills %id_params% and {id_params} through the
   registered expansions. */
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("[%]([^%]+)[%]");
    private static final Pattern BRACKET_PLACEHOLDER_PATTERN = Pattern.compile("[{]([^{}]+)[}]");
    /**
     * One static registry serves the whole JVM, keyed by lower-cased identifier; PlaceholderAPI
     * keeps expansions in its plugin's expansion manager instead.
     */
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    public static void unregisterAll() {
        EXPANSIONS.clear();
    }

    public static Pattern getPlaceholderPattern() { return PLACEHOLDER_PATTERN; }

    public static Pattern getBracketPlaceholderPattern() { return BRACKET_PLACEHOLDER_PATTERN; }

    public static String setPlaceholders(Player player, String text) {
        return set(PLACEHOLDER_PATTERN, player, text);
    }

    public static String setBracketPlaceholders(Player player, String text) {
        return set(BRACKET_PLACEHOLDER_PATTERN, player, text);
    }

    private static String set(Pattern pattern, Player player, String text) {
        if (text == null) return null;
        Matcher matcher = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String body = matcher.group(1);
            int split = body.indexOf('_');
            PlaceholderExpansion expansion = split <= 0 ? null : EXPANSIONS.get(body.substring(0, split).toLowerCase());
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, body.substring(split + 1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }
}
