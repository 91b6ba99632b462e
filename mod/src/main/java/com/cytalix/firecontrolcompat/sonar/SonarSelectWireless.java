package com.cytalix.firecontrolcompat.sonar;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Listener-only {@link IRedstoneLinkable} endpoint that registers a controller's
 * select frequency pair onto Create's redstone-link network. It transmits
 * nothing; when the received strength rises from zero it runs the pulse
 * callback.
 */
public final class SonarSelectWireless implements IRedstoneLinkable {
	private final StabilizerControllerBlockEntity owner;
	private final Runnable pulse;

	/**
	 * EMPTY until setFrequency is called, so a fresh endpoint has no frequency and is not
	 * listening.
	 */
	private RedstoneLinkNetworkHandler.Frequency first = RedstoneLinkNetworkHandler.Frequency.EMPTY;
	private RedstoneLinkNetworkHandler.Frequency second = RedstoneLinkNetworkHandler.Frequency.EMPTY;
	private int receivedStrength;

	public SonarSelectWireless(StabilizerControllerBlockEntity owner, Runnable pulse) {
		this.owner = owner;
		this.pulse = pulse;
	}

	/** Stores a single-item copy of the filter and resets the received strength. */
	public void setFrequency(boolean isFirst, ItemStack filter) {
		ItemStack stored = filter == null ? ItemStack.EMPTY : filter.copy();
		// The count is forced to 1 (0 when empty) so the frequency depends on the item, not the
		// stack size. A stack of 16 gives the same frequency as a single item.
		stored.setCount(stored.isEmpty() ? 0 : 1);
		if (isFirst) {
			first = RedstoneLinkNetworkHandler.Frequency.of(stored);
		} else {
			second = RedstoneLinkNetworkHandler.Frequency.of(stored);
		}
		// Resetting lets the first positive signal after a frequency change count as a rising
		// edge.
		receivedStrength = 0;
	}

	public boolean hasFrequency() {
		return !first.getStack().isEmpty() || !second.getStack().isEmpty();
	}

	@Override
	public int getTransmittedStrength() {
		// Listener only, so it contributes nothing to the network's signal.
		return 0;
	}

	@Override
	public void setReceivedStrength(int signal) {
		// Without a frequency the strength stays at zero and the pulse never runs.
		if (!hasFrequency()) {
			this.receivedStrength = 0;
			return;
		}
		int oldSignal = this.receivedStrength;
		this.receivedStrength = signal;
		// Only a change from 0 to a positive strength runs the pulse. Changes between positive
		// strengths, such as 5 to 15, do not.
		if (oldSignal == 0 && signal > 0) {
			pulse.run();
		}
	}

	@Override
	public boolean isListening() {
		return hasFrequency();
	}

	@Override
	public boolean isAlive() {
		Level level = owner.getLevel();
		// Reports dead once another block entity instance occupies the position, even if this one
		// was never marked removed.
		return level != null
			&& !owner.isRemoved()
			&& level.isLoaded(owner.getBlockPos())
			&& level.getBlockEntity(owner.getBlockPos()) == owner;
	}

	/** Couple is order-sensitive, so this stays (first, second). */
	@Override
	public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
		return Couple.create(first, second);
	}

	@Override
	public BlockPos getLocation() {
		return owner.getBlockPos();
	}
}
