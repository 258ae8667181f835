/*
 * Inserts a Netty handler into each player's connection pipeline so that every inbound message is
 * decoded by PacketReflection and passed to PacketCheckEngine before it continues along the
 * pipeline. start registers the join and quit listeners and injects players already online. stop
 * removes the handlers from online players. The channel is found by reflection from the player's
 * handle. Handler names are kept per UUID so that uninject removes the right one, and quitting
 * also drops the engine's state.
 */
package ac.aegis.anticheat.paper.packet;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PacketIngestionService implements Listener {
  private final JavaPlugin plugin;
  private final PacketCheckEngine engine;
  private final Map<UUID, String> handlerNames = new ConcurrentHashMap<>();

  public PacketIngestionService(JavaPlugin plugin, PacketCheckEngine engine) {
    this.plugin = plugin;
    this.engine = engine;
  }

  public void start() {
    Bukkit.getPluginManager().registerEvents(this, plugin);
    for (Player online : Bukkit.getOnlinePlayers()) {
      inject(online);
    }
  }

  public void stop() {
    for (Player online : Bukkit.getOnlinePlayers()) {
      uninject(online);
    }
    handlerNames.clear();
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    inject(event.getPlayer());
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    uninject(event.getPlayer());
    engine.remove(event.getPlayer().getUniqueId());
  }

  private void inject(Player player) {
    Channel channel = resolveChannel(player);
    if (channel == null) {
      return;
    }
    // The name is built from the UUID without dashes and is stored before the duplicate check, so
    // a later uninject can still remove an existing handler.
    String handlerName = "aegis_packet_" + player.getUniqueId().toString().replace("-", "");
    handlerNames.put(player.getUniqueId(), handlerName);
    ChannelPipeline pipeline = channel.pipeline();
    if (pipeline.get(handlerName) != null) {
      return;
    }
    ChannelDuplexHandler handler = new ChannelDuplexHandler() {
      @Override
      public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Any failure while decoding or checking is swallowed. super.channelRead then always
        // forwards the message, so the checks never drop or hold back a packet. This runs on the
        // channel's event loop, not the main server thread.
        try {
          PacketSnapshot snap = PacketReflection.read(player, msg);
          engine.handle(player, snap);
        } catch (Throwable ignored) {
          // Best-effort ingestion, never crash packet path.
        }
        super.channelRead(ctx, msg);
      }
    };
    // The handler goes before "packet_handler" so it sees messages before that handler does.
    // Without that handler, it is appended at the end.
    if (pipeline.get("packet_handler") != null) {
      pipeline.addBefore("packet_handler", handlerName, handler);
    } else {
      pipeline.addLast(handlerName, handler);
    }
  }

  private void uninject(Player player) {
    Channel channel = resolveChannel(player);
    if (channel == null) {
      return;
    }
    String name = handlerNames.remove(player.getUniqueId());
    if (name == null) {
      return;
    }
    ChannelPipeline pipeline = channel.pipeline();
    if (pipeline.get(name) != null) {
      pipeline.remove(name);
    }
  }

  /**
   * Follows getHandle to the connection, then the network manager, then the channel, trying the
   * listed field names in order. Any failure returns null, so inject and uninject silently do
   * nothing.
   */
  private static Channel resolveChannel(Player player) {
    try {
      Method getHandle = player.getClass().getMethod("getHandle");
      Object serverPlayer = getHandle.invoke(player);
      Field connectionField = findField(serverPlayer.getClass(), "connection", "b", "c");
      Object connection = connectionField.get(serverPlayer);
      Field networkManagerField = findField(connection.getClass(), "connection", "h", "c");
      Object networkManager = networkManagerField.get(connection);
      Field channelField = findField(networkManager.getClass(), "channel", "m", "n");
      return (Channel) channelField.get(networkManager);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Tries each candidate name in turn. Otherwise it falls back to the first declared field whose
   * type is a Netty Channel, and throws when there is neither.
   */
  private static Field findField(Class<?> type, String... candidates) throws NoSuchFieldException {
    for (String c : candidates) {
      try {
        Field f = type.getDeclaredField(c);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException ignored) {
      }
    }
    for (Field f : type.getDeclaredFields()) {
      if (Channel.class.isAssignableFrom(f.getType())) {
        f.setAccessible(true);
        return f;
      }
    }
    throw new NoSuchFieldException("No matching field on " + type.getName());
  }
}
