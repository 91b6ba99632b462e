/*
 * Holds static client state for building the compatibility settings tab: an identity set of the
 * tab's widgets and the lowest bottom edge recorded. Membership is by reference, so distinct
 * widgets that compare equal are still tracked apart. Both values persist until reset is called,
 * so a rebuild without reset keeps the old widgets and bottom.
 */
package com.cytalix.firecontrolcompat.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * 兼容页签客户端状态记录器。
 *
 * <p>维护两块客户端状态：</p>
 * <ul>
 *   <li>一个身份哈希集，记录所有属于兼容页签的控件。</li>
 *   <li>已记录的最低下沿 Y（取最大值）。</li>
 * </ul>
 */
public final class CompatSettingsRows {

    /** 属于兼容页签的所有控件（按身份）。 */
    private static final Set<AbstractWidget> OURS =
        Collections.newSetFromMap(new IdentityHashMap<>());

    /** 已记录的最低下沿。 */
    private static int blockBottom = 0;

    private CompatSettingsRows() {
    }

    /** 把一个兼容控件登记为“属于兼容页签”。 */
    public static void register(AbstractWidget widget) {
        if (widget != null) {
            OURS.add(widget);
        }
    }

    /** 该对象是否是兼容页签的控件。 */
    public static boolean isOurs(Object o) {
        return o != null && OURS.contains(o);
    }

    /** 记录一个控件下沿（取最大值）。 */
    public static void rememberBottom(int bottom) {
        // Because the value starts at 0 and only grows, negative bottoms never lower it.
        blockBottom = Math.max(blockBottom, bottom);
    }

    /** 已记录的最低 Y。 */
    public static int blockBottom() {
        return blockBottom;
    }

    /** 清空状态。 */
    public static void reset() {
        OURS.clear();
        blockBottom = 0;
    }
}
