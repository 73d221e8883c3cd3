// Stand-in for Minecraft's DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

import java.util.List;

/**
 * This stub has only POSITION_COLOR; Minecraft's DefaultVertexFormat defines many more formats.
 */
public final class DefaultVertexFormat {
    // POSITION_COLOR
    public static final VertexFormat f_85815_ = new VertexFormat("POSITION_COLOR", List.of("Position", "Color"));

    private DefaultVertexFormat() {
    }
}
