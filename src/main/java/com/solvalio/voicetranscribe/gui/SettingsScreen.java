/*
 * Builds a tabbed settings panel where every widget writes into a private copy of the config
 * rather than the live one. init lays out the tab strip and then calls one builder per tab. Each
 * builder places rows through the small widget helpers, which stack downward by advancing the
 * shared rowY cursor and queue plain text in labels for drawing in extractRenderState. Switching
 * tabs, or switching engine on the Engine tab, calls rebuildWidgets, which reruns init from
 * scratch. The draft object lives for the whole screen, so edits on one tab survive a move to
 * another.
 */
package com.solvalio.voicetranscribe.gui;

import com.solvalio.voicetranscribe.VoiceTranscribeClient;
import com.solvalio.voicetranscribe.config.VtConfig;
import com.solvalio.voicetranscribe.output.ModelDownloader;
import com.solvalio.voicetranscribe.stt.Transcriber;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The in-game settings panel. Edits a draft copy of the config and replaces the live
 * config with it when "Done" is pressed; "Cancel" discards the draft.
 */
public class SettingsScreen extends Screen {

    /**
     * Declaration order is the left-to-right order of the tab buttons, and label is the button
     * text.
     */
    private enum Tab {
        GENERAL("General"),
        SUBTITLES("Subtitles"),
        SPEAK("Speak to type"),
        ENGINE("Engine"),
        FEED("Bot feed");

        final String label;
        Tab(String label) { this.label = label; }
    }

    private record Label(Component text, int x, int y) {}

    /**
     * ROW is the vertical step per widget row, WIDTH is the width of the centred panel, and
     * LABEL_W is the space left of a text box for its label.
     */
    private static final int ROW = 22, WIDTH = 310, LABEL_W = 130;

    /** The panel reopens on the tab it was last left on. */
    private static Tab lastTab = Tab.GENERAL;

    @Nullable private final Screen parent;
    /**
     * Every widget callback writes here, so nothing reaches the live config unless Done hands this
     * object over.
     */
    private final VtConfig draft;
    /**
     * Text without a widget (field labels and hints), drawn each frame; it is refilled on every
     * init.
     */
    private final List<Label> labels = new ArrayList<>();
    private Tab tab = lastTab;
    /**
     * Y position for the next row; every helper places its widget at rowY and then moves it down.
     */
    private int rowY;
    /**
     * Kept on the instance, so the picked model survives rebuildWidgets but starts again at
     * base.en in a new screen.
     */
    private String downloadChoice = "base.en";

    public SettingsScreen(@Nullable Screen parent) {
        super(Component.literal("Voice Transcribe"));
        this.parent = parent;
        // The copy is taken once here, not in init, so rebuilding the widgets never throws away
        // edits.
        this.draft = VoiceTranscribeClient.config().copy();
    }

    /**
     * X of the panel's left edge, e.g. a 400-wide screen gives (400 - 310) / 2 = 45.
     */
    private int left() { return (this.width - WIDTH) / 2; }

