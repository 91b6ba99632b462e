// Stand-in for taffy's AlignItems: cross-axis alignment of flex children.
package dev.vfyjxf.taffy.style;

public enum AlignItems { CENTER }
