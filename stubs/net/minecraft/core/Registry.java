// Stand-in for Minecraft's Registry (the game cannot be had here): ids mapped to the constants of a holder class.
package net.minecraft.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

public class Registry<T> implements Iterable<T> {
    private final Map<T, Identifier> keys = new LinkedHashMap<>();
    private final Map<Identifier, T> byId = new LinkedHashMap<>();

    /** Registers each public static constant of the given type in holder as minecraft:<name in lower case>. */
    public static <T> Registry<T> ofConstants(Class<?> holder, Class<T> type) {
        Registry<T> registry = new Registry<>();
        try {
            for (Field field : holder.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                    T value = type.cast(field.get(null));
                    Identifier id = new Identifier("minecraft", field.getName().toLowerCase(Locale.ROOT));
                    registry.keys.put(value, id);
                    registry.byId.put(id, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return registry;
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Stream<T> stream() {
        return byId.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
