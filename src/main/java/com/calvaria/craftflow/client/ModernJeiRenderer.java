/*
 * Draws the rounded, shadowed, gradient-filled shapes of a recipe screen as raw triangle geometry,
 * and provides easing and ARGB color helpers for animating them. Each public shape method reads
 * the pose matrix from the GuiGraphics and stacks primitives from back to front: an offset dark
 * shadow, a gradient body, a one-pixel border, then thin highlight lines. Later calls paint over
 * earlier ones. The three private primitives share one pattern: clamp the corner radius, enable
 * blending, begin a buffer, emit four 90-degree corner arcs plus a repeated start point, then
 * finish the tesselator and disable blending. Opacity scales the alpha byte of every color, so a
 * whole widget fades as one.
 */
package com.calvaria.craftflow.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

public final class ModernJeiRenderer {
    /**
     * Number of segments in a 90-degree corner; an arc of any span gets a proportional count, so a
     * full corner emits 28 segments (29 points).
     */
    private static final int ARC_SEGMENTS = 28;

    private ModernJeiRenderer() {}

    /**
     * Decelerating curve 1-(1-t)^3 on the input clamped to [0,1]; for 0.5 the inverse is 0.5, its
     * cube is 0.125, and the result is 0.875.
     */
    public static float easeOutCubic(float value) {
        float t = clamp(value);
        float inverse = 1.0F - t;
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Ease that passes 1 before settling. With overshoot 1.08, t=0 gives 1-2.08+1.08=0, t=1 gives
     * 1, and t=0.8 gives 1-0.01664+0.0432≈1.027. The input is clamped to [0,1].
     */
    public static float easeOutBack(float value) {
        float t = clamp(value);
        float overshoot = 1.08F;
        return 1.0F + (overshoot + 1.0F) * (float) Math.pow(t - 1.0F, 3.0) + overshoot * (float) Math.pow(t - 1.0F, 2.0);
    }

    /**
     * Keeps the RGB bits and multiplies the existing alpha byte by the clamped opacity, so a
     * transparent color stays transparent. For alpha(0x8A000000, 0.5), 138*0.5 rounds to 69 and
     * the result is 0x45000000.
     */
    public static int alpha(int rgb, float opacity) {
        int base = rgb & 0x00FFFFFF;
        int alpha = Math.max(0, Math.min(255, Math.round(((rgb >>> 24) & 0xFF) * clamp(opacity))));
        return base | (alpha << 24);
    }

    /**
     * Interpolates each ARGB channel on its own and truncates toward zero, so alpha 0xFF mixed
     * toward 0x00 at 0.5 gives 127, not 128. Progress is clamped, so out-of-range values return an
     * endpoint.
     */
    public static int mix(int from, int to, float progress) {
        float t = clamp(progress);
        int a = (int) lerp((from >>> 24) & 0xFF, (to >>> 24) & 0xFF, t);
        int r = (int) lerp((from >>> 16) & 0xFF, (to >>> 16) & 0xFF, t);
        int g = (int) lerp((from >>> 8) & 0xFF, (to >>> 8) & 0xFF, t);
        int b = (int) lerp(from & 0xFF, to & 0xFF, t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Passes the whole screen rectangle to graphics.m_280509_, overlays a banded vertical
     * gradient, then adds two faint large rounded shapes: one partly off the left edge and one
     * anchored at the bottom-right corner.
     */
    public static void backdrop(GuiGraphics graphics, int width, int height, float opacity) {
        graphics.m_280509_(0, 0, width, height, alpha(0x8A000000, opacity));
        verticalGradient(graphics, 0, 0, width, height, alpha(0x18000000, opacity), alpha(0x46000000, opacity));
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        rounded(pose, -72, 26, 210, 118, 58, alpha(0x08238BFF, opacity));
        rounded(pose, width - 138, height - 96, 210, 112, 56, alpha(0x06238BFF, opacity));
    }

    public static void panel(GuiGraphics graphics, int x, int y, int w, int h, float opacity) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        // The shadow is drawn first, shifted 8 right and 12 down, so the body drawn next covers
        // all of it except the lower-right edge.
        rounded(pose, x + 8, y + 12, w, h, 20, alpha(0x72000000, opacity));
        roundedGradient(pose, x, y, w, h, 20, alpha(0xCE252525, opacity), alpha(0xC7181818, opacity));
        // Header tint 42 pixels tall, inset by one so the border stays visible around it.
        rounded(pose, x + 1, y + 1, w - 2, 42, 19, alpha(0x18111111, opacity));
        roundedBorder(pose, x, y, w, h, 20, 1, alpha(0x2E9AA4B2, opacity));
        rounded(pose, x + 20, y + 41, w - 40, 1, 0.5F, alpha(0x229AA4B2, opacity));
        rounded(pose, x + 24, y + h - 46, w - 48, 1, 0.5F, alpha(0x189AA4B2, opacity));
    }

    public static void card(GuiGraphics graphics, int x, int y, int w, int h, float opacity, boolean interactive) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        // Same layering as panel at a smaller scale: shadow offset by 3 and 5, then gradient body
        // and border, all with corner radius 14.
        rounded(pose, x + 3, y + 5, w, h, 14, alpha(0x46000000, opacity));
        roundedGradient(pose, x, y, w, h, 14, alpha(0xA72D2D2D, opacity), alpha(0x98202020, opacity));
        roundedBorder(pose, x, y, w, h, 14, 1, alpha(0x349AA4B2, opacity));
    }

    public static void recipePopover(GuiGraphics graphics, int x, int y, int w, int h, float opacity) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        rounded(pose, x + 3, y + 4, w, h, 7, alpha(0x62000000, opacity));
        roundedGradient(pose, x, y, w, h, 7, alpha(0xF1262A30, opacity), alpha(0xF0181B20, opacity));
        roundedBorder(pose, x, y, w, h, 7, 1, alpha(0x805E7186, opacity));
        rounded(pose, x + 8, y + 22, w - 16, 1, 0.5F, alpha(0x3C7D91A8, opacity));
        // Accent line a quarter of the width but never shorter than 12: w=40 gives 12 and w=120
        // gives 30.
        rounded(pose, x + 9, y + 4, Math.max(12.0F, w / 4.0F), 1, 0.5F, alpha(0x4A63E6E2, opacity));
    }

