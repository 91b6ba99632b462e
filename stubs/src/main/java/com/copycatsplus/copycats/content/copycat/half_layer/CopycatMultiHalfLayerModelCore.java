// Stand-in for Copycats+'s CopycatMultiHalfLayerModelCore: the model of a multi-part copycat half layer.
package com.copycatsplus.copycats.content.copycat.half_layer;

public class CopycatMultiHalfLayerModelCore {
}
