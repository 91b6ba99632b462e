package com.cytalix.firecontrolcompat.blueprint.capture;

import com.cytalix.firecontrolcompat.blueprint.BlueprintExporter;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;

/**
 * Tracks which block or entity is currently drawing during a capture and counts the
 * quads and render types submitted inside each, logging a bounded number of lines
 * per export.
 *
 * <p>The figures are diagnostic only.
 */
public final class CaptureScope {

    /** Maximum number of block and entity lines logged per capture. */
    public static final int MAX_BLOCK_LINES = 40;
    public static final int MAX_ENTITY_LINES = 40;

    private CaptureScope() {}

    /** Render types kept per scope, and how deep {@link #blocksIn} searches NBT. */
    private static final int MAX_TYPES = 64;
    private static final int MAX_NBT_DEPTH = 4;

    private static final class Scope {
        final boolean entity;
        final String owner;
        final int blocks;
        int quads;
        final LinkedHashSet<String> renderTypes = new LinkedHashSet<>();

        Scope(boolean entity, String owner, int blocks) {
            this.entity = entity;
            this.owner = owner == null ? "?" : owner;
            this.blocks = blocks;
        }
    }

    /** Everything one capture owns. */
    private static final class State {
        final Deque<Scope> open = new ArrayDeque<>();
        final Map<Integer, Integer> contraptionBlocks = new HashMap<>();
        boolean capturing;
        int blocks;
        int entities;
        int tagged;
        int untagged;
        int blockLines;
        int entityLines;
        int suppressed;

        void reset() {
            open.clear();
            contraptionBlocks.clear();
            capturing = false;
            blocks = 0;
            entities = 0;
            tagged = 0;
            untagged = 0;
            blockLines = 0;
            entityLines = 0;
            suppressed = 0;
        }
    }

    /**
     * One State per thread, so a capture opened on one thread is invisible to the others.
     */
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    /** True between {@link #reset} and {@link #summarise}. */
    public static boolean isCapturing() {
        return STATE.get().capturing;
    }

    /** Opens a capture window, discarding anything left from the previous one. */
    public static void reset() {
        State state = STATE.get();
        state.reset();
        state.capturing = true;
    }

    /** The innermost open scope's owner, or {@code null} outside any. */
    public static String current() {
        Scope scope = STATE.get().open.peekLast();
        return scope == null ? null : scope.owner;
    }

    // ------------------------------------------------------------------------
    // Scope boundaries.

    public static void beginBlock(BlockPos pos) {
        // Blocks are named by their "x,y,z" coordinates. A null position becomes "?".
        beginBlock(pos == null ? "?" : pos.getX() + "," + pos.getY() + "," + pos.getZ());
    }

    public static void beginBlock(String blockName) {
        State state = STATE.get();
        // Block scopes are not opened outside a capture.
        if (!state.capturing) return;
        state.open.addLast(new Scope(false, blockName, 0));
    }

    public static void beginEntity(Entity entity) {
        if (entity == null) return;
        beginEntity(entityOwner(entity), contraptionBlockCount(entity));
    }

    public static void beginEntity(String owner, int contraptionBlocks) {
        State state = STATE.get();
        if (!state.capturing) return;
        Scope top = state.open.peekLast();
        // Entity scopes never stack: a new entity settles an entity scope still on top. A block
        // scope underneath stays open.
        if (top != null && top.entity) {
            // An entity scope still open is settled before the next one opens.
            state.open.pollLast();
            report(state, top);
        }
        state.open.addLast(new Scope(true, owner, Math.max(0, contraptionBlocks)));
    }

    /**
     * Pops whatever is innermost, block or entity, even outside a capture. Does nothing when no
     * scope is open.
     */
    public static void end() {
        State state = STATE.get();
        Scope scope = state.open.pollLast();
        if (scope != null) report(state, scope);
    }

    /** Settles the innermost scope only if it is an entity scope. */
    public static void endEntity() {
        State state = STATE.get();
        Scope scope = state.open.peekLast();
        // A block scope on top is left open, so a stray endEntity cannot close a block.
        if (scope == null || !scope.entity) return;
        state.open.pollLast();
        report(state, scope);
    }

