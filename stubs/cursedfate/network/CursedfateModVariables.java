// Stand-in for the CursedFate mod's player variables: a Forge capability holding the player's technique.
package cursedfate.network;

import net.minecraftforge.common.capabilities.Capability;

public final class CursedfateModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = new Capability<>();

    private CursedfateModVariables() {
    }

    public static class PlayerVariables {
        public String Technique = "";
    }
}
