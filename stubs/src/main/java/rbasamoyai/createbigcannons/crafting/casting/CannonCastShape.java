// Stand-in for Create Big Cannons' CannonCastShape: the cast shape a cannon part comes from.
package rbasamoyai.createbigcannons.crafting.casting;

public record CannonCastShape(String name) {
    public static final CannonCastShape CANNON_BARREL = new CannonCastShape("cannon_barrel");
}
