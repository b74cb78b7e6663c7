// Stand-in for Forge's ForgeConfigSpec: boolean values under sections, filled from a TOML file.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import org.tomlj.TomlParseResult;

public class ForgeConfigSpec {
    private final List<BooleanValue> values;
    private final String comment;

    private ForgeConfigSpec(List<BooleanValue> values, String comment) {
        this.values = values;
        this.comment = comment;
    }

    /** Reads every value from the parsed file; a missing or mistyped key takes its default. */
    public void hostLoad(TomlParseResult toml) {
        for (BooleanValue value : values) {
            Boolean read = toml.isBoolean(value.path) ? toml.getBoolean(value.path) : null;
            value.value = read == null ? value.defaultValue : read;
        }
    }

    /** The defaults as TOML text, sections in definition order. */
    public String hostDefaults() {
        StringBuilder out = new StringBuilder();
        String section = null;
        for (BooleanValue value : values) {
            String parent = value.path.contains(".") ? value.path.substring(0, value.path.lastIndexOf('.')) : "";
            if (!parent.equals(section)) {
                section = parent;
                if (comment != null) out.append("#").append(comment).append('\n');
                if (!parent.isEmpty()) out.append('[').append(parent).append("]\n");
            }
            out.append(parent.isEmpty() ? "" : "\t").append(value.path.substring(parent.isEmpty() ? 0 : parent.length() + 1))
                    .append(" = ").append(value.defaultValue).append('\n');
        }
        return out.toString();
    }

    public static class Builder {
        private final List<BooleanValue> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        /**
         * Keeps one comment for the whole spec and writes it above every section, while Forge
         * attaches each comment to the next entry only.
         */
        public Builder comment(String comment) { this.comment = comment; return this; }
        public Builder push(String section) { path.add(section); return this; }
        /**
         * Popping with no pushed section throws IndexOutOfBoundsException here, while Forge's
         * builder throws IllegalArgumentException.
         */
        public Builder pop() { path.remove(path.size() - 1); return this; }

        public BooleanValue define(String key, boolean defaultValue) {
            List<String> full = new ArrayList<>(path);
            full.add(key);
            BooleanValue value = new BooleanValue(String.join(".", full), defaultValue);
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(values, comment); }
    }

    public static class BooleanValue {
        private final String path;
        private final boolean defaultValue;
        private Boolean value;

        BooleanValue(String path, boolean defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public Boolean get() {
            if (value == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }
    }
}
