/**
 * A layout point or a list entry: its placed elements in sprites, its numbers in values. A layout
 * point holds its placed element in sprites[0]; the HUD's coin list holds one entry a coin.
 */
final class Placement {
    Placement[] sprites;
    int[] values;

    /**
     * Sets the state (values[1]) of the entry whose id (values[0]) is id.
     */
    void updateEntry(int id, int state) {
        // Every entry with the id changes, and with no match nothing does. sprites must not be
        // null.
        for(Placement entry : sprites) {
            if(entry.values[0] == id) {
                entry.values[1] = state;
            }
        }
    }
}
