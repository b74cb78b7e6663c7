/*
 * Carries the server's answer to a preview request back to the client as either a full crafting
 * plan or a single error Component, and hands it to CraftingPlanScreen.onPlanResponse. A plan is a
 * list of steps, each with candidate recipe ids. Alongside it travel per-step repeat counts,
 * indices of spirit steps, spirit ingredient groups, the chosen option per step, projected input
 * stacks and the rsCraft flag. decode checks every size and index against the steps already read.
 */
package com.calvaria.craftflow.network;

import com.calvaria.craftflow.client.gui.CraftingPlanScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * The full constructor marks the payload successful with no error and stores the given lists as
 * they are, so later changes to them show through the getters. The size limits below apply only in
 * decode; encode writes whatever sizes it is given.
 */
public class PreviewResponsePayload{private static final int MAX_STEPS=65565;private static final int MAX_OPTIONS_PER_STEP=64;private static final int MAX_REPEAT_COUNT=1_000_000;private static final int MAX_SPIRIT_STEPS=65565;private static final int MAX_SPIRIT_INGREDIENTS=65565;private static final int MAX_ITEMS_PER_INGREDIENT=64;private final List<List<ResourceLocation>> stepOptions;private final List<Integer> stepRepeatCounts;private final List<Integer> spiritStepIndices;private final List<List<ItemStack>> spiritIngredients;private final List<Integer> selectedPathIndices;private final List<ItemStack> projectedInputs;private final boolean rsCraft;private final boolean success;private final Component errorMessage;public PreviewResponsePayload(List<List<ResourceLocation>> stepOptions, List<Integer> stepRepeatCounts, List<Integer> spiritStepIndices, List<List<ItemStack>> spiritIngredients, List<Integer> selectedPathIndices, List<ItemStack> projectedInputs, boolean rsCraft){this.stepOptions=stepOptions;this.stepRepeatCounts=stepRepeatCounts;this.spiritStepIndices=spiritStepIndices;this.spiritIngredients=spiritIngredients;this.selectedPathIndices=selectedPathIndices;this.projectedInputs=projectedInputs;this.rsCraft=rsCraft;this.success=true;this.errorMessage=null;}
/**
 * Gives every step a repeat count of 1 through Collections.nCopies, which yields an unmodifiable
 * list; three steps give [1, 1, 1].
 */
public PreviewResponsePayload(List<List<ResourceLocation>> stepOptions, List<Integer> spiritStepIndices, List<List<ItemStack>> spiritIngredients, List<Integer> selectedPathIndices, List<ItemStack> projectedInputs, boolean rsCraft){this(stepOptions,Collections.nCopies(stepOptions.size(),1),spiritStepIndices,spiritIngredients,selectedPathIndices,projectedInputs,rsCraft);}
/**
 * Leaves spirit steps, spirit ingredients, path choices and projected inputs empty. The caller's
 * repeat list must still hold one value of at least 1 per step, or decode rejects the payload.
 */
public PreviewResponsePayload(List<List<ResourceLocation>> stepOptions, List<Integer> stepRepeatCounts, boolean rsCraft){this(stepOptions,stepRepeatCounts,new ArrayList<>(),new ArrayList<>(),new ArrayList<>(),new ArrayList<>(),rsCraft);}
/**
 * The first form chains through the constructor above, so repeat counts default to 1 and the other
 * lists are empty. The error form empties every list, sets rsCraft false, and keeps errorMessage
 * as given, which may be null.
 */
public PreviewResponsePayload(List<List<ResourceLocation>> stepOptions, boolean rsCraft){this(stepOptions,new ArrayList<>(),new ArrayList<>(),new ArrayList<>(),new ArrayList<>(),rsCraft);}public PreviewResponsePayload(Component errorMessage){this.stepOptions=new ArrayList<>();this.stepRepeatCounts=new ArrayList<>();this.spiritStepIndices=new ArrayList<>();this.spiritIngredients=new ArrayList<>();this.selectedPathIndices=new ArrayList<>();this.projectedInputs=new ArrayList<>();this.rsCraft=false;this.success=false;this.errorMessage=errorMessage;}
/**
 * Writes the success flag first, then each list as its size followed by its elements, in a fixed
 * order that decode reads back exactly: step options, repeat counts, spirit indices, spirit
 * groups, path indices, projected inputs, then rsCraft. A failure writes only the message,
 * substituting the message.craftflow.error.unknown translatable when it is null.
 */
public void encode(FriendlyByteBuf b){b.writeBoolean(success);if(success){b.m_130130_(stepOptions.size());for(List<ResourceLocation> options:stepOptions){b.m_130130_(options.size());for(ResourceLocation id:options)b.m_130085_(id);}b.m_130130_(stepRepeatCounts.size());for(Integer count:stepRepeatCounts)b.m_130130_(count);b.m_130130_(spiritStepIndices.size());for(Integer idx:spiritStepIndices)b.m_130130_(idx);b.m_130130_(spiritIngredients.size());for(List<ItemStack> group:spiritIngredients){b.m_130130_(group.size());for(ItemStack stack:group)b.m_130055_(stack);}b.m_130130_(selectedPathIndices.size());for(Integer idx:selectedPathIndices)b.m_130130_(idx);b.m_130130_(projectedInputs.size());for(ItemStack stack:projectedInputs)b.m_130055_(stack);b.writeBoolean(rsCraft);}else{b.m_130083_(errorMessage!=null?errorMessage:Component.m_237115_("message.craftflow.error.unknown"));}}
/**
 * A failure flag is followed only by the message. Otherwise each check below throws
 * IllegalArgumentException when broken. There may be up to 65565 steps, each with at most 64
 * options, and exactly one repeat count per step, each 1 to 1,000,000. Spirit indices must name an
 * existing step, so with 4 steps only 0 to 3 pass, and each spirit group holds up to 64 stacks.
 * There may be no more path indices than steps, and path index i must be below the option count of
 * step i, so a step with 3 options accepts 0 to 2. At most 65565 × 9 = 590,085 projected inputs
 * are allowed.
 */
public static PreviewResponsePayload decode(FriendlyByteBuf b){if(!b.readBoolean()){return new PreviewResponsePayload(b.m_130238_());}int stepCount=b.m_130242_();if(stepCount<0||stepCount>MAX_STEPS)throw new IllegalArgumentException("Invalid step count: "+stepCount);List<List<ResourceLocation>> stepOptions=new ArrayList<>(stepCount);for(int i=0;i<stepCount;i++){int optionCount=b.m_130242_();if(optionCount<0||optionCount>MAX_OPTIONS_PER_STEP)throw new IllegalArgumentException("Invalid option count: "+optionCount);List<ResourceLocation> options=new ArrayList<>(optionCount);for(int j=0;j<optionCount;j++){options.add(b.m_130281_());}stepOptions.add(options);}int repeatCount=b.m_130242_();if(repeatCount!=stepCount)throw new IllegalArgumentException("Invalid repeat count size: "+repeatCount);List<Integer> stepRepeatCounts=new ArrayList<>(repeatCount);for(int i=0;i<repeatCount;i++){int v=b.m_130242_();if(v<1||v>MAX_REPEAT_COUNT)throw new IllegalArgumentException("Invalid repeat count: "+v);stepRepeatCounts.add(v);}int spiritStepCount=b.m_130242_();if(spiritStepCount<0||spiritStepCount>MAX_SPIRIT_STEPS)throw new IllegalArgumentException("Invalid spirit count: "+spiritStepCount);List<Integer> spiritStepIndices=new ArrayList<>(spiritStepCount);for(int i=0;i<spiritStepCount;i++){int idx=b.m_130242_();if(idx<0||idx>=stepCount)throw new IllegalArgumentException("Invalid spirit index: "+idx);spiritStepIndices.add(idx);}int spiritIngredientCount=b.m_130242_();if(spiritIngredientCount<0||spiritIngredientCount>MAX_SPIRIT_INGREDIENTS)throw new IllegalArgumentException("Invalid ingredient group count: "+spiritIngredientCount);List<List<ItemStack>> spiritIngredients=new ArrayList<>(spiritIngredientCount);for(int i=0;i<spiritIngredientCount;i++){int itemCount=b.m_130242_();if(itemCount<0||itemCount>MAX_ITEMS_PER_INGREDIENT)throw new IllegalArgumentException("Invalid item count: "+itemCount);List<ItemStack> stacks=new ArrayList<>(itemCount);for(int j=0;j<itemCount;j++){stacks.add(b.m_130267_());}spiritIngredients.add(stacks);}int pathCount=b.m_130242_();if(pathCount<0||pathCount>stepCount)throw new IllegalArgumentException("Invalid path count: "+pathCount);List<Integer> selectedPathIndices=new ArrayList<>(pathCount);for(int i=0;i<pathCount;i++){int idx=b.m_130242_();int maxOptions=i<stepOptions.size()?stepOptions.get(i).size():0;if(idx<0||idx>=maxOptions)throw new IllegalArgumentException("Invalid path index: "+idx);selectedPathIndices.add(idx);}int projectedCount=b.m_130242_();if(projectedCount<0||projectedCount>MAX_STEPS*9)throw new IllegalArgumentException("Invalid projected input count: "+projectedCount);List<ItemStack> projectedInputs=new ArrayList<>(projectedCount);for(int i=0;i<projectedCount;i++){projectedInputs.add(b.m_130267_());}boolean rsCraft=b.readBoolean();return new PreviewResponsePayload(stepOptions,stepRepeatCounts,spiritStepIndices,spiritIngredients,selectedPathIndices,projectedInputs,rsCraft);}
/**
 * The plan is handed to the screen on the client's main thread. Getters return the stored lists
 * themselves, and getErrorMessage returns null for a successful plan.
 */
public void handle(Supplier<NetworkEvent.Context> ctx){ctx.get().enqueueWork(()->CraftingPlanScreen.onPlanResponse(this));ctx.get().setPacketHandled(true);}public List<List<ResourceLocation>> getStepOptions(){return stepOptions;}public List<Integer> getStepRepeatCounts(){return stepRepeatCounts;}public List<Integer> getSpiritStepIndices(){return spiritStepIndices;}public List<List<ItemStack>> getSpiritIngredients(){return spiritIngredients;}public List<Integer> getSelectedPathIndices(){return selectedPathIndices;}public List<ItemStack> getProjectedInputs(){return projectedInputs;}public boolean isRsCraft(){return rsCraft;}public boolean isSuccess(){return success;}public Component getErrorMessage(){return errorMessage;}}
