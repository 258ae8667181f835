/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit;

public enum ChatColor {
    /**
     * Only six colours, unlike Bukkit's full set.
     */
    AQUA('b'), DARK_AQUA('3'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
