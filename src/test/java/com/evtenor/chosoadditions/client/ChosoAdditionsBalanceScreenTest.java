/*
 * Drives the balance screen as a player would. It opens the screen with the /chosoadditions
 * command, finds widgets by label or drawn text, clicks their centres, and types into edit boxes
 * through the screen's input methods. Each test shares one local operator player. @AfterEach drops
 * the client's local visual values and stops the game so later tests start fresh. The tests cover
 * server apply and reset by permission level, and the client-only visual page saved locally.
 */
package com.evtenor.chosoadditions.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.chosoadditions.HostWorld;
import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;
import com.evtenor.chosoadditions.runtime.BloodOrbManager;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChosoAdditionsBalanceScreenTest {
    private final HostWorld world = new HostWorld();
    private final ServerPlayer player = world.localPlayer();

    @Test
    void anOperatorEditsTheBalanceOnTheScreenAndTheServerKeepsIt() throws Exception {
        world.game.type("/chosoadditions");
        world.game.tick(2);
        // Typing into box 0 narrows the list, so box 1 is then the first matching value.
        clickText("Blood Orbs");
        clickWidget("On");
        typeInto(box(1), "3");
        typeInto(box(0), "lifetime");
        // 99999 is beyond the lifetime range. The screen marks it with "!" and the server later
        // clamps it to 1200.
        typeInto(box(1), "99999");
        assertTrue(text().contains("!"));
        clickWidget("Simple");
        typeInto(box(0), "visual_enabled");
        clickWidget("On");
        // This is changed on the server after the screen was filled. Apply keeps it, so only
        // edited entries are sent.
        ChosoAdditionsBalance.apply(Map.of("melee_orbs.chance", 0.5), Map.of());

        clickWidget("Apply");
        world.game.tick(2);

        assertTrue(text().contains("saved"));
        assertFalse(ChosoAdditionsBalance.getBoolean("orbs.enabled"));
        assertFalse(ChosoAdditionsBalance.getBoolean("orbs.visual_enabled"));
        // addOrbs returns 3 though 50 were asked for, so the new cap applies at once.
        assertEquals(3, BloodOrbManager.addOrbs(player, 50));
        assertEquals(1200, ChosoAdditionsBalance.getInt("orbs.lifetime_ticks"));
        assertEquals(0.5, ChosoAdditionsBalance.get("melee_orbs.chance"));
        assertEquals(3, HostWorld.afterRestart(ChosoAdditionsBalance.class).getMethod("getInt", String.class).invoke(null, "orbs.max_count"));
    }

    @Test
    void applyFromANonOperatorChangesNothingAndSimpleResetRestoresOnlySimpleEntries() {
        ChosoAdditionsBalance.apply(Map.of("orbs.max_count", 3.0, "trigger.minimum_hit_damage", 5.0), Map.of("frs.effects", "minecraft:speed 1"));
        world.game.type("/chosoadditions");
        world.game.tick(2);
        // At permission level 0 the server refuses the reset, yet the screen still shows Reset
        // Requested.
        world.game.server.setPermissionLevel(player, 0);
        clickWidget("Reset");
        world.game.tick(2);
        assertEquals(3, ChosoAdditionsBalance.getInt("orbs.max_count"));
        assertTrue(text().contains("Reset Requested"));

        world.game.server.setPermissionLevel(player, 4);
        clickWidget("Reset");
        world.game.tick(2);
        // Reset restores max_count and frs.effects but not trigger.minimum_hit_damage, which lies
        // outside the Simple set.
        assertEquals(10, ChosoAdditionsBalance.getInt("orbs.max_count"));
        assertEquals("minecraft:speed 2,minecraft:strength 1", ChosoAdditionsBalance.getString("frs.effects"));
        assertEquals(5.0, ChosoAdditionsBalance.get("trigger.minimum_hit_damage"));
        assertTrue(text().contains("saved"));
    }

    @Test
    void clientVfxValuesAreSavedLocallyReachTheRainsAndResetToTheServerDefaults() throws Exception {
        // The server value 1500 becomes the client's default for rain streaks.
        ChosoAdditionsBalance.apply(Map.of("orbs.rain_visual_streaks", 1500.0), Map.of());
        BloodOrbManager.addRainSource(HostWorld.bloodUser(player, true), 0.5, 64.0, 0.5);
        world.game.type("/chosoadditions client");
        world.game.tick();
        typeInto(box(1), "500");
        clickWidget("Apply");

        assertTrue(text().contains("Saved Locally"));
        assertEquals(500, BloodRainClientState.active().get(0).streaks());
        // The first client entry is the streak count. It is read reflectively because the
        // restarted class lives in another loader.
        Object streaks = ((List<?>) HostWorld.afterRestart(ChosoAdditionsClientVisualSettings.class).getMethod("entries").invoke(null)).get(0);
        assertEquals(500.0, streaks.getClass().getMethod("value").invoke(streaks));

        clickWidget("Reset");
        assertTrue(text().containsAll(List.of("Reset to Server Defaults", "1500")));
        assertEquals(1500, BloodRainClientState.active().get(0).streaks());
    }

    @AfterEach
    void dropLocalVisualsAndLeave() {
        ChosoAdditionsClientVisualSettings.apply(Map.of(), true);
        world.game.stop();
    }

    private Screen screen() {
        return world.game.client.f_91080_;
    }

    private List<String> text() {
        return world.game.client.screenText();
    }

    private void clickText(String shown) {
        GuiGraphics graphics = new GuiGraphics();
        screen().m_88315_(graphics, -1, -1, 0.0F);
        // Renders once into a recording GuiGraphics with the mouse at -1, -1, then clicks just
        // inside where the text was drawn.
        GuiGraphics.DrawnText drawn = graphics.drawnText().stream().filter(each -> each.text().equals(shown)).findFirst().orElseThrow();
        screen().m_6375_(drawn.x() + 1, drawn.y() + 1, 0);
    }

    private void clickWidget(String label) {
        click(screen().m_6702_().stream().filter(each -> each.m_6035_().getString().equals(label)).findFirst().orElseThrow());
    }

    private void click(AbstractWidget widget) {
        // Clicks the centre computed from the widget's x, y, width and height.
        screen().m_6375_(widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0, 0);
    }

    private EditBox box(int index) {
        return screen().m_6702_().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList().get(index);
    }

    /** Clicks the box, clears it with Backspace and types the text. */
    private void typeInto(EditBox box, String typed) {
        click(box);
        screen().m_7933_(269, 0, 0);
        // Keeps pressing until the box reads empty, so text of any earlier length is cleared.
        while (!box.m_94155_().isEmpty()) {
            screen().m_7933_(259, 0, 0);
        }
        for (char each : typed.toCharArray()) {
            screen().m_5534_(each, 0);
        }
    }
}
