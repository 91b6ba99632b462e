// Stand-in for DataFixerUpper's MapCodec: a block's codec; the stand-in carries no serialization.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