    // ------------------------------------------------------------------------
    // Hooks called while drawing.

    /** One quad was submitted; charged to the innermost open scope. */
    public static void noteQuad() {
        State state = STATE.get();
        if (!state.capturing) return;
        Scope scope = state.open.peekLast();
        // Quads drawn outside any scope are counted but charged to no owner.
        if (scope == null) {
            state.untagged++;
            return;
        }
        scope.quads++;
        state.tagged++;
    }

    public static void noteRenderType(String renderType) {
        State state = STATE.get();
        if (!state.capturing || renderType == null) return;
        Scope scope = state.open.peekLast();
        // Only the first MAX_TYPES distinct render types are kept. Repeats never grow the set.
        if (scope == null || scope.renderTypes.size() >= MAX_TYPES) return;
        scope.renderTypes.add(renderType);
    }

    /** Closes the capture window and prints its totals. */
    public static void summarise() {
        State state = STATE.get();
        if (!state.capturing) return;
        // Cleared before logging, so a logging failure still closes the window and a second call
        // does nothing.
        state.capturing = false;
        try {
            BlueprintExporter.LOGGER.info(
                    "capture-scope: summary blocks={} entities={} quads-tagged={} quads-untagged={}",
                    state.blocks, state.entities, state.tagged, state.untagged);
            if (state.suppressed > 0) {
                BlueprintExporter.LOGGER.info(
                        "capture-scope: {} line(s) not printed ({} block / {} entity lines per export)",
                        state.suppressed, MAX_BLOCK_LINES, MAX_ENTITY_LINES);
            }
        } catch (Throwable ignored) { /* diagnostic only */ }
    }

    // ------------------------------------------------------------------------
    // The exported NBT.

    /** Reports each entity of an exported blueprint, including those of its sub-levels. */
    public static void noteBlueprintEntities(CompoundTag blueprint) {
        if (blueprint == null || !STATE.get().capturing) return;
        try {
            noteEntityList(blueprint.getList("entities", Tag.TAG_COMPOUND));
            ListTag subs = blueprint.getList("sub_levels", Tag.TAG_COMPOUND);
            for (int i = 0; i < subs.size(); i++) {
                noteEntityList(subs.getCompound(i).getList("entities", Tag.TAG_COMPOUND));
            }
        } catch (Throwable ignored) { /* diagnostic only */ }
    }

