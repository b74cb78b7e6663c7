// Stand-in for Mojang's blaze3d DefaultVertexFormat: only what CraftFlow calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat();

    private DefaultVertexFormat() {}
}
