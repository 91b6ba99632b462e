package com.cytalix.firecontrolcompat.compat.cbcbigcannon;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/**
 * Item form of the EMP shell; placing it puts down an {@link EmpShellBlock}.
 */
public class EmpShellItem extends BlockItem {
    public EmpShellItem(final EmpShellBlock block, final Item.Properties properties) {
        super(block, properties);
    }
}
