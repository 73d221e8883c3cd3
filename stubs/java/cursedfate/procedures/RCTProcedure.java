// Stand-in for the base mod's reverse cursed technique tick: raises the RCT bar.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class RCTProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        CursedfateModVariables.PlayerVariables vars = Vars.of(entity);
        if (vars != null) {
            vars.RCTNumber = Math.min(100, vars.RCTNumber + 10);
            vars.syncPlayerVariables(entity);
        }
    }
}
