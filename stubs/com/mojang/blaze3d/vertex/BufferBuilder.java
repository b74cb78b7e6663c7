// Stand-in for Mojang's blaze3d BufferBuilder: only what CraftFlow calls. It transforms and counts
// vertices; nothing reaches a GPU.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private int vertices;

    /**
     * This stub ignores mode and format and keeps no vertex data, unlike Minecraft, which buffers
     * vertices in the given format.
     */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        vertices = 0;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        pose.transform(new Vector4f(x, y, z, 1.0F));
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }

    @Override
    public void m_5752_() { vertices++; }

    int end() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return vertices;
    }
}
