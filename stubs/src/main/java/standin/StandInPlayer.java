// Stand-in for the server, written from what BlockSigningPlugin calls; not the real server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;

/** A player, kept with its inventory between quit and join. Ops hold every permission node. */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInInventory inventory = new StandInInventory();
    boolean op;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() { return name; }
    @Override
    public UUID getUniqueId() { return uuid; }
    @Override
    public StandInInventory getInventory() { return inventory; }
    @Override
    public boolean hasPermission(String node) { return op; }
    @Override
    public void sendMessage(String message) { server.print(name + " sees: " + StandInServer.plain(message)); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(name + " sees title: " + StandInServer.plain(title + " " + subtitle).trim());
    }

    @Override
    public void kickPlayer(String message) { server.kick(this, message); }
}
