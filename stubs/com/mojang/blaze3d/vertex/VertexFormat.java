// Stand-in for Mojang's blaze3d VertexFormat: only what CraftFlow calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { TRIANGLE_FAN, TRIANGLE_STRIP }
}
