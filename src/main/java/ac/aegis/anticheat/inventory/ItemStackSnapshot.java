/*
 * Immutable item stack; EMPTY, with all fields zero, fills unset slots.
 */
package ac.aegis.anticheat.inventory;

public record ItemStackSnapshot(int itemId, int amount, int nbtHash) {
    public static final ItemStackSnapshot EMPTY = new ItemStackSnapshot(0, 0, 0);
}
