// One cell of the board; merged marks a tile that has already merged during this swipe
public final class Tile {

    /**
     * Zero is an empty cell; tests write and read these directly.
     */
    int value;
    boolean merged;

    final void setValue(int value, boolean merged) {
        this.value = value;
        this.merged = merged;
    }
}
