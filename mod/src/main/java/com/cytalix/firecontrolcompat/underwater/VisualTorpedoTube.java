/*
 * Handles a player's click on a mounted torpedo-tube contraption while holding a visual-guided
 * torpedo item, loading it as a wire-guided torpedo block tagged as a visual round. load checks
 * the contraption, the held item, the clicked block and the click axis, then either hands off to
 * throughBreech for a quick-firing breech or loads straight into the clicked tube. Both paths
 * build the loaded block with marked, write changed block entity state back into the contraption's
 * block map with sync or syncAll, send it to clients tracking the cannon, play the place sound and
 * take one item unless the player has instabuild. A false return leaves the click unhandled; true
 * means it was handled, even when nothing was loaded.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedTorpedoTubeContraption;
import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.ITorpedoTubeBlockEntity;
import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.TorpedoTubeBlock;
import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.breeches.quick_firing_breech.TorpQuickfiringBreechBlock;
import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.breeches.quick_firing_breech.TorpQuickfiringBreechBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;
import rbasamoyai.createbigcannons.multiloader.NetworkPlatform;
import rbasamoyai.createbigcannons.munitions.big_cannon.BigCannonMunitionBlock;
import rbasamoyai.createbigcannons.network.ClientboundUpdateContraptionPacket;

public final class VisualTorpedoTube {

    private VisualTorpedoTube() {}

    /** @return true when the click was handled as loading a visual round. */
    public static boolean load(
        PitchOrientedContraptionEntity cannon,
        Player player,
        BlockPos breech,
        Direction facing,
        InteractionHand hand
    ) {
        if (cannon == null || player == null) {
            return false;
        }
        // Only torpedo-tube contraptions are handled; any other mounted cannon falls through.
        if (!(cannon.getContraption() instanceof MountedTorpedoTubeContraption tubes)) {
            return false;
        }

        ItemStack held = player.getItemInHand(hand);
        // The item is compared by identity with the registered visual torpedo item, so any other
        // item returns false.
        if (held.isEmpty() || held.getItem() != MianbaosModernwarfareModItems.HIGHEXPLOSIVEVISUALGUIDEDTORPEDOITEM.get()) {
            return false;
        }

        StructureBlockInfo info = tubes.getBlocks().get(breech);
        // The clicked position must hold a torpedo tube block inside the contraption's own block
        // map, not the world.
        if (info == null || !(info.state().getBlock() instanceof TorpedoTubeBlock block)) {
            return false;
        }
        // Only a click along the tube's axis loads it.
        if (block.getFacing(info.state()).getAxis() != facing.getAxis()) {
            return false;
        }
        // A quick-firing breech is not loaded itself; the round goes into the tube behind it.
        if (info.state().getBlock() instanceof TorpQuickfiringBreechBlock) {
            return throughBreech(tubes, cannon, player, held, breech, facing);
        }

        // Block entities are looked up in the contraption's map by the same position as the block
        // info.
        BlockEntity be = tubes.presentBlockEntities.get(breech);
        if (!(be instanceof ITorpedoTubeBlockEntity tube)) {
            return false;
        }
        BigCannonBehavior behavior = tube.cannonBehavior();
        if (behavior.isConnectedTo(facing)) {
            // Something is attached on that face.
            return false;
        }

        Level level = player.level();
        // Returning true on the client keeps the client from treating the click as unhandled while
        // the server does the loading.
        if (level.isClientSide) {
            // Loading happens server-side only; the client just reports success.
            return true;
        }

        // The info is built against the clicked tube's position and the clicked face.
        StructureBlockInfo loading = marked(held, breech, facing, level, player);
        // A refused load returns false before any sync, sound or item use, so nothing changes.
        if (!behavior.tryLoadingBlock(loading)) {
            return false;
        }
        // Written back only after a successful load, so the contraption entry and tracking clients
        // see the new contents.
        sync(be, info, tubes, cannon, level);

        SoundType sound = loading.state().getSoundType();
        level.playSound(
            null,
            player.blockPosition(),
            sound.getPlaceSound(),
            SoundSource.BLOCKS,
            sound.getVolume(),
            sound.getPitch()
        );
        // Creative-style instabuild players keep the item.
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        FireControlCompat.LOGGER.info("[firecontrolcompat] Rookwave's visual round loaded into a torpedo tube");
        return true;
    }

    /**
     * Loads through an open quick-firing breech into the tube behind it, pushing
     * a round already in that tube one position further.
     */
    private static boolean throughBreech(
        MountedTorpedoTubeContraption tubes,
        PitchOrientedContraptionEntity cannon,
        Player player,
        ItemStack held,
        BlockPos breechPos,
        Direction facing
    ) {
        // The clicked block must have a quick-firing breech block entity; any other block entity
        // returns false.
        if (!(tubes.presentBlockEntities.get(breechPos)
                instanceof TorpQuickfiringBreechBlockEntity breech)) {
            return false;
        }
        if (breech.cannonBehavior().isConnectedTo(facing)) {
            return false;
        }
        // A shut breech or one still on cooldown returns true, so the click counts as handled
        // although nothing is loaded.
        if (!breech.isOpen() || breech.onInteractionCooldown()) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] the torpedo tube breech is shut, nothing went in");
            return true;
        }
        // The click face points out of the breech, so the tube lies one block the other way; a
        // click with facing NORTH on a breech at (0, 0, 0) gives tubePos (0, 0, 1).
        Direction tubeFacing = facing.getOpposite();
        BlockPos tubePos = breechPos.relative(tubeFacing);
        BlockEntity tubeEntity = tubes.presentBlockEntities.get(tubePos);
        if (!(tubeEntity instanceof ITorpedoTubeBlockEntity tube)) {
            return false;
        }
        Level level = player.level();
        if (level.isClientSide) {
            return true;   // loading happens server-side only
        }

        // Marked for the tube's position and inward facing, not the breech's.
        StructureBlockInfo loading = marked(held, tubePos, tubeFacing, level, player);
        // Insertion order is kept, so the far tube comes before the near one in the sync; at most
        // two positions change.
        Set<BlockPos> through = new LinkedHashSet<>(2);
        // Push the round already in the tube one position further first.
        StructureBlockInfo out = tube.cannonBehavior().block();
        // Air means the tube is empty. Otherwise its round moves to farPos, one more block inward,
        // and only if that block is a tube that accepts it; if not, nothing moves and the click is
        // still handled.
        if (!out.state().isAir()) {
            BlockPos farPos = tubePos.relative(tubeFacing);
            if (!(tubes.presentBlockEntities.get(farPos)
                    instanceof ITorpedoTubeBlockEntity farTube)
                || !farTube.cannonBehavior().canLoadBlock(out)) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] that torpedo tube is full, nothing went in");
                return true;
            }
            // out was read before removeBlock, so the far tube receives the round the near tube
            // held.
            farTube.cannonBehavior().loadBlock(out);
            tube.cannonBehavior().removeBlock();
            through.add(farPos);
        }
        if (!tube.cannonBehavior().tryLoadingBlock(loading)) {
            return true;
        }
        // The near tube is added only after its load succeeded.
        through.add(tubePos);
        // Both changed tubes go to clients in a single packet.
        syncAll(through, tubes, cannon, level);

        SoundType sound = loading.state().getSoundType();
        level.playSound(
            null,
            player.blockPosition(),
            sound.getPlaceSound(),
            SoundSource.BLOCKS,
            sound.getVolume(),
            sound.getPitch()
        );
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        FireControlCompat.LOGGER.info("[firecontrolcompat] the visual round went in through the breech");
        return true;
    }

    /** Like {@link #sync}, for several positions sent in one packet. */
    private static void syncAll(
        Set<BlockPos> crossed,
        MountedTorpedoTubeContraption tubes,
        PitchOrientedContraptionEntity cannon,
        Level level
    ) {
        // Entries are replaced directly in the contraption's live block map.
        Map<BlockPos, StructureBlockInfo> blocks = tubes.getBlocks();
        Map<BlockPos, StructureBlockInfo> changes = new HashMap<>(crossed.size());
        for (BlockPos pos : crossed) {
            StructureBlockInfo was = blocks.get(pos);
            // Positions with no entry are skipped; if none remain, no packet is sent.
            if (was == null) {
                continue;
            }
            BlockEntity be = tubes.presentBlockEntities.get(pos);
            CompoundTag nbt = null;
            // A position without a block entity gets a replacement info with null NBT.
            if (be != null) {
                nbt = be.saveWithFullMetadata(level.registryAccess());
                // The coordinates are stripped, so the stored tag carries the position only
                // through the info's pos field.
                nbt.remove("x");
                nbt.remove("y");
                nbt.remove("z");
            }
            StructureBlockInfo now = new StructureBlockInfo(was.pos(), was.state(), nbt);
            blocks.put(pos, now);
            changes.put(pos, now);
        }
        if (changes.isEmpty()) {
            return;
        }
        NetworkPlatform.sendToClientTracking(
            ClientboundUpdateContraptionPacket.entity(cannon, changes),
            cannon
        );
    }

    /** The item a visual round is extracted as. */
    public static ItemStack visualRoundItem() {
        // Each call returns a new stack of one.
        return new ItemStack(
            MianbaosModernwarfareModItems.HIGHEXPLOSIVEVISUALGUIDEDTORPEDOITEM.get()
        );
    }

    /**
     * The wire-guided torpedo block's handloading info for one of the held items,
     * carrying the visual round mark and the loading player's UUID.
     */
    private static StructureBlockInfo marked(
        ItemStack held,
        BlockPos pos,
        Direction facing,
        Level level,
        Player player
    ) {
        // A count-one copy leaves the held stack untouched; it only shrinks after a successful
        // load.
        ItemStack one = held.copy();
        one.setCount(1);
        // The info comes from the wire-guided torpedo block, so the tube holds that block rather
        // than the visual item. The cast throws ClassCastException if the registered block is not
        // a BigCannonMunitionBlock.
        StructureBlockInfo base = ((BigCannonMunitionBlock) WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO.get())
            .getHandloadingInfo(one, pos, facing, level.registryAccess());
        // The base tag is copied so marking it leaves the handloading result unchanged; a missing
        // tag starts empty.
        CompoundTag nbt = base.nbt() == null ? new CompoundTag() : base.nbt().copy();
        nbt.putBoolean("firecontrolcompat:visual_torpedo", true);
        // Fallback owner when no shooter is recorded at launch.
        nbt.putString("firecontrolcompat:visual_owner", player.getStringUUID());
        // Both keys are read back by WireGuidedTorpedoBlock when a projectile is made and when the
        // round is extracted.
        return new StructureBlockInfo(base.pos(), base.state(), nbt);
    }

    /** Writes the block entity's state back into the contraption and sends it to tracking clients. */
    private static void sync(
        BlockEntity be,
        StructureBlockInfo was,
        MountedTorpedoTubeContraption tubes,
        PitchOrientedContraptionEntity cannon,
        Level level
    ) {
        // Same coordinate stripping as syncAll, for one position.
        CompoundTag nbt = be.saveWithFullMetadata(level.registryAccess());
        nbt.remove("x");
        nbt.remove("y");
        nbt.remove("z");
        StructureBlockInfo now = new StructureBlockInfo(was.pos(), was.state(), nbt);
        // The map entry is replaced before sending, so the server copy and the packet carry the
        // same info.
        tubes.getBlocks().put(was.pos(), now);
        NetworkPlatform.sendToClientTracking(
            ClientboundUpdateContraptionPacket.entity(cannon, was.pos(), now),
            cannon
        );
    }
}
