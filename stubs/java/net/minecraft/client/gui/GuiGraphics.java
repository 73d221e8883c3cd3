// Stand-in for Minecraft's GuiGraphics: records the text drawn (with its position) and counts fills, items and blits.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector4f;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> texts = new ArrayList<>();
    private int fills;
    private int items;
    private int blits;

    // pose
    public PoseStack m_280168_() {
        return pose;
    }

    // fill
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
        fills++;
    }

    // fillGradient
    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
        fills++;
    }

    // drawString(Font, String, x, y, color, shadow): returns the x after the text
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return 0;
        }
        record(text, x, y, color);
        return x + font.m_92895_(text);
    }

    // drawCenteredString(Font, Component, centerX, y, color)
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String string = text.getString();
        m_280056_(font, string, centerX - font.m_92895_(string) / 2, y, color, true);
    }

    // renderTooltip(Font, lines, mouseX, mouseY): lines start 12 px right of and above the mouse
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        fills++;
        int y = mouseY - 12;
        for (int i = 0; i < lines.size(); i++) {
            record(lines.get(i).text(), mouseX + 12, y, -1);
            y += i == 0 ? 12 : 10;
        }
    }

    // renderItem
    public void m_280480_(ItemStack stack, int x, int y) {
        items++;
    }

    // blit(texture, x, y, u, v, width, height, textureWidth, textureHeight)
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blits++;
    }

    private void record(String text, int x, int y, int color) {
        Vector4f position = pose.m_85850_().m_252922_().transform(new Vector4f(x, y, 0.0F, 1.0F));
        texts.add(new DrawnText(Math.round(position.x()), Math.round(position.y()), Font.plain(text), color));
    }

    public List<DrawnText> drawnText() {
        return List.copyOf(texts);
    }

    // The text drawn, in draw order, without formatting codes.
    public List<String> textLines() {
        return texts.stream().map(DrawnText::text).toList();
    }

    public record DrawnText(int x, int y, String text, int color) {
    }
}
