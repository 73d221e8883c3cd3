// Stand-in for the base mod's procedure that casts the ability in AbilityToCast: pays CE, sets the held slot's cooldown, and Flowing Red Scale (91) switches MaximumOutput.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class CastAbilityProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        CursedfateModVariables.PlayerVariables vars = Vars.of(entity);
        double cost = vars == null ? 0 : vars.Output / 2 + 25;
        if (vars == null || vars.CursedEnegry - cost < 1) {
            return;
        }
        vars.CursedEnegry -= cost;
        if (Math.round(vars.AbilityToCast) == 91) {
            vars.MaximumOutput = !vars.MaximumOutput;
        }
        AbilityCooldownSetProcedure.execute(world, entity, 5);
        vars.syncPlayerVariables(entity);
    }
}
