// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class SoundEvents {
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = new SoundEvent();
    public static final SoundEvent CHEST_OPEN = new SoundEvent();
    public static final SoundEvent GENERIC_EAT = new SoundEvent();
    public static final SoundEvent PLAYER_LEVELUP = new SoundEvent();
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(new SoundEvent());
}
