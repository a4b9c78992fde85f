// Stand-in for the game's server-side player: its profile and its connection.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3222 {
	private final GameProfile profile;
	public class_3244 field_13987;

	public class_3222(GameProfile profile) {
		this.profile = profile;
	}

	public GameProfile method_7334() {
		return profile;
	}
}
