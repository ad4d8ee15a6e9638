// Stand-in for the server API, written from what BlockSigningPlugin calls; not the real API.
package org.bukkit;

import java.util.Date;

public interface BanList {
    enum Type { NAME }

    /** A null expiry bans for good. */
    void addBan(String target, String reason, Date expires, String source);
}
