// Stand-in for Create Big Cannons' SimpleShellBlock: a placeable fuzed shell.
package rbasamoyai.createbigcannons.munitions.big_cannon;

public abstract class SimpleShellBlock<T extends FuzedBigCannonProjectile> extends ProjectileBlock<T> {
    protected SimpleShellBlock(Properties properties) {
        super(properties);
    }

    public abstract boolean isBaseFuze();
}
