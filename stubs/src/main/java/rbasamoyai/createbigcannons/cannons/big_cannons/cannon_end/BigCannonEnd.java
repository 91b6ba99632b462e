// Stand-in for Create Big Cannons' BigCannonEnd: whether an end of a cannon part is open or closed.
package rbasamoyai.createbigcannons.cannons.big_cannons.cannon_end;

public enum BigCannonEnd { OPEN, CLOSED }
