/*
 * Stand-in for a Paper server, the host program that loads Aegis; used to try the plugin here and
 * never shipped in the plugin jar. It does the host's part and no more: it loads the plugin from
 * plugin.yml, gives each joined player a Netty channel whose "packet_handler" turns the packets of
 * typed actions into the events a server fires, runs commands and the plugin's scheduled tasks,
 * and prints what a server shows.
 */
package standin;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private static final double SPAWN_X = 0.5;
    private static final double SPAWN_Y = 65.0;
    private static final double SPAWN_Z = 0.5;

    private final Server server;
    private final World world;
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "console";
        }

        @Override
        public void sendMessage(String message) {
            server.print("[to console] " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };

    /** Loads the plugin that plugin.yml on the classpath names, with its data under pluginsFolder. */
    public StandInServer(File pluginsFolder, PrintStream out) throws Exception {
        server = new Server(pluginsFolder, out);
        world = server.getWorld();
        Bukkit.setServer(server);
        Map<?, ?> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer standIn = new StandInServer(new File("plugins"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            standIn.execute(line);
        }
        standIn.stop();
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public void stop() {
        plugin.onDisable();
        server.print("Stopped.");
    }

    /** Runs one typed line, then the tasks the plugin scheduled. */
    public void execute(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        String[] t = trimmed.split("\\s+");
        try {
            switch (t[0]) {
                case "as" -> dispatch(player(t[1]), trimmed.split("\\s+", 3)[2]);
                case "tab" -> tab(player(t[1]), line.stripLeading().split("\\s+", 3)[2]);
                case "join" -> join(t[1]);
                case "quit" -> server.quit(player(t[1]));
                case "perm" -> player(t[1]).addPermission(t[2]);
                case "set" -> set(player(t[1]), t[2].toLowerCase(Locale.ROOT), t[3]);
                case "block" -> world.getBlockAt(i(t[1]), i(t[2]), i(t[3])).setType(Material.valueOf(t[4].toUpperCase(Locale.ROOT)));
                case "spawn" -> spawn(EntityType.valueOf(t[1].toUpperCase(Locale.ROOT)), d(t[2]), d(t[3]), d(t[4]));
                case "move" -> move(player(t[1]), d(t[2]), d(t[3]), d(t[4]), t.length > 6 ? Float.parseFloat(t[5]) : null,
                        t.length > 6 ? Float.parseFloat(t[6]) : null);
                case "swing" -> send(player(t[1]), new ServerboundSwingPacket());
                case "attack" -> send(player(t[1]), new ServerboundInteractPacket(target(t[2]).getEntityId(),
                        t.length > 3 && t[3].equals("critical")));
                case "place" -> send(player(t[1]), new ServerboundUseItemOnPacket(i(t[2]), i(t[3]), i(t[4]),
                        Material.valueOf(t[5].toUpperCase(Locale.ROOT)), i(t[6]), i(t[7]), i(t[8])));
                case "dig" -> send(player(t[1]), new ServerboundPlayerDiggingPacket(0, i(t[2]), i(t[3]), i(t[4])));
                case "break" -> send(player(t[1]), new ServerboundPlayerDiggingPacket(2, i(t[2]), i(t[3]), i(t[4])));
                case "consume" -> server.getPluginManager().callEvent(new PlayerItemConsumeEvent(player(t[1])));
                case "click" -> server.getPluginManager().callEvent(new InventoryClickEvent(player(t[1]), i(t[2])));
                case "wait" -> Thread.sleep(Long.parseLong(t[1]));
                default -> dispatch(console, trimmed);
            }
        } catch (Exception e) {
            server.print("Error in '" + trimmed + "': " + e);
        }
        // Scheduled tasks run after each typed line rather than on the next server tick.
        server.getScheduler().runPendingTasks();
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    public Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }

    private Entity target(String idOrName) {
        if (!idOrName.matches("\\d+")) {
            return player(idOrName);
        }
        Entity entity = entityById(i(idOrName));
        if (entity == null) {
            throw new IllegalArgumentException("no entity " + idOrName);
        }
        return entity;
    }

    private Entity entityById(int id) {
        return world.getEntities().stream().filter(e -> e.getEntityId() == id).findFirst().orElse(null);
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split("\\s+");
        PluginCommand command = plugin.getCommand(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            server.print("Unknown command: " + words[0]);
            return;
        }
        CommandExecutor executor = command.getExecutor();
        // The executor's return value is ignored and plugin.yml permissions are not checked here;
        // a server checks the command's permission first and, when the executor returns false,
        // sends the usage message.
        executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A trailing space asks for the completions of an empty next word, as a client's tab does. */
    private void tab(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0].toLowerCase(Locale.ROOT));
        if (command != null && command.getExecutor() instanceof TabExecutor tabExecutor) {
            List<String> completions = tabExecutor.onTabComplete(sender, command, words[0],
                    Arrays.copyOfRange(words, 1, words.length));
            server.print("Completions for " + sender.getName() + ": " + String.join(", ", completions));
        } else {
            server.print("No completions for " + words[0]);
        }
    }

    private void join(String name) {
        if (server.getBanList(BanList.Type.NAME).isBanned(name)) {
            server.print(name + " can't join: banned");
            return;
        }
        if (server.getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is online already");
        }
        CraftPlayer player = new CraftPlayer(name, new Location(world, SPAWN_X, SPAWN_Y, SPAWN_Z));
        player.onGround = solidUnder(player.getLocation());
        player.channel().pipeline().addLast("packet_handler", new PacketHandler(player));
        server.print(name + " joined with entity id " + player.getEntityId() + " at " + player.getLocation());
        server.join(player);
    }

    private void spawn(EntityType type, double x, double y, double z) {
        Entity entity = new Entity(type, new Location(world, x, y, z));
        world.getEntities().add(entity);
        server.print("Spawned " + type + " with entity id " + entity.getEntityId());
    }

    private void set(Player p, String what, String value) {
        boolean on = Boolean.parseBoolean(value);
        switch (what) {
            case "gamemode" -> p.gameMode = GameMode.valueOf(value.toUpperCase(Locale.ROOT));
            case "flying" -> p.flying = on;
            case "gliding" -> p.gliding = on;
            case "swimming" -> p.swimming = on;
            case "sneaking" -> p.sneaking = on;
            case "sprinting" -> p.sprinting = on;
            case "vehicle" -> p.insideVehicle = on;
            case "handraised" -> p.handRaised = on;
            case "effect" -> {
                if (value.equalsIgnoreCase("none")) {
                    p.effects.clear();
                } else {
                    p.effects.add(PotionEffectType.valueOf(value.toUpperCase(Locale.ROOT)));
                }
            }
            case "inventory" -> p.openInventory = InventoryType.valueOf(value.toUpperCase(Locale.ROOT));
            default -> throw new IllegalArgumentException("unknown state " + what);
        }
    }

    private boolean solidUnder(Location location) {
        // Only the one block just below the feet point counts; in the game the on-ground flag
        // comes from the client's collision over the whole hitbox, so a player on a block edge
        // reads as airborne here.
        return location.clone().add(0, -0.01, 0).getBlock().getType().isSolid();
    }

    private void move(Player p, double x, double y, double z, Float yaw, Float pitch) {
        Location from = p.getLocation();
        Location to = new Location(world, x, y, z, yaw != null ? yaw : from.getYaw(), pitch != null ? pitch : from.getPitch());
        send(p, new ServerboundMovePlayerPacket(x, y, z, to.getYaw(), to.getPitch(), solidUnder(to)));
    }

    /** The player's action goes into its channel as the packet a client sends. */
    private void send(Player p, Object packet) {
        ((CraftPlayer) p).channel().writeInbound(packet);
    }

    /** The server's own handler, last in each player's pipeline: it turns packets into events. */
    private final class PacketHandler extends ChannelInboundHandlerAdapter {
        private final Player player;

        private PacketHandler(Player player) {
            this.player = player;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // A kicked player's connection is closed: what it still sends is dropped.
            if (server.getPlayer(player.getUniqueId()) != player) {
                return;
            }
            if (msg instanceof ServerboundMovePlayerPacket move) {
                Location from = player.getLocation();
                Location to = new Location(world, move.x, move.y, move.z, move.yaw, move.pitch);
                double dy = move.y - from.getY();
                player.onGround = move.onGround;
                // Only a water block at the feet point counts here, whereas the game also counts
                // waterlogged blocks and water anywhere in the hitbox.
                player.inWater = to.getBlock().getType() == Material.WATER;
                // The game's climbable set is larger, for example twisting and weeping vines, so
                // those give false here.
                player.climbing = EnumSet.of(Material.LADDER, Material.VINE, Material.SCAFFOLDING).contains(to.getBlock().getType());
                // A flying or climbing player takes no fall damage: like landing, flight and climbing
                // clear the fall distance.
                player.fallDistance = move.onGround || player.flying || player.climbing ? 0f
                        : player.fallDistance + (float) Math.max(0.0, -dy);
                // Velocity becomes the last move's offset here, unlike a server, which does not
                // take a player's velocity from its movement packets.
                player.velocity = to.toVector().subtract(from.toVector());
                player.setLocation(to);
                // The location is already set and this stub event can't be cancelled; on a server
                // a cancelled move sends the player back to the from location.
                server.getPluginManager().callEvent(new PlayerMoveEvent(player, from, to));
            } else if (msg instanceof ServerboundSwingPacket) {
                server.getPluginManager().callEvent(new PlayerAnimationEvent(player));
            } else if (msg instanceof ServerboundInteractPacket interact) {
                Entity target = entityById(interact.entityId);
                if (target != null) {
                    // The critical flag comes from the typed command here, whereas a server
                    // decides it itself from the attacker's fall and state.
                    server.getPluginManager().callEvent(new EntityDamageByEntityEvent(player, target, interact.critical));
                }
            } else if (msg instanceof ServerboundUseItemOnPacket use) {
                Block placed = world.getBlockAt(use.x, use.y, use.z);
                // The block is set before the event and stays whatever handlers do, since the stub
                // events can't be cancelled; on a server a cancelled place is undone.
                placed.setType(use.material);
                server.getPluginManager().callEvent(new BlockPlaceEvent(player, placed,
                        world.getBlockAt(use.againstX, use.againstY, use.againstZ)));
            } else if (msg instanceof ServerboundPlayerDiggingPacket dig) {
                Block block = world.getBlockAt(dig.x, dig.y, dig.z);
                if (dig.status == 0) {
                    server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK));
                    server.getPluginManager().callEvent(new BlockDamageEvent(player, block));
                } else {
                    server.getPluginManager().callEvent(new BlockBreakEvent(player, block));
                    // The block is always removed after the event; on a server a cancelled break
                    // leaves it in place.
                    block.setType(Material.AIR);
                }
            }
        }
    }

    /** The player object a server hands to plugins; getHandle() leads to the player's channel. */
    public static final class CraftPlayer extends Player {
        private final ServerPlayer handle = new ServerPlayer();

        private CraftPlayer(String name, Location location) {
            super(name, location);
        }

        public Object getHandle() {
            return handle;
        }

        public EmbeddedChannel channel() {
            return handle.connection.connection.channel;
        }
    }

    private static final class ServerPlayer {
        private final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    }

    private static final class ServerGamePacketListenerImpl {
        private final Connection connection = new Connection();
    }

    private static final class Connection {
        private final EmbeddedChannel channel = new EmbeddedChannel();
    }

    private static final class ServerboundMovePlayerPacket {
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final float pitch;
        private final boolean onGround;

        private ServerboundMovePlayerPacket(double x, double y, double z, float yaw, float pitch, boolean onGround) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.onGround = onGround;
        }
    }

    private static final class ServerboundSwingPacket {
    }

    private static final class ServerboundInteractPacket {
        private final int entityId;
        private final boolean critical;

        private ServerboundInteractPacket(int entityId, boolean critical) {
            this.entityId = entityId;
            this.critical = critical;
        }
    }

    private static final class ServerboundUseItemOnPacket {
        private final int x;
        private final int y;
        private final int z;
        private final Material material;
        private final int againstX;
        private final int againstY;
        private final int againstZ;

        private ServerboundUseItemOnPacket(int x, int y, int z, Material material, int againstX, int againstY, int againstZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.material = material;
            this.againstX = againstX;
            this.againstY = againstY;
            this.againstZ = againstZ;
        }
    }

    private static final class ServerboundPlayerDiggingPacket {
        /** 0 starts digging, 2 finishes it, as in the protocol. */
        private final int status;
        private final int x;
        private final int y;
        private final int z;

        private ServerboundPlayerDiggingPacket(int status, int x, int y, int z) {
            this.status = status;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
