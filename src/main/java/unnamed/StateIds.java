package unnamed;

/**
 * Animation action ids of the player, by state: STATE_ANIMS[state][variant] is the action of the
 * player's animation set (ActorData.animSets[player.spriteId]) that PlayerHero and StateActor play
 * for that state and variant. The ids are numbered in order, state by state, so the player's
 * animation set holds 85 actions in this order; states the code never asks for have no row
 * entries.
 */
public interface StateIds {
    /**
     * Ids run 0..84 without gaps, so inserting an action shifts every later id, and the animation
     * data must match. The empty rows (states 7, 8, 17, 27) throw if indexed.
     */
    int[][] STATE_ANIMS = new int[][]{
        /*  0 */ {0, 1, 2},
        /*  1 */ {3, 4, 5},
        /*  2 */ {6, 7, 8},
        /*  3 */ {9, 10, 11, 12},
        /*  4 */ {13},
        /*  5 */ {14},
        /*  6 */ {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26},
        /*  7 */ {},
        /*  8 */ {},
        /*  9 */ {27, 28, 29, 30, 31, 32, 33, 34, 35},
        /* 10 */ {36, 37},
        /* 11 */ {38, 39},
        /* 12 */ {40},
        /* 13 */ {41},
        /* 14 */ {42},
        /* 15 */ {43, 44},
        /* 16 */ {45, 46, 47, 48},
        /* 17 */ {},
        /* 18 */ {49, 50, 51, 52},
        /* 19 */ {53, 54, 55},
        /* 20 */ {56, 57, 58},
        /* 21 */ {59, 60, 61, 62},
        /* 22 */ {63},
        /* 23 */ {64},
        /* 24 */ {65, 66, 67, 68, 69, 70, 71, 72, 73},
        /* 25 */ {74, 75, 76, 77},
        /* 26 */ {78, 79, 80, 81, 82},
        /* 27 */ {},
        /* 28 */ {83},
        /* 29 */ {84}
    };
}
