// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannons.autocannon.IAutocannonBlockEntity, marks the block entities of autocannon parts.
package rbasamoyai.createbigcannons.cannons.autocannon;

public interface IAutocannonBlockEntity {
}
