/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads its plugin.yml from its own class loader, as a server's plugin loader does: the name gives
 * the data folder plugins/&lt;name&gt;/, and each declared command becomes a PluginCommand.
 */
public abstract class JavaPlugin {
    private final String name;
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private FileConfiguration config;

    protected JavaPlugin() {
        Map<?, ?> description;
        try (InputStream in = resource("plugin.yml")) {
            description = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.name = (String) description.get("name");
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(key -> commands.put(key.toString(), new PluginCommand()));
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                getServer().print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private InputStream resource(String path) {
        InputStream in = getClass().getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IllegalArgumentException("The plugin jar holds no " + path);
        }
        return in;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Logger getLogger() {
        return logger;
    }

    private File getDataFolder() {
        return new File(getServer().getPluginsFolder(), name);
    }

    private Path configFile() {
        return getDataFolder().toPath().resolve("config.yml");
    }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        try (InputStream in = resource("config.yml")) {
            if (!Files.exists(configFile())) {
                Files.createDirectories(getDataFolder().toPath());
                Files.copy(in, configFile());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        try {
            // Unlike Bukkit, this stub sets no defaults from the jar's config.yml, so a key
            // missing from the file on disk gives the getter's own default rather than the jar's
            // value.
            config = new FileConfiguration(configFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Null unless plugin.yml declares the command. */
    public PluginCommand getCommand(String command) {
        return commands.get(command);
    }
}
