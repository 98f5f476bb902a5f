// Stand-in host (not Minecraft code): where everything sent to a player or to the console is printed.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Console {
    private static final List<String> captured = new ArrayList<>();

    /** Prints a line as "[<name>] <text>" and keeps it for the tests. */
    public static synchronized void print(String name, String text) {
        String line = "[" + name + "] " + text;
        captured.add(line);
        System.out.println(line);
    }

    /** The lines printed since the last call. */
    public static synchronized List<String> drain() {
        List<String> lines = new ArrayList<>(captured);
        captured.clear();
        return lines;
    }
}
