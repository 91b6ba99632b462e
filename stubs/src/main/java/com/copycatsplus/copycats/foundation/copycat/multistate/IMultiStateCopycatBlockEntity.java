// Stand-in for Copycats+'s IMultiStateCopycatBlockEntity: a copycat entity holding one material per part.
package com.copycatsplus.copycats.foundation.copycat.multistate;

public interface IMultiStateCopycatBlockEntity {
}
