/*
 * Registers the client-side /vtt command tree and handles each subcommand by reading or changing
 * the shared settings held by VoiceTranscribeClient. Most changes go through setFlag, which
 * validates the value, saves it and queues applyConfig on the client thread. The mute path instead
 * edits the muted list directly and saves it. Model commands build a file path under the mod's
 * models folder, and a completion callback decides whether to switch localModelPath to the new
 * file. Replies reach the player through ok as gray feedback, or through sendError.
 */
package com.solvalio.voicetranscribe;

import com.solvalio.voicetranscribe.config.VtConfig;
import com.solvalio.voicetranscribe.output.BotFeedServer;
import com.solvalio.voicetranscribe.output.ModelDownloader;
import com.solvalio.voicetranscribe.stt.Transcriber;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/** Client-side /vtt commands. */
final class VtCommands {
	private VtCommands() {}

	/**
	 * A bare /vtt runs status as well. The set key is a single word with suggestions from
	 * VtConfig.flagNames, and its value is a greedy string so it may contain spaces. The mute and
	 * unmute commands suggest names from the current player list.
	 */
	static void register(CommandDispatcher<FabricClientCommandSource> d) {
		d.register(ClientCommands.literal("vtt")
				.executes(VtCommands::status)
				.then(ClientCommands.literal("status").executes(VtCommands::status))
				.then(ClientCommands.literal("on").executes(c -> toggle(c, true)))
				.then(ClientCommands.literal("off").executes(c -> toggle(c, false)))
				.then(ClientCommands.literal("gui").executes(c -> {
					// Opens the settings screen.
					VoiceTranscribeClient.openSettingsSoon();
					// Returns at once, because openSettingsSoon only sets a tick counter; the
					// screen opens two ticks later from the client tick handler.
					return 1;
				}))
				.then(ClientCommands.literal("get").executes(VtCommands::get))
				.then(ClientCommands.literal("set")
						.then(ClientCommands.argument("key", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(VtConfig.flagNames(), b))
								.then(ClientCommands.argument("value", StringArgumentType.greedyString())
										.executes(VtCommands::set))))
				.then(ClientCommands.literal("mute")
						.then(ClientCommands.argument("player", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(onlineNames(c.getSource()), b))
								.executes(c -> mute(c, true))))
				.then(ClientCommands.literal("unmute")
						.then(ClientCommands.argument("player", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.suggest(onlineNames(c.getSource()), b))
								.executes(c -> mute(c, false))))
				.then(ClientCommands.literal("model")
						.then(ClientCommands.literal("list").executes(c -> {
							ok(c.getSource(), "Models: " + String.join(", ", ModelDownloader.MODELS)
									+ ". Smaller is faster; .en models are English only. "
									+ "Start with base.en.");
							return 1;
						}))
						.then(ClientCommands.literal("download")
								.then(ClientCommands.argument("name", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(ModelDownloader.MODELS, b))
										.executes(c -> download(c, false))))
						.then(ClientCommands.literal("use")
								.then(ClientCommands.argument("name", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(ModelDownloader.MODELS, b))
										.executes(c -> download(c, true))))));
	}

	/**
	 * Prints five feedback lines: the version and master switch, the nearby options with a count
	 * of muted players, the speak-to-type mode, the engine status, and the bot feed and log state.
	 */
	private static int status(CommandContext<FabricClientCommandSource> c) {
		VtConfig cfg = VoiceTranscribeClient.config();
		FabricClientCommandSource s = c.getSource();
		ok(s, "Voice Transcribe " + VoiceTranscribeClient.version() + ": "
				+ (cfg.enabled ? "ON" : "OFF"));
		ok(s, "  Nearby players: " + onOff(cfg.transcribeOthers)
				+ ", in chat: " + onOff(cfg.showInChat)
				+ ", subtitles: " + onOff(cfg.showSubtitles)
				+ ", muted: " + cfg.mutedPlayers.size());
		ok(s, "  Speak to type: "
				+ cfg.ownMicMode + " (" + cfg.ownMicSend + ")");
		ok(s, "  Engine: " + VoiceTranscribeClient.transcriber().status());
		ok(s, "  Bot feed: " + BotFeedServer.status() + ", log file: " + onOff(cfg.jsonlLog));
		return 1;
	}

