/*
 * Widens the stabilizer controller screen's inputs page and keeps its scrolling consistent. Before
 * buildInputsPage runs, the key lists and the frequency array are padded to COMPAT_ACTIONS
 * entries. After it runs, and after installScrollSlider, contentWidgets is logged and
 * deduplicated. Around each setScrollOffset call, the HEAD hook adds missing page children to
 * contentWidgets and snapshots every widget's Y. The TAIL hook then shifts each snapshotted widget
 * so that its total move equals the change in the rounded offset. The two hooks share the snapshot
 * fields, so they work only as a HEAD-then-TAIL pair on the same call.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.FireControlCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Controller menu, INPUTS page.
 *
 * <p>Grows the input key and frequency collections to {@link #COMPAT_ACTIONS}
 * entries and keeps every page widget in contentWidgets so that scrolling moves
 * all of them. All hooks are {@code require = 0} and swallow their failures.
 */
@Mixin(targets = "com.hooya.stabilizedturret.client.StabilizerControllerScreen")
public abstract class InputGroupInjectionMixin {

    private static final int FOOTER_BAND = 40;

    // Minimum number of input entries the screen's collections are grown to.
    private static final int COMPAT_ACTIONS = 44;

    private static final int COMPAT_ACTION_A = -1;
    private static final int COMPAT_ACTION_B = -1;

    @Shadow @Mutable private List<String> wirelessRemoteKeys;
    @Shadow @Mutable private ItemStack[][] inputFrequencies;
    @Shadow private List<String> normalRemoteKeys;
    @Shadow private List<String> advancedRemoteKeys;
    @Shadow private List<AbstractWidget> contentWidgets;
    @Shadow private double scrollOffset;

    /**
     * One log budget shared by the scroll-before and scroll-sync lines. Each logged line
     * increments it, and neither logs once it reaches 12, so one screen instance writes at most 12
     * such lines in total.
     */
    @Unique private int firecontrolcompat$scrollLogs;
    /**
     * Widget Y positions keyed by identity, taken at the HEAD of setScrollOffset. The TAIL hook
     * reads it and clears it, and null means there is nothing to correct.
     */
    @Unique private IdentityHashMap<AbstractWidget, Integer> firecontrolcompat$scrollBefore;
    /**
     * scrollOffset as it was before the call, which the TAIL hook needs to work out the requested
     * shift.
     */
    @Unique private double firecontrolcompat$scrollOffsetBefore;

    @Inject(method = "buildInputsPage", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$growInputCollections(CallbackInfo ci) {
        // Lists are padded with empty strings only up to COMPAT_ACTIONS, and longer lists are left
        // alone. wirelessRemoteKeys has no null check, so if it is null the exception lands in the
        // catch and the frequencies are not grown.
        try {
            while (this.wirelessRemoteKeys.size() < COMPAT_ACTIONS) this.wirelessRemoteKeys.add("");
            while (this.normalRemoteKeys != null && this.normalRemoteKeys.size() < COMPAT_ACTIONS) this.normalRemoteKeys.add("");
            while (this.advancedRemoteKeys != null && this.advancedRemoteKeys.size() < COMPAT_ACTIONS) this.advancedRemoteKeys.add("");
            // A null array counts as length 0, so every row of the new array starts empty.
            final int oldLength = this.inputFrequencies == null ? 0 : this.inputFrequencies.length;
            if (oldLength < COMPAT_ACTIONS) {
                // Rows are fixed at two slots. For example, with 40 old rows, rows 0–39 are copied
                // two items each and rows 40–43 are filled with ItemStack.EMPTY. An old row
                // shorter than two items makes arraycopy throw, and the grow is abandoned.
                final ItemStack[][] pad = new ItemStack[COMPAT_ACTIONS][2];
                for (int i = 0; i < oldLength; i++) {
                    if (this.inputFrequencies[i] != null)
                        System.arraycopy(this.inputFrequencies[i], 0, pad[i], 0, 2);
                }
                // Every cell, not only the new ones: copied rows may hold nulls too.
                for (int i = 0; i < COMPAT_ACTIONS; i++)
                    for (int j = 0; j < 2; j++)
                        if (pad[i][j] == null) pad[i][j] = ItemStack.EMPTY;
                // The field is assigned only after padding finishes, so a failure partway through
                // leaves the original array in place.
                this.inputFrequencies = pad;
            }
            FireControlCompat.LOGGER.info("[firecontrolcompat] input collections grown: keys={} frequencies={} normal={} advanced={}",
                    this.wirelessRemoteKeys.size(), this.inputFrequencies.length,
                    this.normalRemoteKeys == null ? -1 : this.normalRemoteKeys.size(),
                    this.advancedRemoteKeys == null ? -1 : this.advancedRemoteKeys.size());
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] input collections not grown: {}", t.toString());
        }
    }

