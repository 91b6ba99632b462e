// Stand-in for Copycats+'s CopycatMultiBoardModelCore: the model of a multi-part copycat board.
package com.copycatsplus.copycats.content.copycat.board;

public class CopycatMultiBoardModelCore {
}
