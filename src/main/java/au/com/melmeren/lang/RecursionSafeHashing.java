package au.com.melmeren.lang;

import java.util.HashSet;
import java.util.Set;

/**
 * Hashes a value while guarding against cycles. Recursion is detected by identity of the wrapped
 * value, not by the wrapper.
 */
public abstract class RecursionSafeHashing {
    public final Object value;

    public RecursionSafeHashing(Object value) {
        this.value = value;
    }

    private static ThreadLocal<Set<RecursionSafeHashing>> activeHashes = new ThreadLocal<>();

    private static Set<RecursionSafeHashing> getActiveSet() {
        Set<RecursionSafeHashing> set = activeHashes.get();
        if (set == null) {
            set = new HashSet<>();
            activeHashes.set(set);
        }
        return set;
    }

    /**
     * Linear scan over the active set; cost grows with nesting depth.
     */
    private static boolean isInProgress(RecursionSafeHashing ref) {
        for (RecursionSafeHashing other : getActiveSet()) {
            if (other.hasSameValue(ref)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if ((obj == null) || !obj.getClass().equals(this.getClass())) {
            return false;
        }

        return this.hasSameValue((RecursionSafeHashing) obj);
    }

    /**
     * Returns the hashcode of the underlying object while taking recursive references into consideration.
     *
     * <p>If a recursive reference is detected, 0 is returned for it.
     *
     * <p>This protects against issues such as a parent and child that have references to each other, where
     * hashing the parent hashes the child, which hashes the parent again, and so on.
     */
    public int safeHashCode() {
        if (isInProgress(this)) {
            // this object is already being hashed further up in this thread
            return 0;
        }

        // The entry is removed even if computeHash throws, so later hashes of the same value on
        // this thread are computed again.
        Set<RecursionSafeHashing> set =  getActiveSet();
        set.add(this);
        try {
            return computeHash(this.value);
        } finally {
            set.remove(this);
            // Dropping the empty set releases the thread-local after the outermost hash completes.
            if (set.size() == 0) {
                activeHashes.remove();
            }
        }
    }

    private boolean hasSameValue(RecursionSafeHashing ref) {
        return this.value == ref.value;
    }

    /**
     * Perform whatever hashing operation is required.
     */
    protected abstract int computeHash(Object value);
}
