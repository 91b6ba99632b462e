// Stand-in for Sable's BlockEntitySubLevelActor: a block entity that acts on its sub-level.
package dev.ryanhcode.sable.api.block;

public interface BlockEntitySubLevelActor {
}
