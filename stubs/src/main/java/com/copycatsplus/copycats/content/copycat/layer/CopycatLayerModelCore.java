// Stand-in for Copycats+'s CopycatLayerModelCore: the model of a copycat layer.
package com.copycatsplus.copycats.content.copycat.layer;

public class CopycatLayerModelCore {
}
