// Stand-in for Minecraft's CustomPacketPayload (the game cannot be had here): a typed payload and its codec from write/read.
package net.minecraft.network.protocol.common.custom;

import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    static <B, T extends CustomPacketPayload> StreamCodec<B, T> codec(BiConsumer<T, B> write, Function<B, T> read) {
        return new StreamCodec<>() {
            @Override
            public T decode(B buffer) {
                return read.apply(buffer);
            }

            @Override
            public void encode(B buffer, T value) {
                write.accept(value, buffer);
            }
        };
    }

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
