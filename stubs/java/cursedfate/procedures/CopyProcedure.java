// Stand-in for the base mod's copy: takes the ability the target (RikaTargetUUID) last cast as CopyId.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class CopyProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        CursedfateModVariables.PlayerVariables vars = Vars.of(entity);
        if (vars == null || !(world instanceof ServerLevel level) || vars.RikaTargetUUID.isBlank()) {
            return;
        }
        CursedfateModVariables.PlayerVariables target = Vars.of(level.m_8791_(UUID.fromString(vars.RikaTargetUUID)));
        if (target != null) {
            vars.CopyId = target.AbilityToCast;
            vars.syncPlayerVariables(entity);
        }
    }
}
