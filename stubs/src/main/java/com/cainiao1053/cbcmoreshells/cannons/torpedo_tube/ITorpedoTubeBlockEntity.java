// Stand-in for CBC More Shells' ITorpedoTubeBlockEntity: a torpedo tube part, with its cannon behaviour.
package com.cainiao1053.cbcmoreshells.cannons.torpedo_tube;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;

public interface ITorpedoTubeBlockEntity {
    BigCannonBehavior cannonBehavior();
}
