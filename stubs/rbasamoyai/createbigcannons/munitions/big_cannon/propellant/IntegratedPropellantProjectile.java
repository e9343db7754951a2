// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.big_cannon.propellant.IntegratedPropellantProjectile, a shell carrying its own charge.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

public interface IntegratedPropellantProjectile {
    float getChargePower();
}
