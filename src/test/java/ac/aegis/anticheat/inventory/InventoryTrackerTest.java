package ac.aegis.anticheat.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InventoryTrackerTest {
    @Test
    void slotsAndTheHeldItem() {
        InventoryTracker inventory = new InventoryTracker();
        assertEquals(ItemStackSnapshot.EMPTY, inventory.heldItem());
        ItemStackSnapshot sword = new ItemStackSnapshot(276, 1, 7);
        ItemStackSnapshot dirt = new ItemStackSnapshot(3, 64, 0);
        inventory.applyWindowItems(new ItemStackSnapshot[] {dirt, dirt});
        inventory.applySetSlot(44, sword);
        inventory.applySetSlot(46, dirt);
        inventory.applySetSlot(-1, dirt);

        inventory.setHeldSlot(12);
        assertEquals(sword, inventory.heldItem());
        assertTrue(inventory.heldItemCausesSlowdown());
        inventory.setHeldSlot(-3);
        assertEquals(ItemStackSnapshot.EMPTY, inventory.heldItem());
        assertFalse(inventory.heldItemCausesSlowdown());

        ItemStackSnapshot[] full = new ItemStackSnapshot[50];
        java.util.Arrays.fill(full, dirt);
        inventory.applyWindowItems(full);
        assertEquals(dirt, inventory.heldItem());
    }

    @Test
    void anUnacknowledgedTransactionOlderThanTheTimeoutIsADesync() {
        InventoryTracker inventory = new InventoryTracker();
        inventory.markTransaction((short) 1, 1_000);
        inventory.markTransaction((short) 2, 5_000);
        assertFalse(inventory.isDesynced(1_500, 500));
        assertTrue(inventory.isDesynced(1_501, 500));
        inventory.acknowledge((short) 1);
        assertFalse(inventory.isDesynced(5_500, 500));
        inventory.markTransaction((short) 2, 6_000);
        assertFalse(inventory.isDesynced(6_400, 500));
    }
}
