// Stand-in for Sable's ClipContextExtension: the switch Sable mixes into ClipContext.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

public interface ClipContextExtension {
    void sable$setDoNotProject(boolean doNotProject);
}
