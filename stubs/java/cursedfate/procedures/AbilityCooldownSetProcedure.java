// Stand-in for the base mod's procedure that writes the held slot's cooldown.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AbilityCooldownSetProcedure {
    public static void execute(LevelAccessor world, Entity entity, double cooldown) {
        CursedfateModVariables.PlayerVariables vars = Vars.of(entity);
        int slot = vars == null ? 0 : (int) Math.round(vars.AbilityNumHeld);
        if (slot < 1 || slot > 22) {
            return;
        }
        try {
            CursedfateModVariables.PlayerVariables.class.getField("abilitycooldown" + slot).setDouble(vars, cooldown);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        vars.syncPlayerVariables(entity);
    }
}
