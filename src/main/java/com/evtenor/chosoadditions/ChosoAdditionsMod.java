/*
 * Entry point that Forge builds at load time. It first runs the incompatibility check, then
 * registers the mob effects on the mod event bus and sets up networking, so a blocked setup stops
 * before anything is registered.
 */
package com.evtenor.chosoadditions;

import com.evtenor.chosoadditions.init.ChosoAdditionsMobEffects;
import com.evtenor.chosoadditions.network.ChosoAdditionsNetwork;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(ChosoAdditionsMod.MODID)
public class ChosoAdditionsMod {
    public static final String MODID = "choso_additions";

    public ChosoAdditionsMod() {
        // Incompatibilities
        ToggleBonus.enforce();

        // Modules
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ChosoAdditionsMobEffects.REGISTRY.register(modBus);

        // Network
        ChosoAdditionsNetwork.init();
    }
}
