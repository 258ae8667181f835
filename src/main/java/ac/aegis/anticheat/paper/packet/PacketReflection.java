/*
 * Builds a PacketSnapshot from any packet object by reading all its fields, inherited ones
 * included. Values fill slots by position: the first three Double values become x, y and z, the
 * first two Float values become yaw and pitch, and the first Boolean becomes onGround. Primitive
 * fields count too, since Field.get returns them boxed. For "interact" packets, Integer fields are
 * looked up as entity ids in the viewer's world. The timestamp is System.nanoTime at decode.
 */
package ac.aegis.anticheat.paper.packet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Reflection-based decoding of raw packets into {@link PacketSnapshot}s.
 */
public final class PacketReflection {
  private PacketReflection() {
  }

  public static PacketSnapshot read(Player player, Object packet) {
    String name = packet.getClass().getSimpleName();
    long now = System.nanoTime();
    List<Field> fields = allFields(packet.getClass());
    Double x = null;
    Double y = null;
    Double z = null;
    Float yaw = null;
    Float pitch = null;
    Boolean onGround = null;
    Entity target = null;
    int doublesSeen = 0;
    int floatsSeen = 0;
    for (Field f : fields) {
      f.setAccessible(true);
      try {
        Object val = f.get(packet);
        if (val instanceof Double d) {
          if (doublesSeen == 0) {
            x = d;
          } else if (doublesSeen == 1) {
            y = d;
          } else if (doublesSeen == 2) {
            z = d;
          }
          doublesSeen++;
        } else if (val instanceof Float fl) {
          if (floatsSeen == 0) {
            yaw = fl;
          } else if (floatsSeen == 1) {
            pitch = fl;
          }
          floatsSeen++;
        } else if (val instanceof Boolean b && onGround == null) {
          onGround = b;
        } else if (val instanceof Integer id && name.toLowerCase().contains("interact")) {
          // Best-effort entity id hit; resolve against the viewer's world if possible.
          target = findEntityById(player, id);
        }
      } catch (IllegalAccessException ignored) {
      }
    }
    return new PacketSnapshot(name, now, x, y, z, yaw, pitch, onGround, target);
  }

  private static List<Field> allFields(Class<?> type) {
    List<Field> out = new ArrayList<>();
    // Walks up from the packet's class and stops before Object, so subclass fields come first.
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        out.add(f);
      }
    }
    return out;
  }

  private static Entity findEntityById(Player viewer, int id) {
    // This is a linear scan of the viewer's world only, so an entity in another world resolves to
    // null.
    for (Entity e : viewer.getWorld().getEntities()) {
      if (e.getEntityId() == id) {
        return e;
      }
    }
    return null;
  }
}
