/*
 * Maps entity types to collision box sizes, using a fixed table for six types and falling back to
 * the entity's own reported width and height for any other type.
 */
package ac.aegis.anticheat.physics;

import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public final class HitboxRegistry {
    private HitboxRegistry() {}

    private static final Map<EntityType, Hitbox> HITBOXES = Map.ofEntries(
        Map.entry(EntityType.PLAYER, new Hitbox(0.6, 1.8)),
        Map.entry(EntityType.ZOMBIE, new Hitbox(0.6, 1.95)),
        Map.entry(EntityType.SKELETON, new Hitbox(0.6, 1.99)),
        Map.entry(EntityType.CREEPER, new Hitbox(0.6, 1.7)),
        Map.entry(EntityType.ENDERMAN, new Hitbox(0.6, 2.9)),
        Map.entry(EntityType.SPIDER, new Hitbox(1.4, 0.9))
    );

    public record Hitbox(double width, double height) {}

    public static Hitbox forEntity(Entity entity) {
        // getOrDefault evaluates its default eagerly, so getWidth and getHeight run and a Hitbox
        // is built on every call, even for types in the table.
        return HITBOXES.getOrDefault(entity.getType(), new Hitbox(entity.getWidth(), entity.getHeight()));
    }
}
