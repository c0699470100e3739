package com.solvalio.voicetranscribe;

import static org.junit.jupiter.api.Assertions.fail;

import com.solvalio.voicetranscribe.audio.Pcm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** The stand-in game, started once per test JVM (each test class gets its own) in a fresh game folder. */
final class TestGame {
    static final Minecraft MC = Minecraft.getInstance();
    static Path dir;

    private TestGame() {
    }

    static Path start() throws IOException {
        dir = Files.createTempDirectory("game");
        Main.start(new String[]{"--gameDir", dir.toString(), "--username", "Steve"});
        return dir;
    }

    /** Types lines as a player would; returns what the game showed meanwhile. */
    static List<String> type(String... lines) {
        int from = MC.shown.size();
        for (String line : lines) Main.handle(line);
        return List.copyOf(MC.shown.subList(from, MC.shown.size()));
    }

    /** The first line shown from index {@code from} on that starts with {@code prefix}, waiting up to 30 s. */
    static String await(int from, String prefix) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            List<String> shown = MC.shown;
            for (int i = from; i < shown.size(); i++) {
                if (shown.get(i).startsWith(prefix)) return shown.get(i);
            }
        }
        return fail("Nothing shown starting with " + prefix + " in " + MC.shown.subList(from, MC.shown.size()));
    }

    static String config() throws IOException {
        return Files.readString(dir.resolve("config/emma_voice_transcribe.json"));
    }

    /** A loud 1.5 s tone clip at the given rate. */
    static String clip(int rate) throws IOException {
        short[] s = new short[rate * 3 / 2];
        for (int i = 0; i < s.length; i++) s[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 220 / rate));
        return Files.write(dir.resolve("tone" + rate + ".wav"), Pcm.wav(s, rate)).toString();
    }

    static String model() throws IOException {
        return TinyModel.write(dir.resolve("tiny.bin")).toString();
    }

    /** Runs on the client thread, as the game's own code does. */
    static <T> T onClient(Callable<T> work) {
        CompletableFuture<T> done = new CompletableFuture<>();
        MC.execute(() -> {
            try {
                done.complete(work.call());
            } catch (Exception e) {
                done.completeExceptionally(e);
            }
        });
        return done.join();
    }
}
