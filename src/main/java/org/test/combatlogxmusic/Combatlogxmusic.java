/*
 * Mod entry point: constructing it registers the mod's network setup, then hands the
 * CombatMusicManager class to the Forge event bus so that its event handlers run.
 */
package org.test.combatlogxmusic;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.test.combatlogxmusic.network.CombatMusicNetwork;

@Mod(Combatlogxmusic.MODID)
public final class Combatlogxmusic {
    public static final String MODID = "combatlogxmusic";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Combatlogxmusic() {
        CombatMusicNetwork.register();
        MinecraftForge.EVENT_BUS.register(CombatMusicManager.class);
    }

}
