package game;

import unnamed.GameSystem;

/** Tao he thong cua game cho MainGameCanvas. */
final class SystemFactory {

    /**
     * Each call builds a new GameSystem; nothing is cached here.
     */
    static GameSystem create() {
        return new GameSystem();
    }
}
