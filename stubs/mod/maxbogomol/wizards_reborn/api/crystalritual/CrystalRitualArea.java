// Stand-in for Wizards Reborn's CrystalRitualArea: a box of half-sizes around a crystal.
package mod.maxbogomol.wizards_reborn.api.crystalritual;

public record CrystalRitualArea(int sizeX, int sizeY, int sizeZ) {}
