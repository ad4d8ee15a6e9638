// Stand-in for the server, written from what BlockSigningPlugin calls; not the real server.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A server in one folder that loads the plug-in named by plugin.yml on the classpath, with its data
 * folder under plugins/. It ticks only when told to, 20 ticks to the wall-clock second. perform
 * takes one console action; what players see and the log are printed and kept in output.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler, BanList {
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, String> bannedNames = new HashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final List<long[]> timerTimes = new ArrayList<>();
    private final List<Runnable> timerTasks = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor();
    private final JavaPlugin plugin;
    private long currentTick;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("console sees: " + plain(message)); }
        @Override
        public String getName() { return "CONSOLE"; }
        @Override
        public boolean hasPermission(String node) { return true; }
    };

    /** Loads the plug-in and calls its onEnable. */
    public StandInServer(File folder) throws Exception {
        Bukkit.setServer(this);
        Handler log = new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.INFO ? "" : "[" + r.getLevel() + "] ";
                print(level + r.getMessage() + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
            @Override
            public void flush() {}
            @Override
            public void close() {}
        };
        plugin = JavaPluginLoader.loadPlugin(this, new File(folder, "plugins"), log);
        plugin.onEnable();
    }

    public JavaPlugin getPlugin() { return plugin; }

    static String plain(String text) { return text.replaceAll("§.", ""); }

    void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    private void report(String what, Throwable e) {
        StackTraceElement[] trace = e.getStackTrace();
        print("[SEVERE] " + what + ": " + e + (trace.length > 0 ? " at " + trace[0] : ""));
    }

    /** A known player, online or not; players are made at their first join. */
    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    /** Runs one console action, as listed in the README. */
    public void perform(String line) throws InterruptedException {
        String[] w = line.trim().split("\\s+");
        if (w.length > 1 && w[1].startsWith("/")) {
            String[] args = Arrays.copyOfRange(w, 2, w.length);
            dispatch(w[0].equals("console") ? console : online(w[0]), w[1].substring(1), args);
            return;
        }
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> kick(online(w[1]), null);
            case "give" -> player(w[1]).getInventory().addItem(new ItemStack(Material.valueOf(w[2]), Integer.parseInt(w[3])));
            case "hold" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "pickup" -> pickup(online(w[1]), new ItemStack(Material.valueOf(w[2]), Integer.parseInt(w[3])), false);
            case "arrow" -> pickup(online(w[1]), new ItemStack(Material.ARROW, Integer.parseInt(w[2])), true);
            case "click" -> click(online(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            case "copy" -> {
                StandInInventory to = player(w[3]).getInventory();
                to.setItem(to.firstEmpty(), player(w[1]).getInventory().getItem(Integer.parseInt(w[2])).clone());
            }
            case "inv" -> {
                StandInInventory inventory = player(w[1]).getInventory();
                for (int i = 0; i < 36; i++) {
                    ItemStack s = inventory.getItem(i);
                    if (s != null) print(w[1] + " slot " + i + ": " + s.getType() + " x" + s.getAmount() + " " + (s.hasItemMeta() ? s.getItemMeta() : "untagged"));
                }
            }
            case "tick" -> tick(Integer.parseInt(w[1]));
            case "stop" -> stop();
            default -> throw new IllegalArgumentException("unknown action: " + line);
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = online.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void dispatch(CommandSender sender, String label, String[] args) {
        PluginCommand command = plugin.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            command.execute(sender, label, args);
        }
    }

    /** A banned name is refused; op, once given, stays. */
    private void join(String name, boolean op) {
        if (bannedNames.containsKey(name.toLowerCase(Locale.ROOT))) {
            print(name + " was refused: You are banned from this server: " + bannedNames.get(name.toLowerCase(Locale.ROOT)));
            return;
        }
        // The same object returns at every join, whereas the server makes a new player object per
        // login, so a reference kept over a quit goes stale there.
        StandInPlayer player = players.computeIfAbsent(name, n -> new StandInPlayer(this, n));
        player.op |= op;
        online.put(name, player);
        print(name + " joined the game");
        fire(new PlayerJoinEvent(player));
    }

    /** Takes the player offline; a null reason is an ordinary quit. */
    void kick(StandInPlayer player, String reason) {
        if (online.remove(player.getName()) == null) return;
        print(player.getName() + (reason == null ? " left the game" : " was kicked: " + plain(reason)));
        fire(new PlayerQuitEvent(player));
    }

    /** Unless a handler cancels it, what is left of the stack goes into the inventory. */
    private void pickup(StandInPlayer player, ItemStack stack, boolean arrow) {
        boolean[] removed = {false};
        Item item = new Item() {
            @Override
            public ItemStack getItemStack() { return stack; }
            @Override
            public void remove() { removed[0] = true; }
        };
        PlayerPickupItemEvent event = arrow ? new PlayerPickupArrowEvent(player, item) : new PlayerPickupItemEvent(player, item);
        fire(event);
        if (!event.isCancelled() && !removed[0] && stack.getAmount() > 0) {
            player.getInventory().addItem(stack);
        }
    }

    /**
     * The from-slot stack goes on the cursor and to-slot is clicked. Unless the event is cancelled,
     * the click then does its own work: a similar cursor stack is put onto the slot as far as it
     * fits, any other is swapped with it. What is left on the cursor goes back.
     */
    private void click(StandInPlayer player, int from, int to) {
        StandInInventory inventory = player.getInventory();
        ItemStack cursor = inventory.getItem(from);
        inventory.setItem(from, null);
        InventoryClickEvent event = new InventoryClickEvent(player, to, to < 0 ? null : inventory.getItem(to), cursor);
        fire(event);
        if (event.isCancelled()) {
            print(player.getName() + "'s click was cancelled");
        } else if (to >= 0) {
            ItemStack clicked = inventory.getItem(to);
            ItemStack held = event.getCursor();
            if (clicked != null && held != null && clicked.isSimilar(held)) {
                int moved = Math.min(held.getAmount(), clicked.getType().getMaxStackSize() - clicked.getAmount());
                clicked.setAmount(clicked.getAmount() + moved);
                held.setAmount(held.getAmount() - moved);
            } else {
                inventory.setItem(to, held);
                event.setCursor(clicked);
            }
        }
        if (event.getCursor() != null && event.getCursor().getAmount() > 0) {
            inventory.setItem(from, event.getCursor());
        }
    }

    private void fire(Object event) {
        for (Object[] handler : List.copyOf(handlers)) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[0], event);
            } catch (InvocationTargetException e) {
                report("Could not pass event " + event.getClass().getSimpleName() + " to " + plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the timers that are due, tick by tick, at 50 ms a tick. */
    public void tick(int ticks) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (int i = 1; i <= ticks; i++) {
            currentTick++;
            for (int t = 0; t < timerTasks.size(); t++) {
                long[] times = timerTimes.get(t);
                if (times[0] > currentTick) continue;
                times[0] += times[1];
                try {
                    timerTasks.get(t).run();
                } catch (RuntimeException e) {
                    report("Task of " + plugin.getName() + " failed", e);
                }
            }
            Thread.sleep(Math.max(0, start + i * 50L - System.currentTimeMillis()));
        }
    }

    /** Disables the plug-in and waits for its tasks off the main thread. */
    public void stop() throws InterruptedException {
        plugin.onDisable();
        async.shutdown();
        async.awaitTermination(30, TimeUnit.SECONDS);
        print("server stopped");
    }

    @Override
    public PluginManager getPluginManager() { return this; }
    @Override
    public BukkitScheduler getScheduler() { return this; }
    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    /**
     * The lookup matches case exactly, whereas Bukkit's getPlayerExact ignores case.
     */
    @Override
    public Player getPlayerExact(String name) { return online.get(name); }
    @Override
    public BanList getBanList(BanList.Type type) { return this; }

    @Override
    public void addBan(String target, String reason, Date expires, String source) {
        // Expiry and source are dropped, so every ban here is permanent, whereas the server lifts
        // a ban once its expiry passes.
        bannedNames.put(target.toLowerCase(Locale.ROOT), reason);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found, and every handler runs in registration order, whereas
        // Bukkit also registers the listener's own private methods and orders handlers by
        // priority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    /** A period below one tick counts as one. */
    @Override
    public void runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        // No task handle is returned, so a timer cannot be cancelled, and a negative period
        // repeats every tick here, whereas the server runs such a task once.
        timerTimes.add(new long[] {currentTick + Math.max(delay, 1), Math.max(period, 1)});
        timerTasks.add(task);
    }

    @Override
    public void runTaskAsynchronously(Plugin owner, Runnable task) {
        // One worker runs async tasks one at a time, in order, whereas the server's pool may run
        // several at once.
        async.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                report("Async task of " + owner.getName() + " failed", e);
            }
        });
    }
}
