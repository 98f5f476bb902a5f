package com.belletra.civilisation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import standin.ConsoleServer;

/** The host each test class starts, and the console helpers the 001 tests share. */
public abstract class CivilisationTest {
    protected static ConsoleServer host;

    /** Runs console lines; returns everything they printed, a line each. */
    protected static String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(host.run(line));
        return String.join("\n", out);
    }

    /** Fails unless the output holds every part. */
    protected static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + " not in:\n" + out);
    }

    /** The next territory pass (they run at most every 200 ms of wall time). */
    protected static String pass() {
        host.run("wait 0.25");
        return run("tick");
    }
}
