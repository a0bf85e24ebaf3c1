// Stand-in for the game's "zombie lying on the ground" AI state.
package zombie.ai.states;

import zombie.ai.State;

public final class ZombieOnGroundState extends State {
    private static final ZombieOnGroundState INSTANCE = new ZombieOnGroundState();

    public static ZombieOnGroundState instance() { return INSTANCE; }
}
