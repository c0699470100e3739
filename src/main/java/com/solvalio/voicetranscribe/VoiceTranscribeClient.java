package com.solvalio.voicetranscribe;

import com.solvalio.voicetranscribe.audio.Utterance;
import com.solvalio.voicetranscribe.audio.UtteranceCollector;
import com.solvalio.voicetranscribe.config.VtConfig;
import com.solvalio.voicetranscribe.gui.SettingsScreen;
import com.solvalio.voicetranscribe.mic.HoldKeyRecorder;
import com.solvalio.voicetranscribe.output.BotFeedServer;
import com.solvalio.voicetranscribe.output.JsonlLog;
import com.solvalio.voicetranscribe.output.TranscriptRecord;
import com.solvalio.voicetranscribe.stt.Transcriber;
import com.solvalio.voicetranscribe.subtitle.Subtitles;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point. Wires voice audio into the transcriber and delivers the resulting text
 * to chat, subtitles and the optional outputs.
 */
public class VoiceTranscribeClient implements ClientModInitializer {
	public static final String MOD_ID = "emma_voice_transcribe";
	public static final Logger LOGGER = LoggerFactory.getLogger("VoiceTranscribe");

	/**
	 * Starts with defaults so config() never returns null before onInitializeClient loads the
	 * saved file.
	 */
	private static VtConfig config = new VtConfig();
	private static UtteranceCollector collector;
	private static Transcriber transcriber;
	private static HoldKeyRecorder holdKeyRecorder;
	/** Volatile because it is read from other threads. */
	private static volatile UUID localPlayerId;
	private static KeyMapping speakToTypeKey;
	private static KeyMapping settingsKey;
	/** Ticks until the settings screen opens; -1 when none is pending. */
	private static int openSettingsInTicks = -1;

