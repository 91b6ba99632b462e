// Stand-in for Minecraft's InventoryMenu: a player's own inventory screen, with its 2x2 crafting grid.
package net.minecraft.world.inventory;

public class InventoryMenu {
    private final CraftingContainer craftSlots = new CraftingContainer(4);

    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }
}
