/*
 * Steers a torpedo by wire: a fire-control computer can hand it a target through designate, or
 * else it takes the sonar pulse closest to its launch sight line and keeps tracking that source.
 * The overridden contact() refreshes only every SEARCH_PERIOD ticks. It acquires, follows or falls
 * back to the designated hull, and between refreshes it returns the cached contact. wireAt,
 * wireBody and wireTick hold the current source and when it was last heard. scuttle sets wireCut,
 * after which contact() always yields null. Visual rounds skip all of this and go to
 * VisualTorpedoRelease.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.PhysicsGroups;
import com.cytalix.firecontrolcompat.sonar.SonarLog;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WireGuidedTorpedoProjectile extends AcousticTorpedoProjectile
{
	/**
	 * Pulses within 1.5 blocks of the sight line count as on it; farther ones are accepted only
	 * when the sight ray crosses their hull's box.
	 */
	private static final double WIRE_LINE_GAP = 1.5;

	private static final int WIRE_ACQUIRE_TICKS = 40;

	/**
	 * Once more than 100 ticks pass since the undesignated source was last heard, the torpedo
	 * scuttles.
	 */
	private static final int WIRE_SILENCE_TICKS = 100;

	/**
	 * Without a known hull, a pulse within 12 blocks of the last fix (compared squared, 144)
	 * counts as the same source.
	 */
	private static final double WIRE_SAME_SOURCE = 12.0;

	private static final double WIRE_HULL_INFLATE = 2.0;

	private static final double WIRE_LAUNCH_CLEARANCE = 10.0;

	private static final double WIRE_RANGE = 1000.0;

	/**
	 * Set from the first non-negligible velocity and then kept, so later turns do not move the
	 * search line.
	 */
	private Vec3 aimLine;

	private Vec3 wireAt;

	private UUID wireBody;

	/**
	 * Tick of the last fix; only the silence timeout reads it.
	 */
	private int wireTick;

	private boolean wireCut;

	private boolean wireDesignated;

	public static final String VISUAL_TAG = "firecontrolcompat:visual_torpedo";

	public static final String VISUAL_OWNER_TAG = "firecontrolcompat:visual_owner";

	private boolean visualRound;

	private String visualOwner = "";

	public WireGuidedTorpedoProjectile(final EntityType<? extends WireGuidedTorpedoProjectile> type, final Level level)
	{
		super(type, level);
	}

	/**
	 * A null owner is stored as an empty string, so visualOwner() never returns null.
	 */
	public void carryVisualRound(final String owner)
	{
		visualRound = true;
		visualOwner = owner == null ? "" : owner;
	}

	public String visualOwner()
	{
		return visualOwner;
	}

	@Override
	public void tick()
	{
		// A visual round never runs the parent tick on either side; on the server a failed release
		// discards the entity instead of leaving it idle.
		if (visualRound)
		{
			if (!level().isClientSide)
			{
				try
				{
					VisualTorpedoRelease.release(this);
				}
				catch (final Throwable t)
				{
					discard();
				}
			}
			return;
		}
		super.tick();
	}

	public void designate(final UUID wireBody, final Vec3 wireAt)
	{
		// Ignored after scuttling, so a cut wire cannot be re-laid.
		if (wireAt == null || wireCut)
			return;
		this.wireAt = wireAt;
		this.wireBody = wireBody;
		this.wireDesignated = true;
		wireTick = tickCount;
		contact = wireAt;
		FireControlCompat.LOGGER.info(
				"[firecontrolcompat] wire-guided torpedo laid on the target its computer locked, {} blocks ahead",
				Long.valueOf(Math.round(Math.sqrt(wireAt.distanceToSqr(position())))));
	}

	public boolean designated()
	{
		return wireDesignated;
	}

	@Override
	protected String logName()
	{
		return "wire-guided torpedo";
	}

	@Override
	protected boolean listening()
	{
		// A torpedo that already holds a source keeps listening even when the parent would not.
		return wireAt != null || super.listening();
	}

	@Override
	protected Vec3 contact()
	{
		if (wireCut)
			return null;
		if (tickCount % SEARCH_PERIOD != 0)
			return contact;
		if (wireAt == null)
			return acquire();
		final Vec3 moved = follow();
		if (moved != null)
		{
			wireTick = tickCount;
			wireAt = moved;
			contact = moved;
			return contact;
		}
		// A designated target is never given up for silence; the fix moves to the live centre of
		// its hull's box when that can be resolved.
		if (wireDesignated)
		{
			final Vec3 hull = liveHull();
			if (hull != null)
				wireAt = hull;
			contact = wireAt;
			return contact;
		}
		if (tickCount - wireTick > WIRE_SILENCE_TICKS)
		{
			scuttle("the source went quiet");
			return null;
		}
		contact = wireAt;
		return contact;
	}

	private Vec3 acquire()
	{
		final Vec3 aim = aimLine();
		// Before the torpedo moves there is no aim line, so it returns early and skips the scuttle
		// check below.
		if (aim == null)
			return null;
		// Distances to the line and the launch clearance are measured from the launch point, or
		// from the current position if none was recorded.
		final Vec3 origin = launchPoint == null ? position() : launchPoint;
		Vec3 best = null;
		double bestGap = Double.MAX_VALUE;
		for (final SonarLog.Pulse pulse : SonarLog.recent(level(), WIRE_ACQUIRE_TICKS, MAX_HEARD))
		{
			if (getUUID().equals(pulse.owner()) || isOwnPlatform(pulse.position()))
				continue;
			final Vec3 pos = pulse.position();
			final double distanceTo = pos.distanceTo(position());
			if (distanceTo < 1.0)
				continue;
			if (distanceTo > WIRE_RANGE)
				continue;
			if (pos.distanceTo(origin) < WIRE_LAUNCH_CLEARANCE)
				continue;
			final double gapFromLine = gapFromLine(origin, aim, pos);
			if (gapFromLine < 0.0)
				continue;
			if (gapFromLine >= bestGap)
				continue;
			bestGap = gapFromLine;
			best = pos;
		}
		if (best == null)
		{
			// The empty-handed scuttle waits until the 40-tick pulse window has had time to fill.
			if (tickCount > WIRE_ACQUIRE_TICKS)
				scuttle("nothing on the wire");
			return null;
		}
		wireAt = best;
		wireBody = bodyAt(best);
		wireTick = tickCount;
		contact = best;
		FireControlCompat.LOGGER.info(
				"[firecontrolcompat] wire-guided torpedo took the source {} blocks ahead, {} blocks off the sight line{}",
				Long.valueOf(Math.round(Math.sqrt(best.distanceToSqr(position())))),
				Double.valueOf(Math.round(bestGap * 10.0) / 10.0),
				bestGap <= WIRE_LINE_GAP ? ""
						: " (aboard the hull the sight is on)");
		return contact;
	}

	/**
	 * Returns the perpendicular distance of point from the ray, or -1 to reject it when the point
	 * is at the origin, level with it or behind it.
	 */
	private double gapFromLine(final Vec3 from, final Vec3 dir, final Vec3 point)
	{
		final Vec3 offset = point.subtract(from);
		if (offset.lengthSqr() < 1.0E-6)
			return -1.0;
		if (offset.dot(dir) <= 0.0)
			return -1.0;
		// dir is a unit vector, so the cross product's length is the perpendicular gap; e.g. a
		// point 20 ahead and 5 aside gives 5.
		final double length = offset.cross(dir).length();
		if (length <= WIRE_LINE_GAP)
			return length;
		final AABB aabb = hullBoxAt(point);
		// A gap over 1.5 still counts if the 1000-block sight ray hits the box of a hull within 2
		// blocks of the pulse.
		if (aabb != null && !aabb.clip(from, from.add(dir.scale(WIRE_RANGE))).isEmpty())
			return length;
		return -1.0;
	}

	private AABB hullBoxAt(final Vec3 pos)
	{
		try
		{
			for (final UUID uuid : PhysicsGroups.bodiesContaining(level(), pos, WIRE_HULL_INFLATE))
			{
				final SubLevel body = uuid == null ? null : PhysicsGroups.resolve(level(), uuid);
				if (body != null)
					return body.boundingBox().toMojang();
			}
			return null;
		}
		catch (final Throwable t)
		{
			return null;
		}
	}

	/**
	 * Picks the pulse from the same source that lies nearest the last fix; unlike acquire, it
	 * applies no launch clearance.
	 */
	private Vec3 follow()
	{
		Vec3 best = null;
		double bestSq = Double.MAX_VALUE;
		for (final SonarLog.Pulse pulse : SonarLog.recent(level(), WIRE_ACQUIRE_TICKS, MAX_HEARD))
		{
			if (getUUID().equals(pulse.owner()) || isOwnPlatform(pulse.position()))
				continue;
			final Vec3 pos = pulse.position();
			if (pos.distanceTo(position()) > WIRE_RANGE)
				continue;
			if (!sameSource(pos))
				continue;
			final double distanceToSqr = pos.distanceToSqr(wireAt);
			if (distanceToSqr >= bestSq)
				continue;
			bestSq = distanceToSqr;
			best = pos;
		}
		return best;
	}

	private boolean sameSource(final Vec3 pos)
	{
		// With a known hull, distance does not matter; only pulses on that same hull match.
		if (wireBody != null)
			return wireBody.equals(bodyAt(pos));
		return pos.distanceToSqr(wireAt) <= WIRE_SAME_SOURCE * WIRE_SAME_SOURCE;
	}

	private UUID bodyAt(final Vec3 pos)
	{
		try
		{
			for (final UUID uuid : PhysicsGroups.bodiesContaining(level(), pos, WIRE_HULL_INFLATE))
			{
				if (uuid != null)
					return uuid;
			}
			return null;
		}
		catch (final Throwable t)
		{
			return null;
		}
	}

	private Vec3 liveHull()
	{
		if (wireBody == null)
			return null;
		try
		{
			final SubLevel body = PhysicsGroups.resolve(level(), wireBody);
			return body == null ? null : body.boundingBox().toMojang().getCenter();
		}
		catch (final Throwable t)
		{
			return null;
		}
	}

	private Vec3 aimLine()
	{
		if (aimLine != null)
			return aimLine;
		final Vec3 deltaMovement = getDeltaMovement();
		if (deltaMovement.lengthSqr() > 1.0E-6)
			aimLine = deltaMovement.normalize();
		return aimLine;
	}

	private void scuttle(final String reason)
	{
		if (wireCut)
			return;
		wireCut = true;
		contact = null;
		FireControlCompat.LOGGER.info("[firecontrolcompat] wire-guided torpedo scuttled itself: {}", reason);
		try
		{
			// Discarding follows even if the detonation throws.
			detonate(position());
		}
		catch (final Throwable ignored)
		{
			// discard below regardless
		}
		discard();
	}

	@Override
	public BlockState getRenderedBlockState()
	{
		return WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO.get().defaultBlockState()
				.setValue(BlockStateProperties.FACING, Direction.NORTH);
	}
}