	@Override
	public void onInitializeClient() {
		// Load settings
		config = VtConfig.load();

		// Wiring
		transcriber = new Transcriber(VoiceTranscribeClient::onText);
		// The passive collector and the hold-to-speak recorder both feed the same transcriber.
		collector = new UtteranceCollector(transcriber::submit);
		holdKeyRecorder = new HoldKeyRecorder(transcriber::submit);
		// Must run after the collector is built, because applyConfig calls into it straight away.
		applyConfig();

		// Keys
		KeyMapping.Category category = KeyMapping.Category.register(
				Identifier.fromNamespaceAndPath(MOD_ID, "main"));
		// Both keys default to UNKNOWN, so they do nothing until the player binds them.
		speakToTypeKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key." + MOD_ID + ".speak_to_type",
				InputConstants.UNKNOWN.getType(), InputConstants.UNKNOWN.getValue(), category));
		settingsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key." + MOD_ID + ".settings",
				InputConstants.UNKNOWN.getType(), InputConstants.UNKNOWN.getValue(), category));

		// Ticks
		ClientTickEvents.END_CLIENT_TICK.register(VoiceTranscribeClient::tick);

		// Commands
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess)
				-> VtCommands.register(dispatcher));

		// Stop the bot-feed server and the transcriber on quit.
		ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
			// This switches the feed off in memory only, without saving, so the saved setting is
			// kept for the next launch.
			config.botFeed = false;
			BotFeedServer.sync(config);
			transcriber.shutdown();
		});
	}

	/** Current settings. */
	public static VtConfig config() {
		return config;
	}

	/** Groups incoming voice audio into utterances for the transcriber. */
	public static UtteranceCollector collector() {
		return collector;
	}

	/** Turns utterances into text; results come back through onText. */
	public static Transcriber transcriber() {
		return transcriber;
	}

	/** This player's own ID, or null when there is no player. */
	public static @Nullable UUID localPlayerId() {
		return localPlayerId;
	}

	/** Mod version from the fabric.mod.json manifest; a missing container falls back to "dev". */
	public static String version() {
		try {
			return FabricLoader.getInstance().getModContainer(MOD_ID)
					.map(c -> c.getMetadata().getVersion().getFriendlyString())
					.orElse("dev");
		} catch (RuntimeException e) {
			return "dev";
		}
	}

	/** Swaps in a whole new settings set and saves it. */
	public static void replaceConfig(VtConfig next) {
		// Applies on the calling thread right away, unlike setFlag, which queues applyConfig.
		config = next;
		config.save();
		applyConfig();
	}

	/**
	 * Sets one flag by name and queues applyConfig onto the client thread. Returns an error
	 * message, or null when it worked.
	 */
	public static @Nullable String setFlag(String key, String value) {
		String err = config.set(key, value);
		if (err != null) return err;
		config.save();
		Minecraft.getInstance().execute(VoiceTranscribeClient::applyConfig);
		return null;
	}

	/** Pushes current settings into the moving parts that cache them. */
	public static void applyConfig() {
		collector.configure(config.silenceMs, config.minUtteranceMs, config.maxUtteranceSeconds);
		// Turning the mod off drops any audio still being grouped, so none of it is transcribed
		// later.
		if (!config.enabled) collector.clear();
		Subtitles.configure(config);
		BotFeedServer.sync(config);
	}

	// Per-tick upkeep: collector, subtitles, the settings screen and the hold-to-speak key.
	private static void tick(Minecraft mc) {
		// Refreshed every tick and null outside a world, which also turns hold mode off.
		localPlayerId = mc.player == null ? null : mc.player.getUUID();

		long now = System.currentTimeMillis();
		collector.tick(now);

		// Subtitles only run while a world is loaded.
		if (mc.level == null) Subtitles.clear();
		else Subtitles.tick(now);

		// Deferred screen opening requested by openSettingsSoon.
		if (openSettingsInTicks >= 0 && openSettingsInTicks-- == 0) {
			// The screen currently shown is passed in as the one to return to.
			mc.setScreenAndShow(new SettingsScreen(mc.gui.screen()));
		}

		// Drains every queued press, not just one.
		while (settingsKey.consumeClick()) {
			mc.setScreenAndShow(new SettingsScreen(mc.gui.screen()));
		}

		// Hold-to-speak capture and release submission run in HoldKeyRecorder.
		boolean holdMode = config.enabled
				&& config.ownMicMode == VtConfig.OwnMicMode.HOLD_KEY && localPlayerId != null;
		// Recording stops as soon as the key is released, any screen opens, the mod is disabled,
		// the mode changes or the player leaves.
		if (holdMode && speakToTypeKey.isDown() && mc.gui.screen() == null) {
			// Starts only once per hold, so the overlay is not re-sent every tick.
			if (!holdKeyRecorder.isRecording()) {
				holdKeyRecorder.start(localPlayerId, config.maxUtteranceSeconds);
				mc.gui.hud.setOverlayMessage(
						Component.translatable("emma_voice_transcribe.listening"), false);
			}
		} else if (holdKeyRecorder.isRecording()) {
			holdKeyRecorder.stop();
		}
	}

	/** Opens the settings screen a couple of ticks from now; used by /vtt gui. */
	public static void openSettingsSoon() {
		openSettingsInTicks = 2;
	}

	// Text arrived from the transcription thread

	private static void onText(Utterance u, String text) {
		// Results arrive on the transcription thread, so all game and GUI work is moved onto the
		// client thread.
		Minecraft.getInstance().execute(() -> deliver(u, text));
	}

	private static void deliver(Utterance u, String text) {
		Minecraft mc = Minecraft.getInstance();
		// Checked again at delivery, because the mod may have been switched off or the world left
		// while transcribing.
		if (!config.enabled || mc.player == null) return;

		String name;
		if (u.self()) {
			name = mc.player.getGameProfile().name();
		} else {
			PlayerInfo info = mc.getConnection() == null
					? null
					: mc.getConnection().getPlayerInfo(u.speaker());
			// Speakers missing from the player list are dropped unless transcribeNonPlayers is on.
			if (info == null && !config.transcribeNonPlayers) return; // not in the player list
			if (config.isMuted(u.speaker())) return;
			// Unknown speakers get a name made from the first 8 characters of their UUID, such as
			// "voice-1a2b3c4d".
			name = info != null ? info.getProfile().name() : "voice-" + u.speaker().toString().substring(0, 8);
		}

		// One record serves both the self and nearby paths.
		TranscriptRecord rec = new TranscriptRecord(
				u.self() ? "self" : "nearby",
				u.speaker(),
				name,
				text,
				u.startMs(),
				u.durationMs(),
				u.channel(),
				u.distance(),
				u.whispering(),
				mc.player.getUUID(),
				mc.player.getGameProfile().name());

		// Your own speech never goes to the chat line or subtitles; it only reaches the feed when
		// feedIncludeSelf is on.
		if (u.self()) {
			sendOwn(mc, text);
			if (config.feedIncludeSelf) feed(rec);
			return;
		}

		if (config.showInChat) {
			mc.gui.hud.getChat().addClientSystemMessage(chatLine(name, u, text));
		}
		Subtitles.show(u.speaker(), name, nameColor(u.speaker()), text, u.whispering());
		feed(rec);
	}

	/**
	 * Publishes to the local bot feed and transcript log. Each output is independently opt-in;
	 * nothing is written unless the user enables it.
	 */
	private static void feed(TranscriptRecord rec) {
		if (config.botFeed) BotFeedServer.publish(rec);
		if (config.jsonlLog) JsonlLog.append(rec);
	}

	/**
	 * Sends your own transcribed speech to chat, or puts it in the chat box in EDIT mode. Capped
	 * at the 256-character chat limit, truncating instead of erroring.
	 */
	private static void sendOwn(Minecraft mc, String text) {
		String msg = (config.ownMicPrefix.isEmpty() ? "" : config.ownMicPrefix + " ") + text;
		// The prefix counts toward the limit. With the prefix "[v]", the 4 characters "[v] " leave
		// 252 for the text.
		if (msg.length() > 256) msg = msg.substring(0, 256);
		if (config.ownMicSend == VtConfig.OwnMicSend.EDIT) {
			// In EDIT mode the text is dropped if any screen is already open.
			if (mc.gui.screen() == null) mc.gui.openChatAndAddText(ChatComponent.ChatMethod.MESSAGE, msg);
		} else if (mc.getConnection() != null) {
			mc.getConnection().sendChat(msg);
		}
	}

	// The chat line: optional tag, a stable per-player name colour, whisper-in-italics with a
	// tag, then the text.

	private static Component chatLine(String name, Utterance u, String text) {
		MutableComponent line = Component.empty();
		if (!config.chatPrefix.isEmpty()) {
			line.append(Component.literal(config.chatPrefix + " ").withStyle(ChatFormatting.DARK_AQUA));
		}
		int rgb = nameColor(u.speaker());
		line.append(Component.literal(name).withStyle(s -> s.withColor(TextColor.fromRgb(rgb))));
		if (u.whispering()) {
			line.append(Component.literal(" (whisper)")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
		}
		line.append(Component.literal(": " + text)
				.withStyle(u.whispering() ? ChatFormatting.GRAY : ChatFormatting.WHITE));
		return line;
	}

	/** A stable, readable colour derived from a UUID, kept mid-bright so dark-on-dark names stay legible. */
	private static int nameColor(UUID speaker) {
		// The mask keeps the low 7 bits of each channel and the OR sets the top bit, so every
		// channel falls in 128–255. A hash of 0 gives 0x808080 and a hash of -1 gives 0xFFFFFF.
		// The same UUID always gives the same colour.
		return 0x808080 | (speaker.hashCode() & 0x7F7F7F);
	}

	// Messages for the player.

	/** A short message shown to your own player only (model downloads, prompts). */
	public static void notifyPlayer(String message) {
		Minecraft mc = Minecraft.getInstance();
		// Safe to call from any thread. The message is dropped when there is no player.
		mc.execute(() -> {
			if (mc.player != null) {
				mc.gui.hud.getChat().addClientSystemMessage(
						Component.literal("[Voice Transcribe] ").withStyle(ChatFormatting.DARK_AQUA)
								.append(Component.literal(message).withStyle(ChatFormatting.GRAY)));
			}
		});
	}
}
