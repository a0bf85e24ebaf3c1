// Stand-in for the game's "zombie getting up" AI state.
package zombie.ai.states;

import zombie.ai.State;

public final class ZombieGetUpState extends State {
    private static final ZombieGetUpState INSTANCE = new ZombieGetUpState();

    public static ZombieGetUpState instance() { return INSTANCE; }
}
