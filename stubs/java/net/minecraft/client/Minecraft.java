// Stand-in for Minecraft's client (Minecraft can't be had here): what the mod reads of it, and the
// lines the game shows, printed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

/** The game client. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final Options options = new Options();
    public LocalPlayer player;
    public ClientLevel level;
    /** Every line the game has shown, in order. */
    public final List<String> shown = new CopyOnWriteArrayList<>();
    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Queues work for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued work; the client thread calls this each tick. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public Window getWindow() {
        return window;
    }

    /** Opens a screen (null closes it) and prints it. */
    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
        if (screen == null) {
            show("[screen] closed");
        } else {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            screen.describe().forEach(this::show);
        }
    }

    /** Prints what the game shows. */
    public void show(String line) {
        shown.add(line);
        System.out.println(line);
    }
}
