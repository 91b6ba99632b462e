// Stand-in for Create Big Cannons' IBigCannonBlockEntity: a block entity that is part of a big cannon.
package rbasamoyai.createbigcannons.cannons.big_cannons;

public interface IBigCannonBlockEntity {
    BigCannonBehavior cannonBehavior();
}