    @Override
    protected void init() {
        // init runs again on every rebuild, so old labels must go or they would be drawn twice.
        labels.clear();
        int x = left();
        Tab[] tabs = Tab.values();
        int gap = 2;
        int textTotal = 0;
        for (Tab t : tabs) textTotal += this.font.width(t.label);
        // Width left after label text and gaps, shared out evenly, e.g. label widths totalling 200
        // give 310 - 8 - 200 = 102, so each tab gets 102 / 5 = 20 extra.
        int spare = WIDTH - gap * (tabs.length - 1) - textTotal;
        int tx = x;
        for (int i = 0; i < tabs.length; i++) {
            final Tab t = tabs[i];
            // The last tab runs to the panel's right edge, which absorbs the remainder of the
            // integer division so the strip ends exactly at x + WIDTH.
            int tabW = (i == tabs.length - 1)
                    ? (x + WIDTH) - tx
                    : this.font.width(t.label) + spare / tabs.length;
            Button b = addRenderableWidget(Button.builder(Component.literal(t.label), btn -> {
                // The static lastTab is also set, so the next SettingsScreen opens on this tab.
                tab = t;
                lastTab = t;
                rebuildWidgets();
            }).bounds(tx, 28, tabW, 20).build());
            // The current tab's button is disabled, which marks it as selected.
            b.active = t != tab;
            tx += tabW + gap;
        }
        // Rows start below the tab strip, which sits at y 28 and is 20 high.
        rowY = 54;
        switch (tab) {
            case GENERAL -> general();
            case SUBTITLES -> subtitles();
            case SPEAK -> speak();
            case ENGINE -> engine();
            case FEED -> feed();
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
            // The draft goes to replaceConfig, then the screen closes, so it is not edited again
            // here.
            VoiceTranscribeClient.replaceConfig(draft);
            onClose();
        }).bounds(this.width / 2 - 154, this.height - 28, 150, 20).build());
        // Cancel never passes the draft on, so all its edits are dropped.
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(this.width / 2 + 4, this.height - 28, 150, 20).build());
    }

    private void general() {
        toggle("Voice Transcribe", draft.enabled, v -> draft.enabled = v,
                "Master switch. Nothing is transcribed while this is off.");
        toggle("Transcribe nearby players", draft.transcribeOthers, v -> draft.transcribeOthers = v,
                "Turn what other players say in voice chat into text.");
        toggle("Show in my chat", draft.showInChat, v -> draft.showInChat = v,
                "Print their words in your chat window, e.g. [Voice] Steve: follow me. Only you see it.");
        text("Chat prefix", draft.chatPrefix, v -> draft.chatPrefix = v,
                "Put in front of each line. Empty for none.");
        toggle("Non-player voices", draft.transcribeNonPlayers, v -> draft.transcribeNonPlayers = v,
                "Also transcribe voices that aren't players, like radios from other voice chat add-ons.");
        number("Pause to end (ms)", draft.silenceMs, v -> draft.silenceMs = v,
                "How long someone has to stop talking before their words are sent off.");
        // Only a count from the draft is shown, because this panel has no control for changing the
        // list.
        hint("Muted players: " + draft.mutedPlayers.size() + " (/vtt mute <name>)");
    }

    private void subtitles() {
        toggle("Subtitles over heads", draft.showSubtitles, v -> draft.showSubtitles = v,
                "Show what nearby players say above their name tag, so you can see who is talking and where.");
        number("Seconds on screen", draft.subtitleSeconds, v -> draft.subtitleSeconds = v,
                "How long a line stays up. Longer sentences get a bit more time; each line fades out at the end.");
        number("Lines per speaker", draft.subtitleMaxLines, v -> draft.subtitleMaxLines = v,
                "How many lines stack above one player (1 to 6). The newest is at the bottom.");
        number("Text size (%)", draft.subtitleScale, v -> draft.subtitleScale = v,
                "100 is the size of a name tag. 50 to 300.");
        toggle("Off-screen on action bar", draft.subtitleOffscreen, v -> draft.subtitleOffscreen = v,
                "If the speaker is behind you, out of sight or in a group/static voice, show \"name: text\" above the hotbar.");
        hint("Whispers are grey and italic. Chat lines are set on the General tab.");
    }

    private void speak() {
        cycle("Speak to type", VtConfig.OwnMicMode.values(), draft.ownMicMode,
                v -> draft.ownMicMode = v,
                "OFF: off.  VOICE_CHAT: whatever you say in voice chat is also typed.  HOLD_KEY: hold the Speak to type key (Controls) to talk to chat only; nobody hears it.");
        cycle("When transcribed", VtConfig.OwnMicSend.values(), draft.ownMicSend,
                v -> draft.ownMicSend = v,
                "SEND: post it as a chat message.  EDIT: open the chat box with the text so you can fix it first.");
        text("Message prefix", draft.ownMicPrefix, v -> draft.ownMicPrefix = v,
                "Put in front of your typed messages, e.g. 🎤. Empty for none.");
        number("Longest clip (s)", draft.maxUtteranceSeconds, v -> draft.maxUtteranceSeconds = v,
                "Speech longer than this is cut into several lines.");
        hint("Bind the Speak to type key in Options > Controls > Key Binds.");
        hint("Controller users: map it to a button in your controller mod.");
    }

    private void engine() {
        cycle("Engine", VtConfig.Engine.values(), draft.engine, v -> {
            // The engine is stored before the rebuild so that init sees the new value and swaps
            // the LOCAL and REMOTE rows.
            draft.engine = v;
            rebuildWidgets();
        }, "LOCAL: whisper.cpp on this PC (CPU).  REMOTE: an OpenAI-compatible Whisper server.");
        text("Language", draft.language, v -> draft.language = v,
                "Language code like en, de, fr, or auto.");
        if (draft.engine == VtConfig.Engine.LOCAL) {
            // The box is kept so the download button can show a new path in it.
            EditBox path = text("Model file", draft.localModelPath, v -> draft.localModelPath = v,
                    "A ggml Whisper model (.bin). Relative paths start in the game folder.");
            number("CPU threads", draft.localThreads, v -> draft.localThreads = v,
                    "Threads whisper.cpp may use.");
            // The picker (200) plus a 4 gap plus the button (106) fill one row of exactly WIDTH,
            // 310.
            int x = left();
            var pick = addRenderableWidget(CycleButton.builder(
                            (String s) -> Component.literal(s), downloadChoice)
                    .withValues(ModelDownloader.MODELS)
                    .create(x, rowY, 200, 20, Component.literal("Download"),
                            (btn, v) -> downloadChoice = v));
            pick.setTooltip(Tooltip.create(Component.literal(
                    "tiny/base are fast, small is better, large-v3-turbo is best but slow on CPU. .en = English only.")));
            addRenderableWidget(Button.builder(Component.literal("Get it"), b -> {
                // The choice is read at click time, not when the button was built.
                String name = downloadChoice;
                // Path of the file in the folder given to download, e.g. base.en gives
                // config/emma_voice_transcribe/models/ggml-base.en.bin.
                String rel = "config/emma_voice_transcribe/models/ggml-" + name + ".bin";
                // The arguments are the model name, the resolved models folder, notifyPlayer for
                // messages, and a callback that, when invoked by ModelDownloader, sets
                // localModelPath on the client through setFlag.
                boolean started = ModelDownloader.download(
                        name,
                        Transcriber.resolve("config/emma_voice_transcribe/models"),
                        VoiceTranscribeClient::notifyPlayer,
                        p -> VoiceTranscribeClient.setFlag("localModelPath", rel));
                // only point the draft at the new file when a download actually started
                if (started) {
                    draft.localModelPath = rel;
                    // Keeps the visible box in step with the draft.
                    path.setValue(rel);
                }
            }).bounds(x + 204, rowY, 106, 20).build());
            // This row is built by hand rather than through a helper, so the cursor has to be
            // moved here.
            rowY += ROW;
            hint("Progress shows in chat once you're in a world.");
        } else {
            text("Server URL", draft.remoteUrl, v -> draft.remoteUrl = v,
                    "e.g. http://192.168.0.10:8000 (faster-whisper-server, speaches, LocalAI, whisper.cpp server).");
            text("Path", draft.remotePath, v -> draft.remotePath = v,
                    "/v1/audio/transcriptions for most servers, /inference for whisper.cpp's server.");
            text("Model name", draft.remoteModel, v -> draft.remoteModel = v,
                    "Sent as 'model'. Leave empty for the server default.");
            text("API key", draft.remoteApiKey, v -> draft.remoteApiKey = v,
                    "Only for hosted services. Leave empty on your own server.");
        }
    }

    private void feed() {
        toggle("Bot feed (WebSocket)", draft.botFeed, v -> draft.botFeed = v,
                "Stream every transcript as JSON on a local WebSocket for bots and overlays.");
        text("Listen address", draft.botFeedHost, v -> draft.botFeedHost = v,
                "127.0.0.1 keeps it on this PC. 0.0.0.0 lets other PCs on your network connect.");
        number("Port", draft.botFeedPort, v -> draft.botFeedPort = v,
                "ws://<address>:<port>");
        toggle("Allow setting changes", draft.botFeedAcceptCommands, v -> draft.botFeedAcceptCommands = v,
                "Let feed clients turn these settings on and off with {\"type\":\"set\",...}.");
        toggle("Include my own speech", draft.feedIncludeSelf, v -> draft.feedIncludeSelf = v,
                "Also put your own speak-to-type lines on the feed and in the log.");
        toggle("Log to file", draft.jsonlLog, v -> draft.jsonlLog = v,
                "Append transcripts to voice_transcribe/transcripts-<date>.jsonl in the game folder.");
    }

    // ----- widgets ---------------------------------------------------------

    private void toggle(String label, boolean value, Consumer<Boolean> set, String tip) {
        // The button starts at the current value and passes each new on/off state to set.
        var b = addRenderableWidget(CycleButton.onOffBuilder(value)
                .create(left(), rowY, WIDTH, 20, Component.literal(label), (btn, v) -> set.accept(v)));
        b.setTooltip(Tooltip.create(Component.literal(tip)));
        rowY += ROW;
    }

    /**
     * Shows each constant by its name() and cycles in the order of the values array.
     */
    private <E extends Enum<E>> void cycle(String label, E[] values, E value, Consumer<E> set, String tip) {
        var b = addRenderableWidget(CycleButton.builder(
                        (E e) -> Component.literal(e.name()), value)
                .withValues(values)
                .create(left(), rowY, WIDTH, 20, Component.literal(label), (btn, v) -> set.accept(v)));
        b.setTooltip(Tooltip.create(Component.literal(tip)));
        rowY += ROW;
    }

    private EditBox text(String label, String value, Consumer<String> set, String tip) {
        // The label is drawn 6 pixels lower so it lines up with the middle of the 20-high box to
        // its right.
        labels.add(new Label(Component.literal(label), left(), rowY + 6));
        // The box takes the rest of the row, 310 - 130 = 180 wide.
        EditBox box = new EditBox(this.font, left() + LABEL_W, rowY, WIDTH - LABEL_W, 20,
                Component.literal(label));
        box.setMaxLength(512);
        box.setValue(value);
        // From here on, every edit passes the whole current text to set.
        box.setResponder(set);
        box.setTooltip(Tooltip.create(Component.literal(tip)));
        addRenderableWidget(box);
        rowY += ROW;
        // The box is returned so callers can change it later or replace its responder.
        return box;
    }

    private void number(String label, int value, IntConsumer set, String tip) {
        // The box starts with a no-op responder because the real one needs a reference to the box,
        // which exists only after text returns.
        EditBox box = text(label, Integer.toString(value), s -> {}, tip);
        box.setResponder(s -> {
            try {
                // The text is trimmed before parsing, so " 12 " sets 12, while "12a" or an empty
                // box throws and skips set. Any int parses, including negatives, with no range
                // check here.
                set.accept(Integer.parseInt(s.trim()));
                // A valid entry restores the normal grey after a red one.
                box.setTextColor(0xFFE0E0E0);
            } catch (NumberFormatException e) {
                box.setTextColor(0xFFFF5555); // invalid input is shown in red; the last valid number is kept
            }
        });
    }

    private void hint(String text) {
        // A hint is a text-only row, placed 4 lower and using a shorter 14-pixel step instead of
        // ROW.
        labels.add(new Label(Component.literal(text), left(), rowY + 4));
        rowY += 14;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // super draws the widgets first, then the title and every queued label go on top.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
        for (Label l : labels) {
            g.text(this.font, l.text(), l.x(), l.y(), 0xFFC0C0C0);
        }
    }

    @Override
    public void onClose() {
        // Done and Cancel both end here, and parent is passed exactly as given to the constructor.
        this.minecraft.setScreenAndShow(parent);
    }
}
