/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    public enum Type { NAME }

    private final Map<String, String> reasons = new ConcurrentHashMap<>();

    /**
     * Expiry is ignored, so bans here never lapse, unlike Bukkit's.
     */
    public void addBan(String target, String reason, Date expires, String source) {
        reasons.put(String.valueOf(target).toLowerCase(), reason);
        Bukkit.getServer().print("Banned " + target + " by " + source + ": " + reason);
    }

    public boolean isBanned(String target) {
        return reasons.containsKey(target.toLowerCase());
    }
}
