// Stand-in for a Paper server: loads plugins, runs the main thread at 20 ticks a second, keeps players, the world and their files.
package standin.server;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server root holds server.properties, usercache.json, ops.json, plugins/ (each plugin's data
 * folder) and the world folder, whose stats/&lt;uuid&gt;.json files are written when players are
 * saved. For tests, {@link #boot} starts one in this JVM and {@link #line} runs console lines on
 * its main thread.
 */
public final class StandInServer implements Server {
    public static final String MINECRAFT_VERSION = "1.21.8";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter EXPIRES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);
    private static final long TICK_NANOS = 50_000_000L;

    private final Path root;
    private final Console console;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Scheduler scheduler;
    private final Plugins plugins = new Plugins(this);
    private final Commands commands = new Commands();
    private final Items items = new Items();
    private final StandInWorld world;
    private final Lines lines = new Lines(this);
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    /** Everyone who has joined, by uuid, newest last: what usercache.json holds. */
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Map<UUID, Location> respawns = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Maps.View> maps = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<FutureTask<?>> jobs = new LinkedBlockingQueue<>();
    private final long[] tickStarts = new long[18001];
    private volatile int tick;
    private volatile int warpUntil;
    private volatile boolean running;
    private Thread main;
    private volatile int mark;

    private StandInServer(Path root, PrintStream echo) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.console = new Console(echo);
        this.scheduler = new Scheduler(console);
        logger.setUseParentHandlers(false);
        logger.addHandler(console.julHandler());
        Files.createDirectories(this.root);
        Path props = this.root.resolve("server.properties");
        if (!Files.exists(props)) {
            Files.writeString(props, "#Minecraft server properties\nlevel-name=world\nlevel-seed=\nonline-mode=false\n"
                + "motd=A Minecraft Server\n", StandardCharsets.UTF_8);
        }
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(props, StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        String levelName = properties.getProperty("level-name", "world");
        String seedText = properties.getProperty("level-seed", "").trim();
        // An empty seed takes the level name's hashCode, so every run gets the same world, where
        // the game picks a random seed. Digits parse as a long and other text uses its hashCode,
        // as the game does.
        long seed = seedText.isEmpty() ? levelName.hashCode() : seedText.matches("-?\\d+") ? Long.parseLong(seedText) : seedText.hashCode();
        Files.createDirectories(this.root.resolve(levelName).resolve("stats"));
        this.world = new StandInWorld(this, levelName, seed, this.root.resolve(levelName).toFile());
        readKnown();
        Bukkit.setServer(this);
    }

    /** The uuid an offline-mode server gives a name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts a server in this JVM on the folder with the given plugins (jars or classes folders
     * holding plugin.yml), loads and enables them, and returns once it is running. Nothing is
     * printed; {@link #output} has the lines.
     */
    public static StandInServer boot(Path serverFolder, Path... pluginPaths) throws IOException {
        return start(serverFolder, null, List.of(pluginPaths));
    }

    static StandInServer start(Path serverFolder, PrintStream echo, List<Path> pluginPaths) throws IOException {
        long began = System.nanoTime();
        StandInServer server = new StandInServer(serverFolder, echo);
        server.console.info("Starting minecraft server version " + MINECRAFT_VERSION);
        List<JavaPlugin> loaded = new ArrayList<>();
        for (Path p : pluginPaths) {
            try {
                JavaPlugin plugin = server.plugins.load(p.toAbsolutePath());
                server.console.info("Loading " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
                plugin.onLoad();
                loaded.add(plugin);
            } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError e) {
                server.console.error("Could not load '" + p + "' in folder '" + p.getParent() + "'", e);
            }
        }
        server.running = true;
        server.main = new Thread(server::loop, "Server thread");
        server.main.start();
        server.onMain(() -> {
            for (JavaPlugin plugin : loaded) server.plugins.enable(plugin);
            server.console.info(String.format(Locale.ROOT, "Done (%.3fs)!",
                (System.nanoTime() - began) / 1e9));
        });
        return server;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick++;
            tickStarts[tick % tickStarts.length] = System.nanoTime();
            try {
                scheduler.heartbeat(tick);
                for (StandInPlayer p : online.values()) p.tick();
            } catch (RuntimeException | LinkageError e) {
                console.error("Exception in the server tick loop", e);
            }
            for (FutureTask<?> job; (job = jobs.poll()) != null; ) job.run();
            if (tick < warpUntil) {
                next = System.nanoTime();
                continue;
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait < -1_000_000_000L) next = System.nanoTime(); // far behind: don't catch up
            else if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Runs the work on the main thread and waits for it; its failure is logged. */
    void onMain(Runnable work) {
        FutureTask<Object> job = new FutureTask<>(() -> {
            try {
                work.run();
            } catch (RuntimeException | LinkageError e) {
                console.error("Exception on the server thread", e);
            }
        }, null);
        if (Thread.currentThread() == main || main == null || !running) {
            job.run();
            return;
        }
        jobs.add(job);
        try {
            job.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    // The in-process handle for tests.

    /**
     * Runs one console line (see {@link Lines}) on the main thread and returns when it has run.
     * What it starts in the background (async tasks, later ticks) may print afterwards: see
     * {@link #waitFor}.
     */
    public void line(String consoleLine) {
        mark = console.size();
        if (consoleLine.strip().equalsIgnoreCase("stop")) stop();
        else onMain(() -> lines.run(consoleLine));
    }

    /** Every line printed so far: log lines "[HH:mm:ss LEVEL]: ...", and "[NAME] ..." for what players are sent. */
    public List<String> output() { return console.lines(); }

    /**
     * Waits until a line printed since the latest {@link #line} call began contains the text, and
     * returns it; an IllegalStateException with the recent output when the time runs out.
     */
    public String waitFor(String text, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        while (true) {
            List<String> all = console.lines();
            for (int i = Math.min(mark, all.size()); i < all.size(); i++) if (all.get(i).contains(text)) return all.get(i);
            if (System.nanoTime() > end) {
                throw new IllegalStateException("No line with \"" + text + "\" within " + timeout + "; printed since:\n"
                    + String.join("\n", all.subList(Math.min(mark, all.size()), all.size())));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the next ticks without waiting between them (timers fire as if that time had passed) and returns after. */
    public void runTicks(int ticks) {
        int target = tick + ticks;
        warpUntil = target;
        while (tick < target && running) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Disables the plugins, saves the players and stops the threads. */
    public void stop() {
        if (!running) return;
        onMain(() -> {
            console.info("Stopping server");
            for (JavaPlugin plugin : plugins.plugins().reversed()) plugins.disablePlugin(plugin);
            console.info("Saving players");
            savePlayers();
            running = false;
        });
        try {
            main.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
        plugins.closeLoaders();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    boolean running() { return running; }

    // What the server keeps.

    Console console() { return console; }
    Plugins plugins() { return plugins; }
    Path pluginsFolder() { return root.resolve("plugins"); }
    Path statsFolder() { return root.resolve(world.getName()).resolve("stats"); }
    StandInWorld world() { return world; }
    Collection<StandInPlayer> online() { return online.values(); }

    StandInPlayer online(String name) {
        for (StandInPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** A player joins: known from now on, with their stats file read. */
    StandInPlayer join(String name) {
        UUID id = offlineId(name);
        boolean before;
        synchronized (known) {
            before = known.containsKey(id) || Files.exists(statsFolder().resolve(id + ".json"));
            known.remove(id);
            known.put(id, name);
        }
        StandInPlayer player = new StandInPlayer(this, name, world, before);
        player.respawnAt(respawns.get(id));
        online.put(id, player);
        writeKnown();
        return player;
    }

    /** A player leaves: their stats are saved. */
    void leave(StandInPlayer player) {
        online.remove(player.getUniqueId());
        player.quit();
        // Respawn points live only in this map for the run and are written nowhere, so a restarted
        // server forgets them, where the game keeps them in the player's data.
        if (player.getRespawnLocation(false) != null) respawns.put(player.getUniqueId(), player.getRespawnLocation(false));
        player.saveStats();
    }

    boolean isOp(UUID id) { return ops.contains(id); }

    void op(String name) {
        ops.add(offlineId(name));
        JsonArray out = new JsonArray();
        for (UUID id : ops) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", id.toString());
            o.addProperty("name", id.equals(offlineId(name)) ? name : nameOf(id));
            o.addProperty("level", 4);
            o.addProperty("bypassesPlayerLimit", false);
            out.add(o);
        }
        write(root.resolve("ops.json"), out);
    }

    private String nameOf(UUID id) {
        synchronized (known) {
            return known.getOrDefault(id, id.toString());
        }
    }

    private void readKnown() throws IOException {
        for (JsonElement e : readArray(root.resolve("usercache.json"))) {
            JsonObject o = e.getAsJsonObject();
            known.put(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
        }
        for (JsonElement e : readArray(root.resolve("ops.json"))) ops.add(UUID.fromString(e.getAsJsonObject().get("uuid").getAsString()));
    }

    private static JsonArray readArray(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return new JsonArray();
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new IOException(file + " can't be read: " + e.getMessage(), e);
        }
    }

    /** usercache.json as the game writes it: newest first, each kept for a month. */
    private void writeKnown() {
        JsonArray out = new JsonArray();
        String expires = ZonedDateTime.now().plusMonths(1).format(EXPIRES);
        List<Map.Entry<UUID, String>> entries;
        synchronized (known) {
            entries = new ArrayList<>(known.entrySet());
        }
        for (Map.Entry<UUID, String> e : entries.reversed()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", e.getValue());
            o.addProperty("uuid", e.getKey().toString());
            o.addProperty("expiresOn", expires);
            out.add(o);
        }
        write(root.resolve("usercache.json"), out);
    }

    private void write(Path file, JsonElement json) {
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(json, w);
        } catch (IOException e) {
            console.warn("Could not write " + file + ": " + e);
        }
    }

    /** A player the server knows who isn't online. */
    private record Known(String getName, UUID getUniqueId, Location respawn) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
        @Override public boolean hasPlayedBefore() { return true; }
        @Override public Location getRespawnLocation(boolean loadLocationAndValidate) { return respawn == null ? null : respawn.clone(); }
    }

    // Server

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return MINECRAFT_VERSION + "-standin (MC: " + MINECRAFT_VERSION + ")"; }
    @Override public String getMinecraftVersion() { return MINECRAFT_VERSION; }
    @Override public Logger getLogger() { return logger; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public CommandMap getCommandMap() { return commands; }

    @Override public PluginCommand getPluginCommand(String name) {
        Command command = commands.getCommand(name);
        return command instanceof PluginCommand p ? p : null;
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> out = new ArrayList<>();
        List<Map.Entry<UUID, String>> entries;
        synchronized (known) {
            entries = new ArrayList<>(known.entrySet());
        }
        for (Map.Entry<UUID, String> e : entries) {
            Player live = online.get(e.getKey());
            out.add(live != null ? live : new Known(e.getValue(), e.getKey(), respawns.get(e.getKey())));
        }
        return out.toArray(new OfflinePlayer[0]);
    }

    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player live = getPlayerExact(name);
        if (live != null) return live;
        synchronized (known) {
            for (Map.Entry<UUID, String> e : known.entrySet()) {
                if (e.getValue().equalsIgnoreCase(name)) return new Known(e.getValue(), e.getKey(), respawns.get(e.getKey()));
            }
        }
        return null;
    }

    /** Case doesn't matter, as in Bukkit. */
    @Override public Player getPlayerExact(String name) { return online(name); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }
    /**
     * Only the one world exists; the nether and end that a server normally loads are not made.
     */
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public java.io.File getWorldContainer() { return root.toFile(); }

    /** Maps made in this run; a map of an earlier run comes back (blank) by its id, as the game keeps them. */
    @Override public MapView getMap(int id) {
        if (id < 0 || id >= nextMapId()) return null;
        return maps.computeIfAbsent(id, i -> new Maps.View(i));
    }

    /**
     * The world argument is ignored: the view is built from the id alone, and the id counter is
     * kept in this server's single world folder.
     */
    @Override public synchronized MapView createMap(World world) {
        int id = nextMapId();
        Maps.View view = new Maps.View(id);
        maps.put(id, view);
        try {
            Path counts = root.resolve(this.world.getName()).resolve("data").resolve("idcounts.json");
            Files.createDirectories(counts.getParent());
            Files.writeString(counts, "{\"map\": " + id + "}\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            console.warn("Could not save map ids: " + e);
        }
        return view;
    }

    /** One past the highest map id this world has handed out. */
    private int nextMapId() {
        int next = maps.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
        Path counts = root.resolve(world.getName()).resolve("data").resolve("idcounts.json");
        try {
            if (Files.isRegularFile(counts)) {
                next = Math.max(next, JsonParser.parseString(Files.readString(counts)).getAsJsonObject().get("map").getAsInt() + 1);
            }
        } catch (IOException | RuntimeException e) {
            console.warn("Could not read map ids: " + e);
        }
        return next;
    }

    @Override public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        return Tags.get(registry, tag, clazz);
    }

    @Override public int getCurrentTick() { return tick; }

    /** Ticks a second over the last 1, 5 and 15 minutes (or as long as the server has run). */
    @Override public double[] getTPS() {
        int now = tick;
        double[] out = new double[3];
        int[] windows = {1200, 6000, 18000};
        for (int i = 0; i < 3; i++) {
            int span = Math.min(windows[i], now - 1);
            if (span <= 0) {
                out[i] = 20;
                continue;
            }
            // Times come from tickStarts, whose 18001 slots keep the entry 18000 ticks back. Ticks
            // hurried by runTicks take almost no time, so the result can go far above 20; for
            // example, 1200 ticks in 6 seconds give 200.
            long nanos = tickStarts[now % tickStarts.length] - tickStarts[(now - span) % tickStarts.length];
            out[i] = nanos <= 0 ? 20 : span * 1e9 / nanos;
        }
        return out;
    }

    /** Writes the online players' stats files and usercache.json. */
    @Override public void savePlayers() {
        // Only the stats files and usercache.json are written. Inventories, positions and the
        // other player data the game saves in each player's data file are not.
        for (StandInPlayer p : online.values()) p.saveStats();
        writeKnown();
    }

    @Override public BlockData createBlockData(Material material) { return Blocks.create(material); }
    @Override public ItemFactory getItemFactory() { return items; }
}
