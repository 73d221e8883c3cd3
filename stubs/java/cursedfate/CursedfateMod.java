// Stand-in for the base mod's main class: its channel, its registers and its queued server work.
package cursedfate;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import cursedfate.init.CursedfateModEntities;
import cursedfate.init.CursedfateModItems;
import cursedfate.init.CursedfateModMobEffects;
import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.SetupAnimationsProcedure;

@Mod("cursedfate")
public class CursedfateMod {
    public static final SimpleChannel PACKET_HANDLER = NetworkRegistry.newSimpleChannel(new ResourceLocation("cursedfate", "cursedfate"),
            () -> "1", "1"::equals, "1"::equals);
    private static final List<Object[]> WORK_QUEUE = new ArrayList<>();

    public CursedfateMod() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        CursedfateModItems.REGISTRY.register(bus);
        CursedfateModEntities.REGISTRY.register(bus);
        CursedfateModMobEffects.REGISTRY.register(bus);
        SetupAnimationsProcedure.register(PACKET_HANDLER);
        MinecraftForge.EVENT_BUS.register(CursedfateMod.class);
        MinecraftForge.EVENT_BUS.register(CursedfateModVariables.class);
    }

    /** Runs the action on the server thread after the given number of server ticks. */
    public static void queueServerWork(int tick, Runnable action) {
        synchronized (WORK_QUEUE) {
            WORK_QUEUE.add(new Object[] { action, tick });
        }
    }

    /** A held Piercing Blood charges one tick at a time. */
    @SubscribeEvent
    public static void chargePiercingBlood(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player.getPersistentData().m_128471_("PiercingBlood")) {
            event.player.getPersistentData().m_128347_("PiercingBloodNum", event.player.getPersistentData().m_128459_("PiercingBloodNum") + 1);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        List<Runnable> due = new ArrayList<>();
        synchronized (WORK_QUEUE) {
            WORK_QUEUE.removeIf(work -> {
                work[1] = (int) work[1] - 1;
                if ((int) work[1] <= 0) {
                    due.add((Runnable) work[0]);
                    return true;
                }
                return false;
            });
        }
        due.forEach(Runnable::run);
    }
}
