/*
 * Mirrors a 46-slot inventory from full and single-slot updates. It times unacknowledged
 * transaction ids to detect desync and reports whether the held hotbar item is one of four fixed
 * ids.
 */
package ac.aegis.anticheat.inventory;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InventoryTracker {
    private final ItemStackSnapshot[] slots = new ItemStackSnapshot[46];
    private final Map<Short, PendingTx> pendingTx = new ConcurrentHashMap<>();
    private int heldSlot;

    public InventoryTracker() { Arrays.fill(slots, ItemStackSnapshot.EMPTY); }

    public void applyWindowItems(ItemStackSnapshot[] full) {
        // Copies only as many slots as both arrays hold. A shorter update leaves the remaining
        // slots unchanged, and extra entries are dropped.
        System.arraycopy(full, 0, slots, 0, Math.min(slots.length, full.length));
    }

    public void applySetSlot(int slot, ItemStackSnapshot item) {
        if (slot >= 0 && slot < slots.length) {
            slots[slot] = item;
        }
    }

    /**
     * A repeated id replaces the earlier timestamp.
     */
    public void markTransaction(short txId, long nanos) { pendingTx.put(txId, new PendingTx(nanos)); }

    public void acknowledge(short txId) { pendingTx.remove(txId); }

    /**
     * Returns true once any pending transaction has waited longer than the timeout. For example,
     * one sent at 0 with a 500 ms timeout counts as desynced at 501 ms.
     */
    public boolean isDesynced(long nowNanos, long timeoutNanos) {
        for (PendingTx tx : pendingTx.values()) {
            if (nowNanos - tx.atNanos > timeoutNanos) return true;
        }
        return false;
    }

    /**
     * Clamped to 0..8, so heldItem always indexes slots 36..44.
     */
    public void setHeldSlot(int slot) { heldSlot = Math.max(0, Math.min(8, slot)); }

    // Hotbar slots start at index 36.
    public ItemStackSnapshot heldItem() { return slots[36 + heldSlot]; }

    public boolean heldItemCausesSlowdown() {
        int item = heldItem().itemId();
        return item == 267 || item == 276 || item == 442 || item == 743;
    }

    private record PendingTx(long atNanos) {}
}
