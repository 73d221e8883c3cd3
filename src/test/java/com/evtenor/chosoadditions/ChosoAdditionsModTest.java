/*
 * Checks what constructing the mod does: the blood toxin effect is registered, the network channel
 * delivers a balance screen message to the client, and the constructor refuses to run beside
 * blocked mods. The second test swaps the global ModList and restores it in a finally block so
 * later tests see the original list.
 */
package com.evtenor.chosoadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.chosoadditions.network.ChosoAdditionsNetwork;
import com.evtenor.chosoadditions.network.OpenChosoAdditionsBalanceMessage;
import com.evtenor.chosoadditions.potion.BloodToxinMobEffect;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class ChosoAdditionsModTest {
    @Test
    void loadingRegistersTheEffectAndTheChannel() {
        HostWorld world = new HostWorld();
        assertInstanceOf(BloodToxinMobEffect.class,
                ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("choso_additions", "blood_toxin")));
        ServerPlayer player = world.localPlayer();
        // sendToPlayer returns true once the channel is registered. The screen text is checked
        // only after one tick, which lets the client handle the packet.
        assertTrue(ChosoAdditionsNetwork.sendToPlayer(player, new OpenChosoAdditionsBalanceMessage(List.of(), "hello")));
        world.game.tick();
        assertTrue(world.game.client.screenText().contains("hello"));
    }

    @Test
    void aBlockedModStopsLoadingByIdNameOrAuthor() {
        List<IModInfo> loaded = ModList.get().getMods();
        try {
            // Three blocked mods, matched in turn by mod id, by display name and by the authors
            // property. Each is paired with this mod in the list and must make the constructor
            // throw with a message naming its display name and id.
            for (IModInfo blocked : List.of(new ModInfo("cursedfateauras", "Auras", Map.of()),
                    new ModInfo("eralib", "Cursed-Fate Era Lib", Map.of()),
                    new ModInfo("friendly", "Friendly", Map.of("authors", "Tarnwick and co")))) {
                ModList.set(List.of(new ModInfo("choso_additions", "Choso Additions", Map.of()), blocked));
                IllegalStateException error = assertThrows(IllegalStateException.class, ChosoAdditionsMod::new);
                assertEquals("CF: Choso Additions does not support " + blocked.getDisplayName() + " (" + blocked.getModId()
                        + ") because of the author's backdoors, incompatibilities, and shady behavior!"
                        + " Please remove any of Tarnwick' mods and relaunch.", error.getMessage());
            }
        } finally {
            ModList.set(loaded);
        }
    }
}
