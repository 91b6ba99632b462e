/*
 * Persists, per controller key, two item stacks and two remote-key strings as level saved data.
 * Readers call of(), which falls back to an empty Input on a null controller, a missing entry or
 * any thrown error. Writers setWireless and setRemoteKey first resolve the controller through
 * ControllerTracker, then edit builds the new Input from the current one and marks the store dirty
 * so save writes it. When a server exists the store sits in the overworld's data storage, so every
 * level shares one table.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.DriveByWireCompat;
import com.hooya.stabilizedturret.content.controller.RemoteControllerCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.IffRadar;
import com.cytalix.firecontrolcompat.RadarNameStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved sonar-select inputs (wireless items and remote keys) per controller. */
public final class SonarSelectInputStore extends SavedData {
    public static final String DATA_ID = "firecontrolcompat_sonar_select_inputs";
    public record Input(ItemStack first, ItemStack second, String normalKey, String advancedKey) {
        /**
         * Only ADVANCED picks advancedKey; any other type, null included, gets normalKey.
         */
        public String key(RemoteControllerCompat.Type type) { return type == RemoteControllerCompat.Type.ADVANCED ? advancedKey : normalKey; }
        public boolean hasWireless() { return !first.isEmpty() || !second.isEmpty(); }
        /**
         * True if any one field is set, e.g. both stacks empty and normalKey blank but advancedKey
         * set.
         */
        public boolean configured() { return hasWireless() || !normalKey.isEmpty() || !advancedKey.isEmpty(); }
    }
    public static Input plain() { return new Input(ItemStack.EMPTY, ItemStack.EMPTY, "", ""); }
    /**
     * One Input per key from RadarNameStore.keyOf; a later put replaces the earlier one.
     */
    private final Map<String, Input> entries = new HashMap<>();
    public static SonarSelectInputStore load(CompoundTag tag, HolderLookup.Provider lookup) {
        SonarSelectInputStore out = new SonarSelectInputStore();
        // A tag without "inputs" yields an empty compound, so the store loads with no entries.
        CompoundTag all = tag.getCompound("inputs");
        for (String key : all.getAllKeys()) {
            CompoundTag data = all.getCompound(key);
            // Field names must match those written by save; missing strings read back as empty.
            out.entries.put(key,new Input(ItemStack.parseOptional(lookup,data.getCompound("first")),ItemStack.parseOptional(lookup,data.getCompound("second")),data.getString("normal"),data.getString("advanced")));
        }
        return out;
    }
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider l) {
        CompoundTag all = new CompoundTag();
        entries.forEach((key,input)->{CompoundTag data=new CompoundTag();data.put("first",input.first().saveOptional(l));data.put("second",input.second().saveOptional(l));data.putString("normal",input.normalKey());data.putString("advanced",input.advancedKey());all.put(key,data);});
        tag.put("inputs",all); return tag;
    }
    public static Input of(Level level, StabilizerControllerBlockEntity controller) {
        if(controller==null)return plain();
        // Any lookup failure is swallowed and reported as no configuration.
        try{Input v=table(level).get(RadarNameStore.keyOf(level,controller));return v==null?plain():v;}catch(Throwable ignored){return plain();}
    }
    public static boolean setWireless(ServerPlayer player, BlockPos pos, UUID levelId, boolean first, ItemStack stack) {
        StabilizerControllerBlockEntity controller=controllerOf(player,pos,levelId); if(controller==null)return false;
        // The stack is copied and its count forced to 1 (0 if empty), so a stack of 16 is stored
        // as one item; null clears the slot.
        ItemStack store=stack==null?ItemStack.EMPTY:stack.copy(); store.setCount(store.isEmpty()?0:1);
        // Only the chosen slot changes; the other slot and both keys carry over.
        return edit(player,controller,i->new Input(first?store:i.first(),first?i.second():store,i.normalKey(),i.advancedKey()));
    }
    public static boolean setRemoteKey(ServerPlayer player, BlockPos pos, UUID levelId, RemoteControllerCompat.Type type, String key) {
        StabilizerControllerBlockEntity controller=controllerOf(player,pos,levelId); if(controller==null)return false; String safe=key==null?"":key;
        // An empty key is always accepted and clears the slot; a non-empty key the type rejects
        // returns false with no change.
        if(!safe.isEmpty() && !DriveByWireCompat.accepts(type,safe))return false; boolean advanced=type==RemoteControllerCompat.Type.ADVANCED;
        return edit(player,controller,i->new Input(i.first(),i.second(),advanced?i.normalKey():safe,advanced?safe:i.advancedKey()));
    }
    private static boolean edit(ServerPlayer player, StabilizerControllerBlockEntity controller, UnaryOperator<Input> op) {
        // Starts from the value of() returns, so untouched fields keep their saved values;
        // setDirty is needed for the change to be written on save.
        if(player==null)return false; try{ServerLevel level=player.serverLevel(); SonarSelectInputStore store=store(level); String key=RadarNameStore.keyOf(level,controller); store.entries.put(key,op.apply(of(level,controller))); store.setDirty(); return true;}
        catch(Throwable ignored){return false;}
    }
    /**
     * Null when player or pos is null or the lookup throws; callers then return false.
     */
    private static StabilizerControllerBlockEntity controllerOf(ServerPlayer player,BlockPos pos,UUID level){if(player==null||pos==null)return null;try{return ControllerTracker.findLoadedForSettings(player,pos,level);}catch(Throwable ignored){return null;}}
    /**
     * Without a server level the immutable empty map makes every lookup miss.
     */
    private static Map<String,Input> table(Level level){SonarSelectInputStore s=storeOf(level);return s==null?Map.of():s.entries;}
    private static SonarSelectInputStore storeOf(Level level){ServerLevel server=IffRadar.serverLevelOf(level);return server==null?null:store(server);}
    /**
     * Creates an empty store, or loads the saved one under DATA_ID, on first access.
     */
    private static SonarSelectInputStore store(ServerLevel level){MinecraftServer server=level.getServer();return (server==null?level:server.overworld()).getDataStorage().computeIfAbsent(new SavedData.Factory<>(SonarSelectInputStore::new,SonarSelectInputStore::load,null),DATA_ID);}
}
