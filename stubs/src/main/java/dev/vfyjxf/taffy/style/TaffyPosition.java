// Stand-in for taffy's position type: in the flow or placed absolutely.
package dev.vfyjxf.taffy.style;

public enum TaffyPosition { ABSOLUTE }
