// Stand-in helper of the base mod's procedures: the player variables of an entity, or null.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.world.entity.Entity;

final class Vars {
    private Vars() {
    }

    static CursedfateModVariables.PlayerVariables of(Entity entity) {
        return entity == null ? null : entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }
}