    public static void slot(GuiGraphics graphics, int x, int y, int size, float opacity, boolean hover) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        rounded(pose, x + 1, y + 2, size - 1, size - 1, 5, alpha(0x48000000, opacity));
        // Hover swaps only the body and border colors; the shape and shadow stay the same.
        roundedGradient(pose, x, y, size, size, 5, alpha(hover ? 0xD23A3A3A : 0xC92B2B2B, opacity), alpha(hover ? 0xC52C2C2C : 0xBC242424, opacity));
        roundedBorder(pose, x, y, size, size, 5, 1, alpha(hover ? 0x5295C9FF : 0x3E9AA4B2, opacity));
    }

    public static void button(GuiGraphics graphics, int x, int y, int w, int h, float opacity, boolean hover, boolean enabled) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        // Radius h/2 is clamped to half the smaller side, so the button is a full capsule whenever
        // w >= h.
        rounded(pose, x + 2, y + 4, w, h, h / 2.0F, alpha(0x54000000, opacity));
        // Four color pairs, chosen by enabled first and hover second.
        int top = enabled ? (hover ? 0xF834E8FF : 0xF11AB8F2) : (hover ? 0xDA142C3D : 0xCE0B1520);
        int bottom = enabled ? (hover ? 0xEE126DFF : 0xE20D4DD5) : (hover ? 0xCC091522 : 0xC2050B13);
        roundedGradient(pose, x, y, w, h, h / 2.0F, alpha(top, opacity), alpha(bottom, opacity));
        roundedBorder(pose, x, y, w, h, h / 2.0F, 1, alpha(enabled ? 0xBA34E8FF : 0x612FA7C8, opacity));
        rounded(pose, x + 11, y + 4, w - 22, 1.3F, 0.65F, alpha(enabled ? 0x58FFFFFF : 0x30FFFFFF, opacity));
    }

    public static void progressBar(GuiGraphics graphics, int x, int y, int w, int value, int max, float opacity) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        rounded(pose, x, y, w, 5, 2.5F, alpha(0x7A101A25, opacity));
        // Integer fill width clamped to [0, w]. For w=100, value=3, max=8 this gives 300/8=37; max
        // <= 0 gives an empty track instead of a division by zero.
        int fill = max <= 0 ? 0 : Math.max(0, Math.min(w, w * value / max));
        if (fill > 0) {
            roundedGradient(pose, x, y, fill, 5, 2.5F, alpha(0xF15DC7FF, opacity), alpha(0xE92D7EDB, opacity));
        }
    }

    public static void arrowPill(GuiGraphics graphics, int x, int y, int w, int h, float opacity) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        roundedGradient(pose, x, y, w, h, h / 2.0F, alpha(0xD3182635, opacity), alpha(0xC60B121B, opacity));
        roundedBorder(pose, x, y, w, h, h / 2.0F, 1, alpha(0x66506A84, opacity));
    }

    public static void pill(GuiGraphics graphics, int x, int y, int width, int height, float opacity, boolean selected) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        roundedGradient(pose, x, y, width, height, height / 2.0F, alpha(selected ? 0xB8282828 : 0xA8242424, opacity), alpha(selected ? 0x9C202020 : 0x90202020, opacity));
        roundedBorder(pose, x, y, width, height, height / 2.0F, 1, alpha(selected ? 0x6295C9FF : 0x429AA4B2, opacity));
    }

    public static void stepBadge(GuiGraphics graphics, int x, int y, int size, float opacity, boolean current) {
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        // Radius size/2 on a square turns the badge into a circle; current picks between the two
        // gradient pairs.
        rounded(pose, x + 1, y + 2, size, size, size / 2.0F, alpha(0x52000000, opacity));
        roundedGradient(pose, x, y, size, size, size / 2.0F, alpha(current ? 0xEEFFB34D : 0xEE4DB4FF, opacity), alpha(current ? 0xDCA76419 : 0xDC206EC0, opacity));
        roundedBorder(pose, x, y, size, size, size / 2.0F, 1, alpha(0xA6FFFFFF, opacity));
    }

    /**
     * Filled rounded rectangle whose color is set per vertex from its vertical position, so the
     * color blends from top to bottom across each triangle. Nothing is drawn for non-positive
     * width or height.
     */
    private static void roundedGradient(Matrix4f pose, float x, float y, float w, float h, float radius, int topColor, int bottomColor) {
        if (w <= 0.0F || h <= 0.0F) {
            return;
        }
        // The radius is clamped to between 0 and half the shorter side. A 16x16 slot keeps radius
        // 5, and a 20-high button asking for 10 keeps 10.
        float r = Math.max(0.0F, Math.min(radius, Math.min(w, h) / 2.0F));
        float centerX = x + w / 2.0F;
        float centerY = y + h / 2.0F;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        // Fan center vertex; it sits halfway down, so it gets progress 0.5 between the two colors.
        gradientVertex(builder, pose, centerX, centerY, y, h, topColor, bottomColor);
        // Corners go clockwise on screen, starting at the top-right at -90 degrees. The straight
        // sides come from the fan joining the last point of one arc to the first point of the
        // next.
        gradientArc(builder, pose, x + w - r, y + r, r, -90, 0, y, h, topColor, bottomColor);
        gradientArc(builder, pose, x + w - r, y + h - r, r, 0, 90, y, h, topColor, bottomColor);
        gradientArc(builder, pose, x + r, y + h - r, r, 90, 180, y, h, topColor, bottomColor);
        gradientArc(builder, pose, x + r, y + r, r, 180, 270, y, h, topColor, bottomColor);
        // Repeat the starting point so the fan closes
        gradientArc(builder, pose, x + w - r, y + r, r, -90, -90, y, h, topColor, bottomColor);
        tesselator.m_85914_();
        RenderSystem.disableBlend();
    }

    /**
     * Ring of the given thickness, built as a triangle strip of alternating outer and inner
     * points. Returns without drawing when either side is no more than twice the thickness, since
     * there would be no inner hole.
     */
    private static void roundedBorder(Matrix4f pose, float x, float y, float w, float h, float radius, float thickness, int color) {
        if (w <= thickness * 2.0F || h <= thickness * 2.0F) {
            return;
        }
        float outer = Math.max(0.0F, Math.min(radius, Math.min(w, h) / 2.0F));
        // The inner radius is the outer one minus the thickness, floored at 0. The inner centers
        // reduce to x+w-thickness-inner and similar, which equal the outer centers while outer >=
        // thickness, so the ring keeps a constant width; with a smaller radius the inner corner
        // becomes square.
        float inner = Math.max(0.0F, outer - thickness);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        borderArc(builder, pose, x + w - outer, y + outer, outer, x + thickness + w - thickness * 2.0F - inner, y + thickness + inner, inner, -90, 0, color);
        borderArc(builder, pose, x + w - outer, y + h - outer, outer, x + thickness + w - thickness * 2.0F - inner, y + thickness + h - thickness * 2.0F - inner, inner, 0, 90, color);
        borderArc(builder, pose, x + outer, y + h - outer, outer, x + thickness + inner, y + thickness + h - thickness * 2.0F - inner, inner, 90, 180, color);
        borderArc(builder, pose, x + outer, y + outer, outer, x + thickness + inner, y + thickness + inner, inner, 180, 270, color);
        // Repeat the starting pair so the strip closes
        borderArc(builder, pose, x + w - outer, y + outer, outer, x + thickness + w - thickness * 2.0F - inner, y + thickness + inner, inner, -90, -90, color);
        tesselator.m_85914_();
        RenderSystem.disableBlend();
    }

    /**
     * Solid-color version of roundedGradient, with the same radius clamp and fan layout.
     */
    private static void rounded(Matrix4f pose, float x, float y, float w, float h, float radius, int color) {
        if (w <= 0.0F || h <= 0.0F) {
            return;
        }
        float r = Math.max(0.0F, Math.min(radius, Math.min(w, h) / 2.0F));
        float centerX = x + w / 2.0F;
        float centerY = y + h / 2.0F;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        vertex(builder, pose, centerX, centerY, color);
        arc(builder, pose, x + w - r, y + r, r, -90, 0, color);
        arc(builder, pose, x + w - r, y + h - r, r, 0, 90, color);
        arc(builder, pose, x + r, y + h - r, r, 90, 180, color);
        arc(builder, pose, x + r, y + r, r, 180, 270, color);
        // Repeat the starting point so the fan closes
        arc(builder, pose, x + w - r, y + r, r, -90, -90, color);
        tesselator.m_85914_();
        RenderSystem.disableBlend();
    }

    private static void arc(BufferBuilder builder, Matrix4f pose, float centerX, float centerY, float radius, float startDegrees, float endDegrees, int color) {
        // The segment count scales with the span and is at least 1. The zero-span closing calls
        // therefore emit the start point twice, which only adds zero-area triangles.
        int segments = Math.max(1, Math.round(ARC_SEGMENTS * Math.abs(endDegrees - startDegrees) / 90.0F));
        // The loop is inclusive, so each corner's end angle is emitted. The next corner starts at
        // that same angle around its own center, which yields the straight edge between them.
        for (int i = 0; i <= segments; i++) {
            float progress = (float) i / segments;
            double radians = Math.toRadians(startDegrees + (endDegrees - startDegrees) * progress);
            vertex(builder, pose, centerX + (float) Math.cos(radians) * radius, centerY + (float) Math.sin(radians) * radius, color);
        }
    }

    /**
     * Same point sequence as arc, but each point's color comes from gradientVertex using the
     * shape's top y and height.
     */
    private static void gradientArc(BufferBuilder builder, Matrix4f pose, float centerX, float centerY, float radius, float startDegrees, float endDegrees, float y, float height, int topColor, int bottomColor) {
        int segments = Math.max(1, Math.round(ARC_SEGMENTS * Math.abs(endDegrees - startDegrees) / 90.0F));
        for (int i = 0; i <= segments; i++) {
            float progress = (float) i / segments;
            double radians = Math.toRadians(startDegrees + (endDegrees - startDegrees) * progress);
            float outerX = centerX + (float) Math.cos(radians) * radius;
            float outerY = centerY + (float) Math.sin(radians) * radius;
            gradientVertex(builder, pose, outerX, outerY, y, height, topColor, bottomColor);
        }
    }

    /**
     * For each step, emits the outer point and then the inner point at the same angle, which is
     * the order a triangle strip needs to tile the ring.
     */
    private static void borderArc(BufferBuilder builder, Matrix4f pose, float outerCenterX, float outerCenterY, float outerRadius, float innerCenterX, float innerCenterY, float innerRadius, float startDegrees, float endDegrees, int color) {
        int segments = Math.max(1, Math.round(ARC_SEGMENTS * Math.abs(endDegrees - startDegrees) / 90.0F));
        for (int i = 0; i <= segments; i++) {
            float progress = (float) i / segments;
            double radians = Math.toRadians(startDegrees + (endDegrees - startDegrees) * progress);
            float cos = (float) Math.cos(radians);
            float sin = (float) Math.sin(radians);
            vertex(builder, pose, outerCenterX + cos * outerRadius, outerCenterY + sin * outerRadius, color);
            vertex(builder, pose, innerCenterX + cos * innerRadius, innerCenterY + sin * innerRadius, color);
        }
    }

    private static void vertex(BufferBuilder builder, Matrix4f pose, float x, float y, int color) {
        // Transforms the point by the pose at z=0 and unpacks ARGB into red, green, blue and
        // alpha. Shifts bind tighter than &, so each term is (color >>> n) & 0xFF.
        builder.m_252986_(pose, x, y, 0.0F)
                .m_6122_(color >>> 16 & 0xFF, color >>> 8 & 0xFF, color & 0xFF, color >>> 24 & 0xFF)
                .m_5752_();
    }

    private static void gradientVertex(BufferBuilder builder, Matrix4f pose, float x, float y, float gradientY, float height, int topColor, int bottomColor) {
        // Progress is how far down the shape the vertex lies: with y=10 and h=40, a point at y=30
        // gets 0.5. mix clamps anything outside [0,1].
        float progress = height <= 0.0F ? 0.0F : (y - gradientY) / height;
        vertex(builder, pose, x, y, mix(topColor, bottomColor, progress));
    }

    private static void verticalGradient(GuiGraphics graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
        // At most 14 flat bands, or fewer for smaller heights; height 280 gives bands 20 pixels
        // tall. Each band uses the color at its midpoint, and the integer band edges always end
        // exactly at y+height.
        int steps = Math.min(14, Math.max(1, height));
        for (int i = 0; i < steps; i++) {
            int segmentY = y + height * i / steps;
            int nextY = y + height * (i + 1) / steps;
            float progress = (i + 0.5F) / steps;
            graphics.m_280509_(x, segmentY, x + width, nextY, mix(topColor, bottomColor, progress));
        }
    }

    private static float lerp(float from, float to, float progress) {
        return from + (to - from) * progress;
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
