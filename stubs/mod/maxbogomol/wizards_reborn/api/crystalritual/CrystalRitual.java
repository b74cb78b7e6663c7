// Stand-in for Wizards Reborn's CrystalRitual: only what CraftFlow calls, plus the start/end hooks the crystal runs.
package mod.maxbogomol.wizards_reborn.api.crystalritual;

import java.util.ArrayList;
import java.util.List;
import mod.maxbogomol.wizards_reborn.common.block.arcane_pedestal.ArcanePedestalBlockEntity;
import mod.maxbogomol.wizards_reborn.common.block.crystal.CrystalBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class CrystalRitual {
    private final String id;

    public CrystalRitual(String id) { this.id = id; }

    public String getId() { return id; }
    public CrystalRitualArea getArea(CrystalBlockEntity crystal) { return new CrystalRitualArea(3, 1, 3); }
    public int getMaxRitualTicks() { return 40; }
    public boolean canStart(CrystalBlockEntity crystal) { return true; }
    public void end(CrystalBlockEntity crystal) {}

    public static List<ArcanePedestalBlockEntity> getPedestalsWithArea(Level level, BlockPos pos, CrystalRitualArea area) {
        List<ArcanePedestalBlockEntity> list = new ArrayList<>();
        for (int dx = -area.sizeX(); dx <= area.sizeX(); dx++)
            for (int dy = -area.sizeY(); dy <= area.sizeY(); dy++)
                for (int dz = -area.sizeZ(); dz <= area.sizeZ(); dz++)
                    if (level.m_7702_(pos.m_7918_(dx, dy, dz)) instanceof ArcanePedestalBlockEntity p) list.add(p);
        return list;
    }
}
