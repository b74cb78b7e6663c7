// Stand-in for Forge's IFluidHandler.
package net.minecraftforge.fluids.capability;

import net.minecraftforge.fluids.FluidStack;

public interface IFluidHandler {
    enum FluidAction { EXECUTE, SIMULATE; public boolean simulate() { return this == SIMULATE; } }

    int getTanks();
    FluidStack getFluidInTank(int tank);
    int fill(FluidStack resource, FluidAction action);
    FluidStack drain(FluidStack resource, FluidAction action);
    /** Drains up to maxDrain of whatever the first non-empty tank holds. */
    default FluidStack drain(int maxDrain, FluidAction action) {
        // Forge leaves drain(int) abstract; this stub drains the first filled tank.
        for (int i = 0; i < getTanks(); i++) {
            FluidStack held = getFluidInTank(i);
            if (held.isEmpty()) continue;
            FluidStack wanted = held.copy();
            wanted.setAmount(Math.min(maxDrain, held.getAmount()));
            return drain(wanted, action);
        }
        return FluidStack.EMPTY;
    }
}