	/**
	 * Going through setFlag saves the change and runs applyConfig on the client thread, and
	 * applyConfig clears the utterance collector when the mod is switched off.
	 */
	private static int toggle(CommandContext<FabricClientCommandSource> c, boolean on) {
		VoiceTranscribeClient.setFlag("enabled", Boolean.toString(on));
		ok(c.getSource(), "Voice Transcribe " + (on ? "on" : "off"));
		return 1;
	}

	private static int get(CommandContext<FabricClientCommandSource> c) {
		for (Map.Entry<String, String> e : VoiceTranscribeClient.config().describe().entrySet()) {
			ok(c.getSource(), e.getKey() + " = " + e.getValue());
		}
		return 1;
	}

	/**
	 * A rejected key or value returns the error from VtConfig.set with result 0 before anything is
	 * saved. On success the echoed value is read back from describe(), so it shows the value as
	 * stored rather than the raw input.
	 */
	private static int set(CommandContext<FabricClientCommandSource> c) {
		String key = StringArgumentType.getString(c, "key");
		String value = StringArgumentType.getString(c, "value");
		String err = VoiceTranscribeClient.setFlag(key, value);
		if (err != null) {
			c.getSource().sendError(Component.literal(err));
			return 0;
		}
		ok(c.getSource(), key + " = " + VoiceTranscribeClient.config().describe().get(key));
		return 1;
	}

	/**
	 * The name is matched case-insensitively against the connection's player list, so only online
	 * players can be muted or unmuted; the stored entry is the profile UUID as a string.
	 */
	private static int mute(CommandContext<FabricClientCommandSource> c, boolean mute) {
		String name = StringArgumentType.getString(c, "player");
		Minecraft mc = c.getSource().getClient();
		PlayerInfo info = mc.getConnection() == null
				? null
				: mc.getConnection().getPlayerInfoIgnoreCase(name);
		if (info == null) {
			c.getSource().sendError(Component.literal("No player named " + name + " is online"));
			return 0;
		}
		String id = info.getProfile().id().toString();
		VtConfig cfg = VoiceTranscribeClient.config();
		// Removing the id before adding it back means muting the same player twice still leaves
		// one entry. Unmuting someone who is not in the list changes nothing.
		List<String> next = new ArrayList<>(cfg.mutedPlayers);
		next.remove(id);
		if (mute) next.add(id);
		cfg.mutedPlayers = next;
		cfg.save();
		ok(c.getSource(), mute
				? "Not transcribing " + info.getProfile().name()
				: "Transcribing " + info.getProfile().name() + " again");
		return 1;
	}

	/** Downloads a model, or with use switches to it (downloading it first if needed). */
	private static int download(CommandContext<FabricClientCommandSource> c, boolean use) {
		String name = StringArgumentType.getString(c, "name");
		Path models = Transcriber.resolve("config/" + VoiceTranscribeClient.MOD_ID + "/models");
		Path target = ModelDownloader.target(models, name); // no network yet
		// The stored localModelPath is this relative form with target's file name appended, not
		// the resolved path in models.
		String relative = "config/" + VoiceTranscribeClient.MOD_ID + "/models/"
				+ target.getFileName();
		// `use` on an existing file points the engine there without re-downloading.
		if (use && Files.isRegularFile(target)) {
			VoiceTranscribeClient.setFlag("localModelPath", relative);
			ok(c.getSource(), "Using " + relative);
			return 1;
		}
		ModelDownloader.download(name, models,
				VoiceTranscribeClient::notifyPlayer,
				path -> {
					// Once the download finishes, the new file becomes the active model if use was
					// given or no model path is set yet; otherwise the current model is kept and
					// the player is told how to switch.
					if (use || VoiceTranscribeClient.config().localModelPath.isBlank()) {
						VoiceTranscribeClient.setFlag("localModelPath", relative);
						VoiceTranscribeClient.notifyPlayer("Now using " + relative);
					} else {
						VoiceTranscribeClient.notifyPlayer("Switch to it with /vtt model use " + name);
					}
				});
		return 1;
	}

	private static Iterable<String> onlineNames(FabricClientCommandSource s) {
		Minecraft mc = s.getClient();
		// Without a connection there are no names, so the player suggestions are simply empty.
		if (mc.getConnection() == null) return List.of();
		return mc.getConnection().getOnlinePlayers().stream()
				.map(p -> p.getProfile().name()).toList();
	}

	private static String onOff(boolean b) {
		return b ? "on" : "off";
	}

	private static void ok(FabricClientCommandSource s, String msg) {
		s.sendFeedback(Component.literal(msg).withStyle(ChatFormatting.GRAY));
	}
}
