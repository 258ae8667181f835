/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * A joined player. The states the checks read are public fields that the server sets; with no
 * inventory open the view is CRAFTING, as on a server.
 */
public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uniqueId;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    public GameMode gameMode = GameMode.SURVIVAL;
    public InventoryType openInventory = InventoryType.CRAFTING;
    public final Set<PotionEffectType> effects = EnumSet.noneOf(PotionEffectType.class);
    public boolean flying;
    public boolean gliding;
    public boolean swimming;
    public boolean sneaking;
    public boolean sprinting;
    public boolean insideVehicle;
    public boolean handRaised;
    public boolean onGround;
    public boolean inWater;
    public boolean climbing;
    public float fallDistance;
    public Vector velocity = new Vector(0, 0, 0);

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void addPermission(String node) {
        permissions.add(node);
    }

    @Override
    public boolean hasPermission(String node) {
        // Only nodes added with addPermission count here, unlike Bukkit, where operator status and
        // plugin.yml permission defaults also grant a node.
        return permissions.contains(node);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[to " + name + "] " + message);
    }

    /** Prints the reason and ends the session as a quit does. */
    public void kickPlayer(String message) {
        Bukkit.getServer().print("Kicked " + name + ": " + message);
        Bukkit.getServer().quit(this);
    }

    /**
     * Fires no PlayerTeleportEvent and always returns true in this stub, unlike Bukkit, where a
     * cancelled teleport returns false.
     */
    public boolean teleport(Location location) {
        setLocation(location);
        Bukkit.getServer().print("Teleported " + name + " to " + location);
        return true;
    }

    /**
     * Eye height is fixed at 1.62 here, whereas the game lowers it for sneaking, swimming and
     * gliding.
     */
    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public InventoryView getOpenInventory() {
        return new InventoryView(openInventory);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.contains(type);
    }

    public boolean isFlying() {
        return flying;
    }

    public boolean isGliding() {
        return gliding;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isInsideVehicle() {
        return insideVehicle;
    }

    public boolean isHandRaised() {
        return handRaised;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isInWater() {
        return inWater;
    }

    public boolean isClimbing() {
        return climbing;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }
}
