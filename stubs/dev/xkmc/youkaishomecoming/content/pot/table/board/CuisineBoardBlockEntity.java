// Stand-in for Youkai's Homecoming's cuisine board: items are laid on it in a recipe's order; the model says
// which item comes next and what the finished dish is.
package dev.xkmc.youkaishomecoming.content.pot.table.board;

import dev.xkmc.youkaishomecoming.content.pot.table.recipe.CuisineRecipe;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CuisineBoardBlockEntity extends BlockEntity {
    private final List<ItemStack> contents = new ArrayList<>();

    public CuisineBoardBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public Model getModel() {
        return new Model();
    }

    public int addItem(ItemStack stack) {
        if (getModel().find(m_58904_(), stack).isEmpty()) return 0;
        contents.add(stack.m_41777_());
        m_6596_();
        return contents.size();
    }

    public void clear() {
        contents.clear();
        m_6596_();
    }

    public class Model {
        private Stream<CuisineRecipe> recipes(Level level) {
            return level.m_7465_().m_44051_().stream().filter(CuisineRecipe.class::isInstance).map(CuisineRecipe.class::cast)
                    .filter(r -> laidSoFar(r.sequence()));
        }

        private boolean laidSoFar(List<Ingredient> sequence) {
            if (contents.size() > sequence.size()) return false;
            for (int i = 0; i < contents.size(); i++) if (!sequence.get(i).test(contents.get(i))) return false;
            return true;
        }

        public Optional<Step> find(Level level, ItemStack stack) {
            if (stack.m_41619_()) return Optional.empty();
            return recipes(level).filter(r -> r.sequence().size() > contents.size() && r.sequence().get(contents.size()).test(stack))
                    .findFirst().map(r -> new Step());
        }

        public Optional<ItemStack> complete(Level level) {
            return recipes(level).filter(r -> r.sequence().size() == contents.size()).findFirst().map(r -> r.m_8043_(null));
        }
    }

    public static final class Step {
        public int getCost(Model model) {
            return 1;
        }
    }
}
