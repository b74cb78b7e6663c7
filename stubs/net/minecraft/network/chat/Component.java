// Stand-in for Minecraft's chat Component: literal or translated text (from assets/*/lang/en_us.json), styled, with siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String getString();
    Style m_7383_();
    List<Component> m_7360_();
    MutableComponent m_6881_();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent literal(String text) { return m_237113_(text); }
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent translatable(String key) { return m_237115_(key); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent translatable(String key, Object... args) { return m_237110_(key, args); }
}
