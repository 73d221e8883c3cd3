// Stand-in for the base mod's procedure that returns one line of an ability's menu description.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.world.entity.Entity;

public class AbilityReturnDescrisionProcedure {
    public static String execute(Entity entity, double returntextline) {
        CursedfateModVariables.PlayerVariables vars = Vars.of(entity);
        if (vars == null) {
            return "";
        }
        return vars.Technique + " ability " + Math.round(vars.AbilityToBind) + ", line " + Math.round(returntextline);
    }
}
