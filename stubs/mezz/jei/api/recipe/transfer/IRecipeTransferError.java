// Stand-in for JEI's IRecipeTransferError: a type CraftFlow's mixin shadows.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
}
