package com.jalmeno;

import com.jalmeno.data.JalmeNoSavedData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Startet den Stand-in-Server mit RegionGuard und JalmeNo (einmal je JVM, Surefire forkt je Klasse)
 * und treibt ihn Zeile fuer Zeile wie ein Spieler oder OP.
 */
public abstract class ServerTest {
    @TempDir
    static Path dir;
    static Main server;
    private static boolean modsLoaded;

    @BeforeAll
    static void startServer() throws Exception {
        // Mods are loaded at most once per JVM; later classes in the same JVM reuse them.
        if (!modsLoaded) Main.loadMods("com.banerokid.regionguard.RegionGuardMod", "com.jalmeno.JalmeNoMod");
        modsLoaded = true;
        // Each class gets a fresh world in its own temporary folder.
        server = new Main(dir);
        capture(() -> server.start());
        // Every test starts with account Staat and Admin online as operator; the sign helpers rely
        // on both.
        run("account Staat", "join Admin op");
    }

    /** Speichert die Welt und startet sie neu; der Mod bleibt geladen wie beim Neuladen einer Welt. */
    static String restart() throws Exception {
        server.stop();
        server = new Main(dir);
        return capture(() -> server.start());
    }

    /** Fuehrt die Zeilen aus und gibt alles zurueck, was Spieler, Konsole, Schilder und Log zeigen. */
    static String run(String... lines) {
        return capture(() -> {
            for (String line : lines) server.handle(line);
        });
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for a buffer and restores it even when the action fails; checked exceptions
     * become IllegalStateException.
     */
    static String capture(Action action) {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(old);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    static ServerLevel level() {
        return server.getServer().overworld();
    }

    static JalmeNoSavedData data() {
        return JalmeNoSavedData.get(level());
    }

    static void assertShows(String output, String... expected) {
        for (String e : expected) assertTrue(output.contains(e), "fehlt: " + e + "\n" + output);
    }

    /** Eine RegionGuard-Region (Besitzer Admin) von x bis x+9 mit einem vom OP eingerichteten Schild bei pos(x). */
    static String sign(String region, int x, String... answers) {
        // The region spans x..x+9, y 60..80, z 0..9, so the sign at x+1, 64, 1 lies inside it; x=0
        // puts the sign at 1,64,1.
        run("region " + region + " " + x + " 60 0 " + (x + 9) + " 80 9 Admin");
        return setUpSign("Admin", x + 1, 64, 1, answers);
    }

    /**
     * Must match the sign position used by sign() and click().
     */
    static BlockPos pos(int x) {
        return new BlockPos(x + 1, 64, 1);
    }

    /** Klick auf das Schild bei pos(x) und die Antworten im Chat. */
    static String click(String player, int x, String... answers) {
        StringBuilder out = new StringBuilder(run("click " + player + " " + (x + 1) + " 64 1"));
        for (String answer : answers) out.append(run("chat " + player + " " + answer));
        return out.toString();
    }

    static long balance(String who) {
        String out = run("balance " + who).trim();
        // The balance is the last word of the output; anything else there throws
        // NumberFormatException.
        return Long.parseLong(out.substring(out.lastIndexOf(' ') + 1));
    }

    /** Richtet mit /jalmeno schild und dem Chat-Dialog ein Schild ein; answers sind die Antworten nach dem Klick. */
    static String setUpSign(String player, int x, int y, int z, String... answers) {
        StringBuilder out = new StringBuilder(run("sign " + player + " " + x + " " + y + " " + z,
                "cmd " + player + " /jalmeno schild", "click " + player + " " + x + " " + y + " " + z));
        for (String answer : answers) out.append(run("chat " + player + " " + answer));
        return out.toString();
    }
}
