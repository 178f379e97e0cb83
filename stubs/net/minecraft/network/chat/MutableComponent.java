// Stand-in for Minecraft's MutableComponent (the game cannot be had here): a literal or translatable text
// with a style and appended parts; translatable keys render through the mod's en_us.json when it is on the classpath.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/**
 * Renders literal text as is; a translatable key is looked up in the mod's English language file
 * and filled with String.format, and appended parts are rendered after it.
 */
public class MutableComponent implements Component {
    private static Map<String, String> lang;

    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /** args null: text is literal; otherwise text is a translation key. */
    MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent append(String part) {
        return append(Component.literal(part));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            style = switch (format) {
                case BOLD -> style.withBold(true);
                case ITALIC -> style.withItalic(true);
                // Only bold and italic become flags; every other format, including underline,
                // strikethrough and reset, is stored as the colour, whereas the game sets those
                // flags or clears the style.
                default -> style.withColor(format);
            };
        }
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public Style getStyle() {
        return style;
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    /** The arguments of a translatable text (the game keeps them in its TranslatableContents); none for a literal. */
    public Object[] getArgs() {
        return args == null ? new Object[0] : args;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (args == null) {
            out.append(text);
        } else {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
            }
            out.append(String.format(lang().getOrDefault(text, text), shown));
        }
        siblings.forEach(part -> out.append(part.getString()));
        return out.toString();
    }

    private static synchronized Map<String, String> lang() {
        if (lang == null) {
            // Only this one English file is read, once per process; the game merges the language
            // files of all loaded resource packs. If the file is absent, the map is empty and keys
            // render as the raw key.
            try (InputStream in = MutableComponent.class.getResourceAsStream("/assets/challenge-library/lang/en_us.json")) {
                lang = in == null ? Map.of() : new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() { }.getType());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return lang;
    }
}
