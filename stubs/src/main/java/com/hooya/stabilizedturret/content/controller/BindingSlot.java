// Stand-in for the fire-control mod's BindingSlot: the kinds of device a controller binds.
package com.hooya.stabilizedturret.content.controller;

public enum BindingSlot {
    MISSILE_LAUNCHER, SEAT, REMOTE_TERMINAL, ADVANCED_REMOTE_TERMINAL, WIRELESS_REMOTE_TERMINAL
}