    private static void noteEntityList(ListTag entities) {
        if (entities == null) return;
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.getCompound(i);
            // A zero-width scope: it only reports the entity and its block count.
            beginEntity(entityOwner(entity), blocksIn(entity, 0));
            endEntity();
        }
    }

    private static String entityOwner(CompoundTag entity) {
        try {
            String id = entity.getString("id");
            int[] uuid = entity.getIntArray("UUID");
            if (uuid != null && uuid.length == 4) {
                // The four ints hold the UUID most-significant first. Masking stops sign
                // extension: uuid[1] = -1 contributes 0xFFFFFFFF, not all 64 bits set.
                long most = ((long) uuid[0] << 32) | (uuid[1] & 0xFFFFFFFFL);
                long least = ((long) uuid[2] << 32) | (uuid[3] & 0xFFFFFFFFL);
                return new UUID(most, least).toString();
            }
            // The id is used only when there is no four-int UUID. A missing or empty id becomes
            // "?".
            return id == null || id.isEmpty() ? "?" : id;
        } catch (Throwable ignored) {
            return "?";
        }
    }

    private static void report(State state, Scope scope) {
        try {
            if (scope.entity) {
                state.entities++;
                // The entity is counted even when its line is suppressed.
                if (state.entityLines >= MAX_ENTITY_LINES) { state.suppressed++; return; }
                state.entityLines++;
                BlueprintExporter.LOGGER.info(
                        "capture-scope: entity owner={} blocks={} quads={}",
                        scope.owner, scope.blocks, scope.quads);
                return;
            }
            state.blocks++;
            // Blocks with no quads are counted but never logged, and use none of the line budget.
            if (scope.quads <= 0) return;
            if (state.blockLines >= MAX_BLOCK_LINES) { state.suppressed++; return; }
            state.blockLines++;
            BlueprintExporter.LOGGER.info(
                    "capture-scope: block owner={} quads={} renderTypes={}",
                    scope.owner, scope.quads, scope.renderTypes.size());
        } catch (Throwable ignored) { /* diagnostic only */ }
    }

    // ------------------------------------------------------------------------
    // Counting the blocks a contraption carries.

    /** Blocks carried by {@code entity} if it looks like a contraption, else 0; cached per capture. */
    public static int contraptionBlockCount(Entity entity) {
        if (entity == null) return 0;
        State state = STATE.get();
        // Keyed by identity hash code, so two live entities with equal hash codes share one cached
        // count.
        int key = System.identityHashCode(entity);
        Integer cached = state.contraptionBlocks.get(key);
        if (cached != null) return cached;

        int count = 0;
        try {
            if (isContraption(entity)) {
                count = contraptionBlocksByReflection(entity);
                // When reflection finds nothing, count from the entity's saved NBT.
                if (count <= 0) count = blocksIn(entity.saveWithoutId(new CompoundTag()), 0);
            }
        } catch (Throwable ignored) {
            count = 0;
        }
        // Zero is cached too, so a failed or empty count is not retried until the next reset.
        state.contraptionBlocks.put(key, count);
        return count;
    }

    private static boolean isContraption(Entity entity) {
        try {
            // Class-name test: any class whose name contains "contraption", in any case,
            // qualifies.
            return entity.getClass().getName().toLowerCase(Locale.ROOT).contains("contraption");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int contraptionBlocksByReflection(Entity entity) {
        try {
            Method get = entity.getClass().getMethod("getContraption");
            Object contraption = get.invoke(entity);
            if (contraption == null) return 0;
            Method blocks = contraption.getClass().getMethod("getBlocks");
            Object map = blocks.invoke(contraption);
            // Counts map entries. Any non-Map result gives 0.
            return map instanceof Map<?, ?> m ? m.size() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Size of a non-empty {@code Blocks} list in the tag, else the largest found in
     * nested compounds and the first entries of nested lists, up to {@link #MAX_NBT_DEPTH}.
     */
    private static int blocksIn(CompoundTag tag, int depth) {
        // Depth starts at 0, so at most five levels of nesting are examined.
        if (tag == null || depth > MAX_NBT_DEPTH) return 0;
        int best = 0;
        try {
            if (tag.contains("Blocks", Tag.TAG_LIST)) {
                best = tag.getList("Blocks", Tag.TAG_COMPOUND).size();
                // An empty Blocks list falls through to the nested search.
                if (best > 0) return best;
            }
            for (String key : tag.getAllKeys()) {
                int type = tag.getTagType(key);
                if (type == Tag.TAG_COMPOUND) {
                    best = Math.max(best, blocksIn(tag.getCompound(key), depth + 1));
                } else if (type == Tag.TAG_LIST) {
                    // A list whose elements are not compounds yields no entries here.
                    ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
                    // Only the first 8 entries of each list are searched, which bounds the work on
                    // large lists.
                    for (int i = 0; i < Math.min(list.size(), 8); i++) {
                        best = Math.max(best, blocksIn(list.getCompound(i), depth + 1));
                    }
                }
            }
            return best;
        } catch (Throwable ignored) {
            // On failure, the best count found so far is kept.
            return best;
        }
    }

    private static String entityOwner(Entity entity) {
        try {
            UUID uuid = entity.getUUID();
            // The UUID is preferred. The class's simple name is used only when no UUID can be
            // read.
            if (uuid != null) return uuid.toString();
        } catch (Throwable ignored) {
        }
        try {
            String simple = entity.getClass().getSimpleName();
            return simple == null || simple.isEmpty() ? "?" : simple;
        } catch (Throwable ignored) {
            return "?";
        }
    }
}
