package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;

import java.util.List;

import net.minecraft.world.entity.Entity;

/**
 * The seat order of a fire-control computer with several seats bound, mixed into the controller by
 * ControllerSeatOrderMixin: the lowest manned seat steers.
 */
public interface ControllerSeatOrder {
    List<BindingRef> firecontrolcompat$orderedSeats();

    int firecontrolcompat$seatIndex(Entity rider);

    List<Entity> firecontrolcompat$seatOccupants(int index);

    boolean firecontrolcompat$seatManned(int index);
}
