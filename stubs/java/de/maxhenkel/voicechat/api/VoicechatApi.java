// Stand-in for Simple Voice Chat's API (the voice chat mod can't be had here).
package de.maxhenkel.voicechat.api;

/** What voice chat hands its plugins. */
public interface VoicechatApi {
}
