// Stand-in for Mojang's GraphicsResourceAllocator (blaze3d cannot be had here): a mixin's handler names it.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
}
