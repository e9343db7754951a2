// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.config.DimensionMunitionProperties, per-dimension gravity and air density.
package rbasamoyai.createbigcannons.munitions.config;

public record DimensionMunitionProperties(double gravityMultiplier, double dragMultiplier) {
    public static final DimensionMunitionProperties DEFAULT = new DimensionMunitionProperties(1, 1);
}
