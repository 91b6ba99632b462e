// Stand-in for Create Big Cannons' BigCannonMaterial: what a big cannon is made of.
package rbasamoyai.createbigcannons.cannons.big_cannons.material;

public record BigCannonMaterial(String name) {
    public static final BigCannonMaterial STEEL = new BigCannonMaterial("steel");
    public static final BigCannonMaterial NETHERSTEEL = new BigCannonMaterial("nethersteel");
}
