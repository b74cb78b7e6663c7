/*
 * Carries the outcome of a plan search: a status, plus a plan that only success is meant to carry.
 * The failure factory rejects SUCCESS, so results built through it always hold a null plan.
 */
package com.calvaria.craftflow.crafting;

import javax.annotation.Nullable;

public record PlanQueryResult(PlanQueryResult.Status status, @Nullable CraftingPlan plan) {
    public enum Status {
        SUCCESS,
        NO_PLAN,
        STEP_LIMIT,
        OPERATION_LIMIT,
        TIMEOUT,
        CANCELLED;
    }

    public static PlanQueryResult success(CraftingPlan plan) {
        return new PlanQueryResult(Status.SUCCESS, plan);
    }

    public static PlanQueryResult failure(Status status) {
        if (status == Status.SUCCESS) {
            throw new IllegalArgumentException("SUCCESS requires a plan");
        }
        return new PlanQueryResult(status, null);
    }
}
