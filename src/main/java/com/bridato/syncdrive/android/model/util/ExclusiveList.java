package com.bridato.syncdrive.android.model.util;

/**
 * Singly linked list that keeps each value at most once, compared by identity (==) rather than
 * equals(). Removed items are unlinked and flagged, so an Item held while walking the list can
 * still move forward with nextActive().
 */
public class ExclusiveList<T>
{
    private Item head = null;
    
    /**
     * Returns the first active (i.e., not removed) item of this list, or null if there is none.
     */
    final public Item first() {
        Item p = head;
        while (p != null) {
            if (!p.removed) {
                break;
            }
            p = p.next;
        }
        return p;
    }
    
    /**
     * Adds a new item at the head of this list, unless an item with the same value
     * already exists on the list.
     * 
     * @return the item added, or null if no item was added.
     */
    final public Item add(T t) {
        Item p = head;
        while (p != null) {
            // Matching is by reference, so an equal but distinct object is added as a second item.
            // Returns null on a duplicate, so callers must check before using the result.
            if (!p.removed && p.value == t) {
                return null;
            }
            p = p.next;
        }
        
        // New items go at the head, so the list walks from newest to oldest.
        Item newItem = new Item(head, t);
        head = newItem;
        return newItem;
    }

    /**
     * Removes an object from the list.
     * 
     * @return true if an item was removed, false otherwise.
     */
    final public boolean remove(T obj) {
        Item p = head;
        Item previous = null;
        while (p != null) {
            if (!p.removed && p.value == obj) {
                // The flag is set before unlinking. An Item held elsewhere that still points here
                // can then see that it is gone, and its next keeps the rest of the chain
                // reachable.
                p.removed = true;
                if (previous != null) {
                    previous.next = p.next;
                } else {
                    head = p.next;
                }
                return true;
            }
            previous = p;
            p = p.next;
        }
        
        return false;
    }
    
    public class Item {
        Item next;
        boolean removed;
        
        /**
         * The list where this item resides.
         */
        final ExclusiveList list;
        
        /**
         * The value inserted to the list.
         */
        Object value;
                
        private Item(Item next, Object value) {
            this.list = ExclusiveList.this;
            this.next = next;
            this.value = value;
            removed = false;
        }
        
        /**
         * Get the next active (i.e., not removed) item of the same list.
         * 
         * @return the next active item, or null if not found.
         */
        final public Item nextActive() {
            // Skips every flagged item. A removed item's next is never updated after removal, so a
            // later removal further along can leave flagged items on its chain.
            Item p = this;
            while (true) {
                p = p.next;
                if (p == null) {
                    return null;
                }

                if (!p.removed) {
                    return p;
                }
            }
        }

        public final Object getValue() {
            return value;
        }
    }
}
