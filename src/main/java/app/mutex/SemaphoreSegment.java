/*
 * Holds one fixed-size block of semaphore waiter slots in an atomic array, linked by id and
 * previous segment through the base Segment class. The slot count comes from SemaphoreKt, both for
 * the array and for getNumberOfSlots, so the two always agree. After a slot is cancelled, the base
 * class is notified so it can account for cleaned slots.
 */
package app.mutex;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlinx.coroutines.internal.Segment;
import kotlinx.coroutines.internal.Symbol;

import kotlin.coroutines.CoroutineContext;

/**
 * Queue segment of a semaphore; a cancelled slot is overwritten with a marker.
 */

public final class SemaphoreSegment extends Segment {

    /**
     * Read and written atomically per index, because several threads can touch different slots at
     * once.
     */
    public final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        slots = new AtomicReferenceArray(SemaphoreKt.getMaxSlots());
    }

    @Override
    public int getNumberOfSlots() {
        return SemaphoreKt.getMaxSlots();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        Symbol value = SemaphoreKt.getClosedMarker();
        AtomicReferenceArray slotArray = getSlots();
        // The slot is written before onSlotCleaned is called, so the segment's cleanup bookkeeping
        // never runs while the old waiter is still in place.
        slotArray.set(index, value);
        onSlotCleaned();
    }

    public final AtomicReferenceArray getSlots() {
        return slots;
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + id + ", hashCode=" + hashCode() + ']';
    }
}
