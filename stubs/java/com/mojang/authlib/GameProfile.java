// Stand-in for authlib's GameProfile (it comes with the game and can't be had here).
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
}
