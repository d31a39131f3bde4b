package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Actor subtype whose only extra behaviour is starting its script when its type's category is 2
 * and the player enters its trigger area.
 */
public final class Bomb extends Actor {

    /**
     * The first row is the shared Actor.stateProps table and the second is always empty, so this
     * type adds no state keys of its own.
     */
    public final byte[][] getStateKeys() {
        return new byte[][]{Actor.stateProps, new byte[0]};
    }

    /**
     * Always reports the update as handled, even when the base update returns false.
     */
    public final boolean update() {
        if (super.update()) {
            // The category decides the behaviour; only category 2 tries to start its script after
            // a successful base update.
            switch (ActorData.typeClasses[this.typeId]) {
                case 2: {
                    this.tryStartScript();
                    break;
                }
            }
        }
        return true;
    }

    public final void draw(final Graphics graphics) {
        super.draw(graphics);
    }
}
