// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** The client's buffer source that renderers draw into: a builder for each render type asked for. */
    class BufferSource implements MultiBufferSource {
        protected BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new BufferBuilder();
        }
    }
}
