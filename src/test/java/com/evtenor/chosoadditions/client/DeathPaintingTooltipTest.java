/*
 * Checks that posting the item tooltip event on the Forge bus swaps the Death Painting's base
 * description line for two styled lines of the mod's own, and that another item's tooltip is left
 * as it was. The helper builds the starting lines a tooltip would have, posts the event so
 * handlers can edit that list in place, and returns the lines as plain strings.
 */
package com.evtenor.chosoadditions.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evtenor.chosoadditions.HostWorld;

import cursedfate.init.CursedfateModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

import org.junit.jupiter.api.Test;

class DeathPaintingTooltipTest {
    private static final String DESCRIPTION = "item.cursedfate.death_painting.description_0";

    /** The tooltip the game builds for the item: its name, the base mod's description, then the event. */
    private static List<String> tooltip(HostWorld world, Item item, String name) {
        // The lines sit in an ArrayList copy because handlers remove and add entries in place, and
        // an unmodifiable List.of would throw on the first edit.
        List<Component> lines = new ArrayList<>(List.of(Component.m_237113_(name), Component.m_237115_(DESCRIPTION)));
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(item), world.game.client.f_91074_, lines));
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void deathPaintingTooltipTradesTheBaseDescriptionForTheModsTwoLines() {
        HostWorld world = new HostWorld();
        world.localPlayer();

        List<String> painting = tooltip(world, CursedfateModItems.DEATH_PAINTING.get(), "Death Painting");
        assertEquals(List.of("Death Painting",
                "§5§lCursed Accessory§r | Grants §cBlood Toxin§r and blood orbs",
                "to §4Blood Manipulation§r users and steadies their RCT."), painting);

        // The stick still shows the raw description key, so the handler changes only the
        // painting's stack and never touches a line just because it holds that key.
        assertEquals(List.of("Stick", DESCRIPTION), tooltip(world, Items.f_42447_, "Stick"));
    }
}
