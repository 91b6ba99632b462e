package com.cytalix.firecontrolcompat.deco;

import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Decorative blocks (Blue Archive and Warhammer) plus the FCE decoration creative tab.
 *
 * <p>The tab is independent from Yuushya. When Yuushya is loaded, its Modelling tab receives the
 * registered block items too.
 */
public final class DecoRegistry {
    /**
     * Translation key for the tab title.
     */
    public static final String DECO_TAB_KEY = "itemGroup.firecontrolcompat.fire_control_eye_deco";
    /** Columns per grid row in the FCE creative tab. */
    public static final int GRID_COLUMNS = 9;

    /** Banner sections of a creative tab: their title keys, banner sprites and item counts. */
    public static final class Sections {
        private final String[] titleKeys;
        private final String[] sprites;
        private final int[] itemCounts;

        private Sections(String[] titleKeys, String[] sprites) {
            this.titleKeys = titleKeys;
            this.sprites = sprites;
            // Sized from titleKeys, so sprites must have the same length. Counts start at zero.
            this.itemCounts = new int[titleKeys.length];
        }

        public int count() {
            return titleKeys.length;
        }

        public String titleKey(int index) {
            return titleKeys[index];
        }

        /** The banner sprite location in this mod's namespace. */
        public ResourceLocation sprite(int index) {
            return ResourceLocation.fromNamespaceAndPath("firecontrolcompat", sprites[index]);
        }

        /** Item count of this section. */
        public int itemCount(int index) {
            return itemCounts[index];
        }

        /** First grid row of this section's banner: each earlier section contributes its banner row
         *  plus its {@code GRID_COLUMNS}-wide item rows. */
        public int bannerRow(int index) {
            int row = 0;
            for (int i = 0; i < index; i++) {
                // Ceiling division gives the item rows. For example, 13 items give 1 + (13 + 8) /
                // 9 = 3 rows, so the next banner starts at row 3. An empty section still takes its
                // banner row.
                row += 1 + (itemCounts[i] + GRID_COLUMNS - 1) / GRID_COLUMNS;
            }
            return row;
        }

        private void addCount(int index) {
            itemCounts[index]++;
        }

        private void setCount(int index, int count) {
            itemCounts[index] = count;
        }
    }

    /** Banner sections of the tab: their subtitles and banner sprites. Banners and item rows
     *  interleave section by section; trailing slots of a section's last item row stay empty. */
    public static final Sections DECO_SECTIONS = new Sections(
            new String[] { "itemGroup.firecontrolcompat.blue_archive_section",
                    "itemGroup.firecontrolcompat.warhammer_section" },
            new String[] { "bluearchive_banner", "warhammer_banner" });

    /** Banner sections of the FCE weapons tab, in display order: missiles, shells, underwater. */
    public static final Sections WEAPON_SECTIONS = new Sections(
            new String[] { "itemGroup.firecontrolcompat.missile_section",
                    "itemGroup.firecontrolcompat.shell_section",
                    "itemGroup.firecontrolcompat.underwater_section" },
            new String[] { "missile_banner", "shell_banner", "underwater_banner" });

    /**
     * These go to setCount, so bannerRow reads them as item counts. For example, 6 gives 1 banner
     * row plus 1 item row.
     */
    private static final int MISSILE_ROWS = 6;
    private static final int SHELL_ROWS = 9;
    private static final int UNDERWATER_ROWS = 9;

    // The weapon section sizes are pinned here; those items are not registered by this class.
    static {
        // Static initializers run in textual order, so this block must stay below WEAPON_SECTIONS.
        WEAPON_SECTIONS.setCount(0, MISSILE_ROWS);
        WEAPON_SECTIONS.setCount(1, SHELL_ROWS);
        WEAPON_SECTIONS.setCount(2, UNDERWATER_ROWS);
    }

