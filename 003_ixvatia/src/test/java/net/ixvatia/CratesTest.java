package net.ixvatia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.BeforeAll;
import standin.ConsoleServer;

/** Boots the mods as the start does, with Alice (op) at 0.5 64 0.5 facing south. */
abstract class CratesTest {
    static ConsoleServer host;
    static Path config;

    @BeforeAll
    static void boot() throws IOException {
        host = ConsoleServer.start(Files.createTempDirectory("ixvatia"));
        config = host.server.getServerDirectory().resolve("config/ixvatia");
        host.run("join Alice op");
    }

    /** Runs console lines; returns everything they printed. */
    static String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(host.run(line));
        return String.join("\n", out);
    }

    /** Writes crate <id> and reloads. */
    static void crate(String id, String json) throws IOException {
        Files.writeString(config.resolve("crates/" + id + ".json"), json);
        run("/crates reload");
    }

    /** Places stone at x 64 1 and links it to the crate from x 64 0. */
    static String link(int x, String crate) {
        return run("tp " + x + ".5 64 0.5", "place " + x + " 64 1 stone", "/crates link " + crate);
    }

    /** The menu slot showing the given text. */
    static int slotOf(String text) {
        for (String line : run("menu").split("\n")) if (line.contains(text)) return Integer.parseInt(line.replaceAll("^\\[menu] (\\d+):.*", "$1"));
        throw new AssertionError("no slot shows " + text);
    }

    /** Opens the editor on the crate shown with this name. */
    static void edit(String crateName) {
        run("/crates editor", "click 11");
        run("click " + slotOf(crateName));
    }

    /** Each hologram in the overworld as "<position tag> <text JSON>". */
    static List<String> holograms(ConsoleServer host) {
        List<String> out = new ArrayList<>();
        for (Entity e : host.server.overworld().getAllEntities()) {
            if (!(e instanceof Display.TextDisplay) || !e.getTags().contains("ec_hologram")) continue;
            CompoundTag tag = new CompoundTag();
            e.save(tag);
            out.add(e.getTags().stream().filter(t -> t.startsWith("ec_pos_")).findFirst().orElse("") + " " + tag.getString("text"));
        }
        return out;
    }

    /** Waits out the one-second open cooldown. */
    static void pause() throws InterruptedException {
        Thread.sleep(1050);
    }
}