    /**
     * Logs the state of the inputs page once it has been built.
     */
    @Inject(method = "buildInputsPage", at = @At("TAIL"), require = 0)
    private void firecontrolcompat$syncScrolledWidgets(CallbackInfo ci) {
        // At the tail of buildInputsPage this hook only logs. It changes nothing, and -1 is logged
        // for any list that is null.
        try {
            final List<?> contents = this.contentWidgets;
            final List<?> children = firecontrolcompat$childrenOf(this);
            FireControlCompat.LOGGER.info("[firecontrolcompat] inputs page tail reached: children={} registered={} sampleY={}",
                    children == null ? -1 : children.size(),
                    contents == null ? -1 : contents.size(),
                    contents == null || contents.isEmpty() ? -1 : ((AbstractWidget) contents.get(0)).getY());
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] inputs page tail skipped: {}", t.toString());
        }
    }

    /**
     * Removes duplicate entries (by identity) from contentWidgets after the
     * scroll slider is installed.
     */
    @Inject(method = "installScrollSlider", at = @At("TAIL"), require = 0)
    private void firecontrolcompat$dedupeScrolledWidgets(CallbackInfo ci) {
        // Runs after installScrollSlider, so any duplicates that installing the slider added are
        // removed before the next scroll.
        try {
            final List<AbstractWidget> list = this.contentWidgets;
            int dropped = 0;
            // A list with fewer than two entries cannot contain a duplicate.
            if (list != null && list.size() >= 2) {
                final IdentityHashMap<AbstractWidget, Boolean> seen = new IdentityHashMap<>();
                for (final Iterator<AbstractWidget> it = list.iterator(); it.hasNext(); ) {
                    // put returns the previous mapping, so a non-null result means this exact
                    // object was seen earlier. The later copy is removed and the first keeps its
                    // place, so [A,B,A,C,B] becomes [A,B,C] with dropped=2.
                    if (seen.put(it.next(), Boolean.TRUE) != null) {
                        it.remove();
                        dropped++;
                    }
                }
            }
            FireControlCompat.LOGGER.info("[firecontrolcompat] scroll slider tail reached: widgets={} dropped={}",
                    list == null ? -1 : list.size(), dropped);
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] scroll slider tail skipped: {}", t.toString());
        }
    }

    /**
     * Records the offset and every content widget's Y before the scroll is
     * applied, so the TAIL hook can correct their positions.
     */
    @Inject(method = "setScrollOffset", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$snapshotScroll(double offset, boolean immediate, CallbackInfo ci) {
        try {
            // Filling runs before the snapshot, so widgets appended now are recorded too and get
            // corrected at TAIL.
            final int appended = firecontrolcompat$fillScrolledWidgets();
            this.firecontrolcompat$scrollOffsetBefore = this.scrollOffset;
            final List<AbstractWidget> list = this.contentWidgets;
            // With no list the snapshot is cleared, which makes the TAIL hook return without
            // changes.
            if (list == null) {
                this.firecontrolcompat$scrollBefore = null;
                return;
            }
            final IdentityHashMap<AbstractWidget, Integer> snap = new IdentityHashMap<>();
            final StringBuilder sb = new StringBuilder();
            int n = 0;
            for (final AbstractWidget w : list) {
                // Null entries get no snapshot, so the TAIL hook never touches them.
                if (w == null) continue;
                snap.put(w, w.getY());
                // Only the first six positions go into the log text, but every non-null widget is
                // snapshotted.
                if (n < 6) sb.append(' ').append(w.getX()).append(',').append(w.getY());
                n++;
            }
            this.firecontrolcompat$scrollBefore = snap;
            if (this.firecontrolcompat$scrollLogs < 12) {
                this.firecontrolcompat$scrollLogs++;
                FireControlCompat.LOGGER.info("[firecontrolcompat] scroll-before page={} filled={} widgets={} offset={} first6(x,y):{}",
                        firecontrolcompat$pageOf(this), appended, list.size(), this.scrollOffset, sb);
            }
        } catch (Throwable t) {
            // Any failure drops the snapshot, so TAIL never corrects positions from partial data.
            this.firecontrolcompat$scrollBefore = null;
        }
    }

    /**
     * Top up contentWidgets from the page children. Every button contentWidgets is
     * missing is a button that stops scrolling.
     */
    private int firecontrolcompat$fillScrolledWidgets() {
        // Returns how many widgets were appended. It returns 0 and changes nothing when either
        // list is missing or the page has no children.
        final List<AbstractWidget> list = this.contentWidgets;
        List<?> children = firecontrolcompat$childrenOf(this);
        if (list == null || children == null || children.isEmpty()) return 0;
        final IdentityHashMap<AbstractWidget, Boolean> present = new IdentityHashMap<>();
        // Removes identity duplicates from contentWidgets while building the set of widgets
        // already present.
        for (final Iterator<AbstractWidget> it = list.iterator(); it.hasNext(); ) {
            if (present.put(it.next(), Boolean.TRUE) != null) it.remove();
        }
        int added = 0;
        for (final Object o : children) {
            // Sliders and footer buttons are never appended, so scrolling the content leaves them
            // where they are.
            if (!(o instanceof AbstractWidget w)) continue;
            if (w instanceof AbstractSliderButton) continue;
            if (firecontrolcompat$isFooterKey(w)) continue;
            // Only widgets not yet present are appended, at the end of the list, so the order
            // already there is kept.
            if (present.put(w, Boolean.TRUE) == null) {
                list.add(w);
                added++;
            }
        }
        return added;
    }

    // Footer buttons (back/done/cancel) are recognised by their localized label.
    private static boolean firecontrolcompat$isFooterKey(final AbstractWidget w) {
        try {
            // The match is on the widget's displayed text against the current translations of the
            // three keys, so a content button with the same label is also left out.
            final Component c = w.getMessage();
            if (c == null) return false;
            final String key = c.getString();
            return key.equals(Component.translatable("gui.back").getString())
                    || key.equals(Component.translatable("gui.done").getString())
                    || key.equals(Component.translatable("gui.cancel").getString());
        } catch (Throwable ignored) {
            // If reading the label fails, the widget is treated as content.
            return false;
        }
    }

    /**
     * Used only for logging. It searches from the runtime class upward for a declared field named
     * page and reads the first match, returning "?" when no such field exists or reading fails.
     */
    private static String firecontrolcompat$pageOf(final Object screen) {
        try {
            Field f = null;
            for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
                try { f = c.getDeclaredField("page"); break; } catch (NoSuchFieldException ignored) {}
            }
            if (f == null) return "?";
            f.setAccessible(true);
            return String.valueOf(f.get(screen));
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /**
     * The setScrollOffset call in the target has already moved some widgets, or none, by this
     * point. Here every snapshotted widget is brought to the same total shift.
     */
    @Inject(method = "setScrollOffset", at = @At("TAIL"), require = 0)
    private void firecontrolcompat$applyScroll(double offset, boolean immediate, CallbackInfo ci) {
        try {
            final List<AbstractWidget> list = this.contentWidgets;
            final IdentityHashMap<AbstractWidget, Integer> before = this.firecontrolcompat$scrollBefore;
            // The snapshot is cleared before it is used, so it is applied at most once even if
            // this call throws.
            this.firecontrolcompat$scrollBefore = null;
            if (list == null || before == null) return;
            // The requested shift is the rounded old offset minus the rounded new offset. For
            // example, going from 10.4 to 30.6 gives 10 - 31 = -21.
            final int requested = (int) Math.round(this.firecontrolcompat$scrollOffsetBefore)
                    - (int) Math.round(this.scrollOffset);
            int moved = 0, frozen = 0, corrected = 0, sampleY0 = 0, sampleAfter = 0;
            boolean sampled = false;
            for (final AbstractWidget w : list) {
                final Integer y0 = before.get(w);
                // A widget with no snapshot entry is left alone.
                if (y0 == null) continue;
                if (!sampled) { sampled = true; sampleY0 = y0; }
                // With requested -21: a widget the target already moved by -21 gets want 0 and is
                // untouched, a widget that did not move is shifted by -21, and one moved by -10
                // gets a further -11.
                final int delta = w.getY() - y0;
                if (delta != 0) moved++; else frozen++;
                // Top up each widget so its total shift equals the requested delta.
                final int want = requested - delta;
                if (want != 0) {
                    w.setY(w.getY() + want);
                    corrected++;
                }
                // sampleAfter ends as the Y of the last widget whose snapshot Y equals the first
                // sampled Y, which is not always the first widget.
                if (sampleY0 == y0) sampleAfter = w.getY();
            }
            if (this.firecontrolcompat$scrollLogs < 12) {
                this.firecontrolcompat$scrollLogs++;
                FireControlCompat.LOGGER.info("[firecontrolcompat] scroll-sync requested={} offset={}->{} widgets={} moved={} frozen={} corrected={} sampleY={}->{}",
                        requested, this.firecontrolcompat$scrollOffsetBefore, this.scrollOffset, list.size(),
                        moved, frozen, corrected, sampleY0, sampleAfter);
            }
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] scroll-sync skipped: {}", t.toString());
        }
    }

    /**
     * Finds a declared no-argument children method from the runtime class upward, so the first
     * declaration found wins, and invokes it. It returns null when no such method is found, the
     * result is not a List, or the call fails.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<?> firecontrolcompat$childrenOf(Object screen) {
        try {
            Method m = null;
            for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
                try { m = c.getDeclaredMethod("children"); break; } catch (NoSuchMethodException e) {}
            }
            if (m == null) return null;
            m.setAccessible(true);
            final Object out = m.invoke(screen);
            return out instanceof List<?> l ? l : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

}
