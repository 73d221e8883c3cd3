/*
 * Client-side Forge event handlers. They register a /chosoadditions command tree that either opens
 * a local visual-settings screen or forwards the command to the server, clear blood-rain state on
 * logout, and rewrite the tooltip of one item from another mod. Server forwarding requires
 * f_91074_.m_20310_(2) to pass locally, and sendServerCommand then builds the chat-command packet
 * by hand.
 */
package com.evtenor.chosoadditions.client;

import com.mojang.brigadier.CommandDispatcher;
import com.evtenor.chosoadditions.ChosoAdditionsMod;
import com.evtenor.chosoadditions.mixin.ClientPacketListenerAccessor;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ArgumentSignatures;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.LastSeenMessagesTracker;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = ChosoAdditionsMod.MODID, value = Dist.CLIENT)
public final class ChosoAdditionsClientEvents {
    /**
     * The item whose tooltip is rewritten; the line with REPLACED_DESCRIPTION as its translation
     * key is removed and two literal lines take its place.
     */
    private static final ResourceLocation DEATH_PAINTING = new ResourceLocation("cursedfate", "death_painting");
    private static final String REPLACED_DESCRIPTION = "item.cursedfate.death_painting.description_0";

    private ChosoAdditionsClientEvents() {
    }

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The bare command picks a menu through openDefaultMenu, "client" always opens the local
        // visuals screen, and "server" requires the permission check.
        dispatcher.register(Commands.m_82127_("chosoadditions")
                .executes(context -> openDefaultMenu())
                .then(Commands.m_82127_("client")
                        .executes(context -> openClientVisuals()))
                .then(Commands.m_82127_("server")
                        .executes(context -> openServerMenu())));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BloodRainClientState.clearConnectionState();
    }

    /**
     * Players who pass m_20310_(2) get the server menu through a forwarded command; everyone else,
     * including the case with no player, gets the local visuals screen.
     */
    private static int openDefaultMenu() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20310_(2)) {
            return sendServerCommand("chosoadditions");
        }
        return openClientVisuals();
    }

    private static int openClientVisuals() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Opening the screen is deferred through execute, and 1 is returned as the command's
        // result.
        minecraft.execute(ChosoAdditionsClientHandlers::openClientVisuals);
        return 1;
    }

    private static int openServerMenu() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns 0 without sending when there is no player or the check fails; the message can
        // only be shown when a player exists.
        if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_20310_(2)) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237113_("Operator permission is required."), false);
            }
            return 0;
        }
        return sendServerCommand("chosoadditions");
    }

    /**
     * Sends the command string straight to the server as a chat-command packet, so the client-side
     * registration of the same name is not consulted. Returns 0 when the player or its connection
     * field is null, and 1 once the packet is handed off.
     */
    static int sendServerCommand(String command) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.f_108617_ == null) {
            return 0;
        }

        // The packet needs a last-seen-messages update, which is read from the connection through
        // the mixin accessor.
        LastSeenMessagesTracker.Update update = ((ClientPacketListenerAccessor) minecraft.f_91074_.f_108617_)
                .chosoAdditions$getLastSeenMessages()
                .m_246442_();
        minecraft.f_91074_.f_108617_.m_104955_(new ServerboundChatCommandPacket(
                command,
                Instant.now(),
                ThreadLocalRandom.current().nextLong(),
                ArgumentSignatures.f_240907_,
                update.f_244473_()));
        return 1;
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        // Compares registry ids, so every other item returns at once with its tooltip untouched.
        if (!DEATH_PAINTING.equals(ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_()))) {
            return;
        }

        List<Component> lines = event.getToolTip();
        lines.removeIf(ChosoAdditionsClientEvents::isReplacedDeathPaintingDescription);
        // Inserts after the first line, or at index 0 when the list is empty; for example, [name,
        // x] becomes [name, new1, new2, x].
        int insertion = Math.min(1, lines.size());
        // Uses literal text with § formatting codes rather than a translation key, so this text is
        // the same in every language.
        lines.add(insertion, Component.m_237113_("§5§lCursed Accessory§r | Grants §cBlood Toxin§r and blood orbs"));
        lines.add(insertion + 1, Component.m_237113_("to §4Blood Manipulation§r users and steadies their RCT."));
    }

    /**
     * Matches only translatable components with exactly this key; literal lines and other keys are
     * kept.
     */
    private static boolean isReplacedDeathPaintingDescription(Component component) {
        return component.m_214077_() instanceof TranslatableContents contents
                && contents.m_237508_().equals(REPLACED_DESCRIPTION);
    }
}
