// Stand-in for the base mod's player variables, attached to every player that joins a level.
package cursedfate.network;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class CursedfateModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = new Capability<>("cursedfate:player_variables");

    @SubscribeEvent
    public static void attach(EntityJoinLevelEvent event) {
        // Attaches when the player joins a level, unlike Forge, where capabilities are attached
        // through AttachCapabilitiesEvent when the entity is created.
        if (event.getEntity() instanceof Player player && player.getCapability(PLAYER_VARIABLES_CAPABILITY, null).resolve().isEmpty()) {
            player.attachCapability(PLAYER_VARIABLES_CAPABILITY, new PlayerVariables());
        }
    }

    public static class PlayerVariables {
        public String Technique = "";
        public String Menu = "";
        public String RikaTargetUUID = "";
        public ItemStack CursedAccessories = ItemStack.f_41583_;
        public double CursedEnegry = 0;
        public double CursedEnegryMax = 0;
        public double Output = 0;
        public boolean MaximumOutput = false;
        public boolean Chant = false;
        public boolean Flow = false;
        public double ChantDamageBoost = 0;
        public double InnateDamageBoost = 0;
        public double InnateMastery = 0;
        public double InnateMasteryXp = 0;
        public double AbilityToBind = 0;
        public double AbilityToCast = 0;
        public double AbilityNumHeld = 0;
        public double CopyId = 0;
        public double RCTNumber = 0;
        public double RCTVarient = 0;
        public double MenuAbilitySlotId1 = 0;
        public double MenuAbilitySlotId2 = 0;
        public double MenuAbilitySlotId3 = 0;
        public double MenuAbilitySlotId4 = 0;
        public String AbilityMenuDescribsion1 = "";
        public String AbilityMenuDescribsion2 = "";
        public String AbilityMenuDescribsion3 = "";
        public String AbilityMenuDescribsion4 = "";
        public double GuiAbilityFlowChant1 = 0;
        public double GuiAbilityFlowChant2 = 0;
        public double GuiAbilityFlowChant3 = 0;
        public double GuiAbilityFlowChant4 = 0;
        public double abilitycooldown1 = 0;
        public double abilitycooldown2 = 0;
        public double abilitycooldown3 = 0;
        public double abilitycooldown4 = 0;
        public double abilitycooldown5 = 0;
        public double abilitycooldown6 = 0;
        public double abilitycooldown7 = 0;
        public double abilitycooldown8 = 0;
        public double abilitycooldown9 = 0;
        public double abilitycooldown10 = 0;
        public double abilitycooldown11 = 0;
        public double abilitycooldown12 = 0;
        public double abilitycooldown13 = 0;
        public double abilitycooldown14 = 0;
        public double abilitycooldown15 = 0;
        public double abilitycooldown16 = 0;
        public double abilitycooldown17 = 0;
        public double abilitycooldown18 = 0;
        public double abilitycooldown19 = 0;
        public double abilitycooldown20 = 0;
        public double abilitycooldown21 = 0;
        public double abilitycooldown22 = 0;
        /** How many times each entity's variables were sent to its client. */
        public final Map<Integer, Integer> syncs = new HashMap<>();

        /**
         * Only counts the calls per entity id in this stub, and nothing is sent over the network
         * channel.
         */
        public void syncPlayerVariables(Entity entity) {
            syncs.merge(entity.m_19879_(), 1, Integer::sum);
        }
    }
}
