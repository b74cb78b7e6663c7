/*
 * Turns a recipe from the wishing fountain mod into a planner entry and carries it out on a
 * fountain placed in the world. The mod's classes are never linked at compile time: they are
 * matched by class-name strings and their members are called through reflection. execute first
 * finds a fountain, through a wireless binding or by scanning around the player. It then pulls one
 * stack per ingredient from the player's sources, puts those stacks into free member slots of the
 * multiblock and calls the block's own craft method. Finally it picks up the new item entity whose
 * stack matches the expected output.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class WishingFountainIntegration {
    /**
     * Matching uses the exact runtime class name, so a subclass of either type does not count as
     * the recipe or the fountain entity.
     */
    private static final String RECIPE = "io.github.poisonsheep.wishingfountain.recipe.WFRecipe";
    private static final String ENTITY = "io.github.poisonsheep.wishingfountain.tileentity.WFEntity";
    /**
     * This id is used only for the wireless-binding lookup; the fallback scan matches the block by
     * class name instead.
     */
    private static final ResourceLocation FOUNTAIN_BLOCK =
            ResourceLocation.m_135820_("wishing_fountain:wishing_fountain");
    private WishingFountainIntegration() {}
    public static boolean isRecipe(Recipe<?> r){return r!=null&&RECIPE.equals(r.getClass().getName());}
    public static boolean isFinalOnly(Recipe<?> r){return isRecipe(r);}
    /**
     * Each ingredient needs exactly one item. Its preview is the first choice set to count 1, or
     * an empty stack when the ingredient has no choices. Any Throwable, including one from
     * reflection, makes the result null, and callers then treat the recipe as unusable.
     */
    @Nullable public static CraftingPlanManager.SpecialRecipeEntry createFinalEntry(Recipe<?> recipe, Level level){
        if(!isRecipe(recipe)) return null; try{var id=recipe.m_6423_(); var ings=getIngredients(recipe);
            ItemStack output=recipe.m_8043_(level.m_9598_()); List<Ingredient> input=ings==null?List.of():ings;
            List<ItemStack> preview=new ArrayList<>(); for(Ingredient ing:input){var choices=ing.m_43908_(); preview.add(choices.length==0?ItemStack.f_41583_:choices[0].m_255036_(1));}
            return new CraftingPlanManager.SpecialRecipeEntry(id,output,preview,input.stream().map(i->new IngredientRequirement(i,1,false)).toList());
        }catch(Throwable t){return null;}
    }

    /**
     * Returns true once the craft has run and, when the expected output is non-empty, the matching
     * item entity has been captured. Every failure sends an error message to the player and
     * returns false.
     */
    public static boolean execute(ServerPlayer sp, ResourceLocation id, @Nullable Object network, boolean allowNetwork, boolean allowRemote){
        Level level=sp.m_284548_(); var recipe=level.m_7465_().m_44043_(id).orElse(null); if(!isRecipe(recipe)) return false;
        var entry=createFinalEntry(recipe,level); if(entry==null) return false;
        // The order is locate, extract, insert, craft; each failure before the craft returns every
        // stack pulled so far to storage, also when it throws.
        List<ItemStack> extracted=new ArrayList<>();
        try{var fountain=findFountain(sp); if(fountain==null){SpecialRecipeHelper.sendError(sp,"附近没有完整的许愿泉");return false;}
            var be=fountain.entity();
            // Each ingredient gets a fresh HashMap, so nothing recorded in that map while
            // extracting one ingredient carries over to the next.
            for(Ingredient ing:getIngredients(recipe)){ItemStack got=SpecialRecipeHelper.extractIngredient(ing,sp.m_150109_(),new HashMap<>(),MaterialSources.getBackpackHandlers(sp),network,CraftingPlanManager.isIngredientNbtExact(ing),allowNetwork);
                if(got.m_41619_()){for(var t:extracted)SpecialRecipeHelper.returnToBestStorage(sp,network,t);SpecialRecipeHelper.sendError(sp,"许愿泉材料不足");return false;}extracted.add(got);}
            if(!insertIntoMultiblock(fountain.level(),be.m_58899_(),extracted)){for(var t:extracted)SpecialRecipeHelper.returnToBestStorage(sp,network,t);SpecialRecipeHelper.sendError(sp,"许愿泉没有可用输入槽");return false;}
            // The fountain holds the stacks now, so a later failure has none of them to give back.
            extracted.clear();
            // The item-entity ids near the player are recorded before the craft, so only entities
            // that appear afterwards can be taken as the output. The box is centred on the player,
            // not on the fountain.
            var expected=entry.output(); var playerPos=sp.m_20183_(); Set<java.util.UUID> beforeItemIds=nearbyItemEntityIds(fountain.level(),playerPos); invokeCraft(fountain.level(),be,sp);
            // When the entry's output is empty, no capture is tried and the call reports success
            // as soon as the craft returns.
            if(!expected.m_41619_()){ItemStack output=captureNewOutput(fountain.level(),playerPos,expected,beforeItemIds); if(output.m_41619_()){SpecialRecipeHelper.sendError(sp,"许愿泉没有生成预期产物");return false;} SpecialRecipeHelper.recordExecutionOutput(sp,output);}
            return true;
        }catch(Throwable t){for(var s:extracted)SpecialRecipeHelper.returnToBestStorage(sp,network,s);SpecialRecipeHelper.sendError(sp,"许愿泉执行失败");return false;}
    }
    
    /**
     * 记录合成前周围的物品实体ID
     */
    private static Set<java.util.UUID> nearbyItemEntityIds(ServerLevel level, BlockPos pos) {
        // The same 6.0 widening is used in captureNewOutput, so the before and after sets cover
        // one area.
        var area = new net.minecraft.world.phys.AABB(pos).m_82400_(6.0);
        return level.m_45976_(ItemEntity.class, area).stream()
                .map(ItemEntity::m_20148_)
                .collect(java.util.stream.Collectors.toSet());
    }
    
    /**
     * 从周围找到新出现的物品（非合成前就存在的）
     */
    private static ItemStack captureNewOutput(ServerLevel level, BlockPos pos, ItemStack expected, Set<java.util.UUID> beforeItemIds) {
        var area = new net.minecraft.world.phys.AABB(pos).m_82400_(6.0);
        for (var item : level.m_45976_(ItemEntity.class, area)) {
            // 只处理新出现的物品
            if (beforeItemIds.contains(item.m_20148_())) continue;
            ItemStack stack = item.m_32055_();
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, expected)) {
                ItemStack copy = stack.m_41777_();
                item.m_146870_();
                return copy;
            }
        }
        return ItemStack.f_41583_;
    }
    
    /**
     * A null ingredient list becomes an empty list, so a recipe without ingredients inserts
     * nothing and goes straight to the craft.
     */
    public static List<Ingredient> getIngredients(Recipe<?> recipe)throws ReflectiveOperationException{var ings=recipe.m_7527_(); return ings==null?List.of():ings;}
    private record Fountain(ServerLevel level, BlockEntity entity){}
    /**
     * When a wireless binding applies, its answer is final: a missing or wrong-typed entity gives
     * null, and no scan follows. Without a binding, it scans a cube reaching 16 blocks in every
     * direction (33×33×33 positions) and returns the first entity whose own class and block class
     * both match.
     */
    @Nullable private static Fountain findFountain(ServerPlayer sp){
        if(FOUNTAIN_BLOCK != null){
            var lookup = WirelessMachineBinding.lookupBlock(sp, FOUNTAIN_BLOCK);
            if(lookup.applicable()){
                // The binding's error message is sent, but the bound value is still checked and
                // used if it is a fountain.
                if(lookup.error()!=null) SpecialRecipeHelper.sendError(sp, lookup.error());
                var be = lookup.value();
                if(be != null
                        && ENTITY.equals(be.getClass().getName())
                        && be.m_58904_() instanceof ServerLevel level){
                    return new Fountain(level, be);
                }
                return null;
            }
        }

        var level=sp.m_284548_(); int r=16; BlockPos c=sp.m_20183_();
        for(BlockPos p:BlockPos.m_121940_(c.m_7918_(-r,-r,-r),c.m_7918_(r,r,r))){
            BlockEntity be=level.m_7702_(p); if(be!=null&&ENTITY.equals(be.getClass().getName())
                    &&be.m_58900_().m_60734_().getClass().getName().equals("io.github.poisonsheep.wishingfountain.block.WFBlock"))
                return new Fountain(level,be);
        }
        return null;
    }
    /**
     * Collects member entities from the controller's position list that allow placement and have
     * an empty slot 0. The i-th non-empty stack goes into the i-th such slot. With 3 stacks and
     * only 2 free members it returns false before inserting anything.
     */
    private static boolean insertIntoMultiblock(Level level,BlockPos controller,List<ItemStack> stacks)throws Exception{
        BlockEntity c=level.m_7702_(controller); if(c==null)return false;
        Object list=c.getClass().getMethod("getBlockPosList").invoke(c); Object packs=list==null?null:list.getClass().getMethod("getData").invoke(list);
        List<?> positions=packs instanceof List<?> l?l:List.of(); List<Object> handlers=new ArrayList<>(); List<BlockEntity> owners=new ArrayList<>();
        for(Object o:positions){if(o instanceof BlockPos pos){BlockEntity be=level.m_7702_(pos); if(be!=null&&ENTITY.equals(be.getClass().getName())
                    &&Boolean.TRUE.equals(be.getClass().getMethod("isCanPlaceItem").invoke(be))){Object h=be.getClass().getField("handler").get(be);
                    if(((ItemStack)h.getClass().getMethod("getStackInSlot",int.class).invoke(h,0)).m_41619_()){handlers.add(h);owners.add(be);}}}}
        List<ItemStack> clean=stacks.stream().filter(s->!s.m_41619_()).toList(); if(handlers.size()<clean.size())return false;
        for(int i=0;i<clean.size();i++){ItemStack copy=clean.get(i);Object h=handlers.get(i);
            // A non-empty remainder means the insert did not fully succeed; parts filled earlier
            // in this loop are taken back out, as they are when a call throws.
            try{if(!((ItemStack)h.getClass().getMethod("insertItem",int.class,ItemStack.class,boolean.class).invoke(h,0,copy,false)).m_41619_()){rollbackPlacements(handlers,i);return false;}
            // The i+1 count covers the current member, since insertItem may have placed its stack
            // before refresh threw.
            owners.get(i).getClass().getMethod("refresh").invoke(owners.get(i));}catch(Exception e){rollbackPlacements(handlers,i+1);throw e;}}
        return true;
    }
    /**
     * Takes one item from slot 0 of each of the first count handlers, and ignores any error on
     * each one.
     */
    private static void rollbackPlacements(List<Object> handlers,int count){for(int i=0;i<count;i++)try{Object h=handlers.get(i);h.getClass().getMethod("extractItem",int.class,int.class,boolean.class).invoke(h,0,1,false);}catch(Throwable ignored){}}
    /**
     * The entity class is loaded without running its initialiser. getDeclaredMethod looks only on
     * the block's own class, and setAccessible lets a non-public craft method be called.
     */
    private static void invokeCraft(Level level,BlockEntity be,ServerPlayer sp)throws Exception{Block block=be.m_58900_().m_60734_(); Class<?> entityType=Class.forName(ENTITY,false,WishingFountainIntegration.class.getClassLoader());
        Method craft=block.getClass().getDeclaredMethod("craft",Level.class,entityType,Player.class); craft.setAccessible(true); craft.invoke(block,level,be,sp);} 
}