    private static final String YUUSHYA = "yuushya_modelling";
    private static final ResourceLocation YUUSHYA_TAB = ResourceLocation.fromNamespaceAndPath("yuushya", "modelling");

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("firecontrolcompat");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("firecontrolcompat");
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "firecontrolcompat");

    /**
     * Must be declared before the registerDeco fields below, or registerDeco would find it null
     * during class initialization.
     */
    private static final List<DeferredItem<BlockItem>> DECO_ITEMS = new ArrayList<>();
    /**
     * The second argument is the DECO_SECTIONS index: 0 for the first section, 1 for the second.
     * Registration order is also display order, so each section's blocks must stay together. This
     * gives 13 items in section 0.
     */
    public static final DeferredBlock<DecoBlock> ABYDOS = registerDeco("abydos", 0);
    public static final DeferredBlock<DecoBlock> MILLENNIUM = registerDeco("millennium", 0);
    public static final DeferredBlock<DecoBlock> TRINITY = registerDeco("trinity", 0);
    public static final DeferredBlock<DecoBlock> SCHALE = registerDeco("schale", 0);
    public static final DeferredBlock<DecoBlock> SHANHAIJING = registerDeco("shanhaijing", 0);
    public static final DeferredBlock<DecoBlock> RED_WINTER = registerDeco("red_winter", 0);
    public static final DeferredBlock<DecoBlock> GEHENNA = registerDeco("gehenna", 0);
    public static final DeferredBlock<DecoBlock> HYAKKIYAKO = registerDeco("hyakkiyako", 0);
    public static final DeferredBlock<DecoBlock> ARIUS = registerDeco("arius", 0);
    public static final DeferredBlock<DecoBlock> ODYSSEY = registerDeco("odyssey", 0);
    public static final DeferredBlock<DecoBlock> HIGHLANDER = registerDeco("highlander", 0);
    public static final DeferredBlock<DecoBlock> WILD_HUNT = registerDeco("wild_hunt", 0);
    public static final DeferredBlock<DecoBlock> VALKYRIE = registerDeco("valkyrie", 0);

    /**
     * Section 1 holds 2 items.
     */
    public static final DeferredBlock<DecoBlock> DARK_ANGELS = registerDeco("dark_angels", 1);
    public static final DeferredBlock<DecoBlock> ULTRAMARINES = registerDeco("ultramarines", 1);


    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> DECO_TAB = CREATIVE_TABS.register(
            "fire_control_eye_deco",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable(DECO_TAB_KEY))
                    .icon(() -> new ItemStack(ABYDOS.get()))
                    .displayItems((parameters, output) -> {
                        // Emitted in registration order, which is what the per-section counts
                        // assume.
                        for (DeferredItem<BlockItem> item : DECO_ITEMS) {
                            output.accept(item.get());
                        }
                    })
                    .build());

    private DecoRegistry() {
    }

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        CREATIVE_TABS.register(modEventBus);
        // Always registered; the Yuushya check happens inside the listener.
        modEventBus.addListener(DecoRegistry::addToModellingTab);
    }

    public static CreativeModeTab decoTab() {
        return DECO_TAB.get();
    }

    /** The banner sections for a tab, or {@code null}. The weapons tab lookup is guarded so a
     *  failure degrades to "no banners" rather than breaking tab display. */
    public static Sections sectionsFor(CreativeModeTab tab) {
        if (tab == null) {
            return null;
        }
        // Compared by identity against the registered tab instance.
        if (tab == decoTab()) {
            return DECO_SECTIONS;
        }
        try {
            // get() can throw if the weapons tab is not yet available.
            if (tab == BeamMissileRegistry.FIRE_CONTROL_EYE_TAB.get()) {
                return WEAPON_SECTIONS;
            }
        } catch (Throwable ignored) {
            // Weapons tab lookup failed; no banners for this tab.
        }
        return null;
    }

    /** Also adds the decorative items to Yuushya's Modelling creative tab when Yuushya is loaded. */
    private static void addToModellingTab(BuildCreativeModeTabContentsEvent event) {
        // The key check goes first, so tabs other than Yuushya's exit without the mod query.
        if (!event.getTabKey().location().equals(YUUSHYA_TAB) || !FireControlCompat.isModLoaded(YUUSHYA)) {
            return;
        }
        for (DeferredItem<BlockItem> item : DECO_ITEMS) {
            event.accept(item.get());
        }
    }

    private static DeferredBlock<DecoBlock> registerDeco(String name, int sectionIndex) {
        // noOcclusion keeps the block from hiding the faces of its neighbours.
        DeferredBlock<DecoBlock> block = BLOCKS.register(name, () -> new DecoBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_BLUE)
                .strength(0.5f)
                .sound(SoundType.WOOD)
                .noOcclusion()));
        DECO_ITEMS.add(ITEMS.registerSimpleBlockItem(name, block));
        DECO_SECTIONS.addCount(sectionIndex);
        return block;
    }
}
