// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity, a block entity of a big-cannon bore block.
package rbasamoyai.createbigcannons.cannons.big_cannons;

public interface IBigCannonBlockEntity {
    BigCannonBehavior cannonBehavior();
}
