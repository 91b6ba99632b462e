// Stand-in for Create Big Cannons' ProjectileContext: what a projectile collects during one tick of flight.
package rbasamoyai.createbigcannons.munitions;

public class ProjectileContext {
}
