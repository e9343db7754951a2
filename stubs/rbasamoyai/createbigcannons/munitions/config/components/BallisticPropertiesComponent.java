// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent, a munition's flight values.
package rbasamoyai.createbigcannons.munitions.config.components;

public record BallisticPropertiesComponent(double gravity, double drag, boolean isQuadraticDrag, double durabilityMass,
                                           double toughness, double deflection, double minimumBounceVelocity) {
}
