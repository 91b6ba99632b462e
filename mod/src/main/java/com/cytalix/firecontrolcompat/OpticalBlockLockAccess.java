package com.cytalix.firecontrolcompat;

/**
 * The firecontrolcompat$ prefix keeps this name apart from the implementing class's own members.
 */
public interface OpticalBlockLockAccess {

    boolean firecontrolcompat$hasBlockLock();
}
