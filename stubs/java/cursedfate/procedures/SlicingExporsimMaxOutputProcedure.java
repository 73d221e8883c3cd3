// Stand-in for the base mod's Slicing Exorcism maximum-output tick: spends CE.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SlicingExporsimMaxOutputProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        CursedfateModVariables.PlayerVariables vars = Vars.of(entity);
        if (vars != null) {
            vars.CursedEnegry = Math.max(0, vars.CursedEnegry - 5);
            vars.syncPlayerVariables(entity);
        }
    }
}
