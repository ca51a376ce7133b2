/* Stand-in for NametagEdit (com.nametagedit.plugin.NametagEdit): sets a player's name-tag suffix and shows it. */
package com.nametagedit.plugin;

import com.nametagedit.plugin.api.INametagApi;

public final class NametagEdit {
    private static INametagApi api;

    private NametagEdit() {}

    public static INametagApi getApi() { return api; }

    public static void setApi(INametagApi nametagApi) { api = nametagApi; }
}
