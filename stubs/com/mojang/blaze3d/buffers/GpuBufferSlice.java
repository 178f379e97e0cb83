// Stand-in for Mojang's GpuBufferSlice (blaze3d cannot be had here): a part of a GPU buffer; a mixin's handler names it.
package com.mojang.blaze3d.buffers;

public class GpuBufferSlice {
}
