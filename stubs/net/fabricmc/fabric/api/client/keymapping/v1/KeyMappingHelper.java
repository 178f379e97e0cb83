// Stand-in for Fabric API's KeyMappingHelper (the API cannot be had here): every KeyMapping already listens
// for its key (KeyMapping.click), so registering only hands the mapping back.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        return keyMapping;
    }
}
