// Stand-in for Forge's FluidUtil: only what CraftFlow calls. The filled bucket is the registered bucket of the fluid.
package net.minecraftforge.fluids;

import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class FluidUtil {
    private FluidUtil() {}

    public static ItemStack getFilledBucket(FluidStack fluid) {
        if (fluid.isEmpty()) return ItemStack.f_41583_;
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof BucketItem bucket && bucket.getFluid() == fluid.getFluid()) return new ItemStack(bucket);
        }
        return ItemStack.f_41583_;
    }
}
