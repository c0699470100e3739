// Stand-in for the game's launcher (Minecraft, Fabric, Simple Voice Chat and Mod Menu can't be had here).
// It plays the game's part and no more: a player in a world, the mods' entrypoints from fabric.mod.json,
// 20 ticks a second on the client thread, and typed lines from standard input (see README).
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.api.ModMenuApi;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import standin.FileMicrophone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

/** Usage: Main [--gameDir DIR] [--username NAME], then typed lines. */
public final class Main {
    /** How far proximity voice carries, in blocks. */
    private static final float VOICE_DISTANCE = 48f;
    private static final Minecraft mc = Minecraft.getInstance();
    private static final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private static final Map<Class<?>, List<Consumer<Object>>> voiceHandlers = new ConcurrentHashMap<>();
    private static List<ModMenuApi> modMenu = List.of();
    private static ScheduledExecutorService clientThread;

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean running = true;
        for (String line; running && (line = in.readLine()) != null; ) {
            running = handle(line);
        }
        if (running) handle("quit");
        System.exit(0);
    }

    /** Puts the player in a world, loads the mods and starts ticking. */
    public static void start(String[] args) {
        List<String> a = Arrays.asList(args);
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(Path.of(a.contains("--gameDir") ? a.get(a.indexOf("--gameDir") + 1) : "."));
        String name = a.contains("--username") ? a.get(a.indexOf("--username") + 1) : "Player";
        GameProfile me = new GameProfile(playerId(name), name);
        mc.player = new LocalPlayer(me);
        mc.level = new ClientLevel();
        mc.setConnection(new ClientPacketListener());
        mc.getConnection().addPlayer(new PlayerInfo(me));

        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        EventRegistration registration = new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> handler) {
                voiceHandlers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>())
                        .add(e -> handler.accept(type.cast(e)));
            }
        };
        for (VoicechatPlugin plugin : loader.getEntrypoints("voicechat", VoicechatPlugin.class)) {
            // Each plugin gets an empty anonymous API here, unlike Simple Voice Chat, whose API
            // object serves the plugin's calls.
            plugin.initialize(new VoicechatApi() { });
            plugin.registerEvents(registration);
        }
        modMenu = loader.getEntrypoints("modmenu", ModMenuApi.class);
        ClientCommandRegistrationCallback.EVENT.listeners()
                .forEach(l -> l.register(dispatcher, new CommandBuildContext() { }));

        clientThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Render thread"));
        // CLIENT_STARTED listeners are never called by this launcher, unlike Fabric, which fires
        // them once the client has started.
        clientThread.scheduleAtFixedRate(Main::tick, 0, 50, TimeUnit.MILLISECONDS);
        mc.show("[game] " + name + " is in a world; game folder " + loader.getGameDir());
    }

    private static void tick() {
        try {
            mc.runTasks();
            // Only END_CLIENT_TICK fires here; Fabric also fires START_CLIENT_TICK at the start of
            // each tick.
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(mc));
        } catch (RuntimeException e) {
            // The game would crash; the stand-in keeps ticking so the rest can still be tried.
            e.printStackTrace();
        }
    }

    /** Runs one typed line on the client thread; false once the game has quit. */
    public static boolean handle(String line) {
        String[] words = line.strip().split("\\s+");
        if (words[0].isEmpty()) return true;
        if (words[0].equals("wait")) {
            try {
                Thread.sleep(Long.parseLong(words[1]));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return true;
        }
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        mc.execute(() -> {
            try {
                done.complete(run(line.stripLeading(), words));
            } catch (RuntimeException e) {
                mc.show("[error] " + e.getMessage());
                done.complete(true);
            }
        });
        return done.join();
    }

    private static boolean run(String line, String[] words) {
        FabricClientCommandSource source = new FabricClientCommandSource(mc);
        // Trailing spaces matter only to completion: "/vtt " asks for the next word.
        String partial = line.substring(words[0].length()).stripLeading();
        String rest = partial.strip();
        Screen screen = mc.gui.screen();
        switch (words[0]) {
            case "complete" -> mc.show("[suggestions] "
                    + String.join(", ", dispatcher.suggest(partial.startsWith("/") ? partial.substring(1) : partial, source)));
            case "join" -> {
                mc.getConnection().addPlayer(new PlayerInfo(new GameProfile(playerId(rest), rest)));
                mc.show("[chat] " + rest + " joined the game (" + playerId(rest) + ")");
            }
            case "voice" -> voice(words);
            case "mic" -> stream(readWav(words[1], 48000), frame -> new ClientSoundEvent(frame, false));
            case "hold" -> {
                FileMicrophone.play(words.length > 1 ? readWav(words[1], 16000) : null);
                key("speak_to_type").setDown(true);
            }
            case "release" -> key("speak_to_type").setDown(false);
            case "key" -> key(rest).click();
            case "mods" -> {
                Screen list = new Screen(Component.literal("Mods")) { };
                mc.setScreenAndShow(list);
                // Every mod's config screen is opened in turn, each replacing the last, whereas
                // Mod Menu opens only the one for the mod chosen in its list.
                modMenu.forEach(m -> mc.setScreenAndShow(m.getModConfigScreenFactory().create(list)));
            }
            case "screen" -> {
                if (screen == null) mc.show("[screen] none");
                else screen.describe().forEach(mc::show);
            }
            case "click" -> click(screen, rest);
            case "type" -> {
                String label = rest.substring(0, Math.max(0, rest.indexOf('=')));
                EditBox box = (EditBox) openScreen(screen).widgets().stream()
                        .filter(w -> w instanceof EditBox && w.getMessage().getString().equals(label)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No text box labelled " + label));
                box.setValue(rest.substring(label.length() + 1));
                mc.show("  " + box.describe());
            }
            case "esc" -> openScreen(screen).onClose();
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(l -> l.onClientStopping(mc));
                clientThread.shutdown();
                mc.show("[game] stopped");
                return false;
            }
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("Unknown line: " + line.strip());
                dispatcher.execute(line.substring(1), source);
            }
        }
        return true;
    }

    /** Presses the widget that shows {@code text}: an exact match, else the first that starts with it. */
    private static void click(Screen screen, String text) {
        List<AbstractWidget> widgets = openScreen(screen).widgets();
        AbstractWidget widget = widgets.stream().filter(w -> w.getMessage().getString().equals(text)).findFirst()
                .or(() -> widgets.stream().filter(w -> w.getMessage().getString().startsWith(text)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("No button shows " + text));
        if (!widget.active) throw new IllegalArgumentException(text + " is inactive");
        widget.onClick();
        if (mc.gui.screen() == screen) screen.describe().forEach(mc::show);
    }

    private static Screen openScreen(Screen screen) {
        if (screen == null) throw new IllegalArgumentException("No screen is open");
        return screen;
    }

    /** voice <name or uuid> <wav> [proximity|group|locational] [whisper] */
    private static void voice(String[] words) {
        UUID speaker;
        try {
            speaker = UUID.fromString(words[1]);
        } catch (IllegalArgumentException notUuid) {
            PlayerInfo info = mc.getConnection().getPlayerInfoIgnoreCase(words[1]);
            if (info == null) throw new IllegalArgumentException("No player named " + words[1]);
            speaker = info.getProfile().id();
        }
        UUID id = speaker;
        List<String> options = Arrays.asList(words).subList(Math.min(3, words.length), words.length);
        boolean whisper = options.contains("whisper");
        Function<short[], Object> event = options.contains("group")
                ? frame -> new ClientReceiveSoundEvent.StaticSound(id, frame)
                : options.contains("locational")
                ? frame -> new ClientReceiveSoundEvent.LocationalSound(id, frame, VOICE_DISTANCE)
                : frame -> new ClientReceiveSoundEvent.EntitySound(id, frame, VOICE_DISTANCE, whisper);
        stream(readWav(words[2], 48000), event);
    }

    /** Plays audio as voice chat does: a 960-sample (20 ms) frame every 20 ms, on its own thread. */
    private static void stream(short[] audio, Function<short[], Object> event) {
        Thread t = new Thread(() -> {
            long start = System.nanoTime();
            for (int i = 0; i * 960 < audio.length; i++) {
                Object e = event.apply(Arrays.copyOfRange(audio, i * 960, i * 960 + 960));
                voiceHandlers.getOrDefault(e.getClass(), List.of()).forEach(h -> h.accept(e));
                long wait = start + (i + 1) * 20_000_000L - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        }, "Voice chat");
        t.setDaemon(true);
        t.start();
    }

    /** The samples of a mono 16-bit WAV at the given rate. */
    private static short[] readWav(String file, int rate) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(Path.of(file).toFile())) {
            AudioFormat f = in.getFormat();
            if (f.getSampleRate() != rate || f.getChannels() != 1 || f.getSampleSizeInBits() != 16
                    || f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                throw new IllegalArgumentException(file + " is not a " + rate + " Hz mono 16-bit WAV");
            }
            byte[] bytes = in.readAllBytes();
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(f.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer().get(samples);
            return samples;
        } catch (IOException | UnsupportedAudioFileException e) {
            throw new IllegalArgumentException("Can't read " + file + ": " + e.getMessage());
        }
    }

    private static KeyMapping key(String name) {
        return KeyMappingHelper.REGISTERED.stream().filter(k -> k.getName().endsWith("." + name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No key named " + name));
    }

    /** Offline-mode player ids, as a server without sign-in gives them. */
    private static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
