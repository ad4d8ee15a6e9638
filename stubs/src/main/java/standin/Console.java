// Stand-in for the server's console, written for BlockSigningPlugin; not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Starts the stand-in server in ./server (or the folder given) and performs one action a line from standard input. */
public final class Console {
    private Console() {}

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                server.perform(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
            if (line.trim().equals("stop")) return;
        }
        server.stop();
    }
}
