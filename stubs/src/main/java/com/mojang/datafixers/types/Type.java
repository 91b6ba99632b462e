// Stand-in for DataFixerUpper's Type: the data-fixer type of a registered object (the mod passes none).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
