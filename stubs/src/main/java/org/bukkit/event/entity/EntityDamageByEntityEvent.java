/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, this event cannot be cancelled.
 */
public class EntityDamageByEntityEvent extends Event {
    private final Entity damager;
    private final Entity entity;
    private final boolean critical;

    public EntityDamageByEntityEvent(Entity damager, Entity entity, boolean critical) {
        this.damager = damager;
        this.entity = entity;
        this.critical = critical;
    }

    public Entity getDamager() {
        return damager;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isCritical() {
        return critical;
    }
}
