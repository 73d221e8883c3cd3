// Stand-in for the base mod's procedure that opens the Innate menu and fills its four slots.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class GoToInnateProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        CursedfateModVariables.PlayerVariables vars = Vars.of(entity);
        if (vars == null) {
            return;
        }
        vars.Menu = "Innate";
        vars.MenuAbilitySlotId1 = 1;
        vars.MenuAbilitySlotId2 = 2;
        vars.MenuAbilitySlotId3 = 3;
        vars.MenuAbilitySlotId4 = 4;
        vars.AbilityMenuDescribsion3 = vars.Technique + " 3";
        vars.AbilityMenuDescribsion4 = vars.Technique + " 4";
        vars.GuiAbilityFlowChant3 = 1;
        vars.GuiAbilityFlowChant4 = 1;
        vars.syncPlayerVariables(entity);
    }
}
