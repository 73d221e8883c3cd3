/*
 * Drives the /chosoadditions command through a simulated host world from the console, a player
 * without the client addon, a non-operator and the local operator, checking each reply and which
 * screen opens. Balance values are applied before a command runs, so the opened screen and the
 * rain state can be compared with the registry. The shared commands field keeps the dispatcher's
 * history, and balanceCommands filters it to tell which typed commands actually reached the
 * server. After typing, the game is ticked once or twice so the resulting screen is open before
 * its text is read.
 */
package com.evtenor.chosoadditions.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.chosoadditions.HostWorld;
import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;
import com.evtenor.chosoadditions.client.BloodRainClientState;
import com.evtenor.chosoadditions.runtime.BloodOrbManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ChosoAdditionsBalanceCommandTest {
    private final HostWorld world = new HostWorld();
    /**
     * The server dispatcher shared by every test in the class; its history field is what
     * balanceCommands filters.
     */
    private final Commands commands = world.game.server.m_129892_();

    @Test
    void theCommandOpensTheScreenOnlyForAnOperatorPlayerWithTheAddon() throws Exception {
        world.localPlayer();
        ChosoAdditionsBalance.apply(Map.of("orbs.max_count", 7.0), Map.of());
        world.game.type("/chosoadditions");
        world.game.tick(2);
        // The entries field is read by reflection from whatever screen is open, so renaming that
        // field or opening a different screen breaks this check; it must equal the registry's
        // entries, including the max_count of 7 applied above.
        Field shown = world.game.client.f_91080_.getClass().getDeclaredField("entries");
        shown.setAccessible(true);
        assertEquals(ChosoAdditionsBalance.entries(), shown.get(world.game.client.f_91080_));

        // The server's own command source is not a player, so the reply is the player-only message
        // in the console log.
        commands.m_230957_(world.game.server.m_129893_(), "chosoadditions");
        assertTrue(world.printed.contains("[server] This command must be run by a player."));
        ServerPlayer vanilla = world.game.join("Vanilla", 4, false, false);
        commands.m_230957_(vanilla.m_20203_(), "chosoadditions");
        // said strips formatting codes, so this compares the plain text of the last chat line sent
        // to this player.
        assertEquals("Choso Additions balance GUI requires the client addon.", said(vanilla));
        ServerPlayer guest = world.otherPlayer("Guest", false, false);
        // For this player the dispatcher returns 0 and answers with the generic parse error, not a
        // permission message.
        assertEquals(0, commands.m_230957_(guest.m_20203_(), "chosoadditions"));
        assertEquals("Unknown or incomplete command, see below for error", said(guest));
    }

    @Test
    void resetRestoresTheDefaultsResyncsTheRainAndReopensTheScreen() {
        // The 20-block radius plus a rain source gives the client an active rain entry, so the
        // reset can be seen on both sides.
        ServerPlayer player = HostWorld.bloodUser(world.localPlayer(), true);
        ChosoAdditionsBalance.apply(Map.of("orbs.rain_radius", 20.0), Map.of());
        BloodOrbManager.addRainSource(player, 0.5, 64.0, 0.5);
        world.game.tick();
        assertEquals(20.0, BloodRainClientState.active().get(0).radius());

        world.game.type("/chosoadditions reset");
        world.game.tick(2);

        // 10.0 is the restored default, and the client copy of the active rain drops to 10 as
        // well, so reset resyncs running rain and does not only change the stored value.
        assertEquals(10.0, ChosoAdditionsBalance.get("orbs.rain_radius"));
        assertEquals(10.0, BloodRainClientState.active().get(0).radius());
        assertTrue(world.game.client.screenText().contains("reset to defaults"));
    }

    @Test
    void theClientCommandOpensTheServerMenuForOperatorsAndTheClientVfxOtherwise() {
        world.localPlayer();
        world.game.type("/chosoadditions");
        world.game.tick(2);
        // Exactly one server command line starts with chosoadditions, so the operator's open was
        // forwarded once and the later client subcommand stays on the client.
        assertEquals(List.of("chosoadditions"), balanceCommands());
        assertTrue(world.game.client.screenText().contains("Simple"));
        world.game.type("/chosoadditions client");
        world.game.tick();
        assertTrue(world.game.client.screenText().contains("Client vfx"));

        world.game.leave(world.game.player());
        // The rejoined guest gets the client vfx screen straight away, and asking for the server
        // menu is refused in chat without sending anything, which keeps the history at one line.
        world.game.join("Guest", 0, true, true);
        world.game.type("/chosoadditions");
        world.game.tick();
        assertTrue(world.game.client.screenText().contains("Client vfx"));
        world.game.type("/chosoadditions server");
        world.game.tick();
        assertTrue(world.printed.contains("[chat] Operator permission is required."));
        assertEquals(List.of("chosoadditions"), balanceCommands());
    }

    private List<String> balanceCommands() {
        return commands.history.stream().filter(line -> line.startsWith("chosoadditions")).toList();
    }

    /**
     * Returns the newest message with each section sign and the code after it removed; the player
     * must have at least one message, or get(-1) throws.
     */
    private static String said(ServerPlayer player) {
        List<Component> messages = player.messages;
        return messages.get(messages.size() - 1).getString().replaceAll("\u00a7.", "");
    }
}
