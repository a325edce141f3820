package au.com.melmeren.lang;

import java.util.HashSet;
import java.util.Set;

/**
 * Compares the equivalence of two values of a given type.
 *
 * <p>Objects of this type will notice if they are in the process of comparing two members which are being compared
 * somewhere up the chain and assume equality.
 *
 * <p>This protects against issues such as a parent and child that have references to each other. Whenever the parent
 * compares child members, those member would compare against all members of the child, including the
 * parent, which itself then compares all members of the parent, including the child, and so on.
 *
 */
public abstract class RecursionSafeComparison<T> {
    public final T first;
    public final T second;

    public RecursionSafeComparison(T a, T b) {
        this.first = a;
        this.second = b;
    }

    /**
     * Pairs match by identity in either order, so (a, b) and (b, a) count as the same comparison.
     */
    private boolean matchesPair(RecursionSafeComparison<?> other) {
        return (this.first == other.first && this.second == other.second)
                || (this.second == other.first && this.first == other.second);
    }

    /**
     * Each thread keeps its own set of comparisons in progress, so concurrent comparisons on other
     * threads never short-circuit this one.
     */
    private static ThreadLocal<Set<RecursionSafeComparison<?>>> activeComparisons = new ThreadLocal<>();

    private static Set<RecursionSafeComparison<?>> getActiveSet() {
        Set<RecursionSafeComparison<?>> set = activeComparisons.get();
        if (set == null) {
            set = new HashSet<>();
            activeComparisons.set(set);
        }
        return set;
    }

    /**
     * Equality follows pair identity, ignoring order. Without a matching hashCode, the HashSet
     * keeps instances apart by object identity, and isInProgress scans the set linearly instead.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if ((obj == null) || !obj.getClass().equals(this.getClass())) {
            return false;
        }

        return matchesPair((RecursionSafeComparison<?>) obj);
    }

    /**
     * Returns whether the objects contained in {@code first} and {@code second} are equivalent.
     */
    public boolean isEquivalent() {
        if (this.first == this.second) {
            return true;
        }
        // if one is null but not both
        if ((this.first == null) != (this.second == null)) {
            return false;
        }

        // if both null
        if (this.first == null && this.second == null) {
            return true;
        }

        // If the same pair is already being compared further up this thread's call chain, assume
        // equality so a cycle ends instead of recursing forever.
        if (isInProgress(this)) {
            return true;
        }

        // The pair stays registered only while compareValues runs, and is removed even if it
        // throws.
        Set<RecursionSafeComparison<?>> set = getActiveSet();
        set.add(this);
        try {
            return compareValues(this.first, this.second);
        } finally {
            set.remove(this);
            // Clearing the thread-local once the outermost comparison finishes keeps the empty set
            // from lingering on pooled threads.
            if (set.size() == 0) {
                activeComparisons.remove();
            }
        }
    }

    private static boolean isInProgress(RecursionSafeComparison<?> cmp) {
        for (RecursionSafeComparison<?> other : getActiveSet()) {
            if (other.matchesPair(cmp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Perform whatever comparison operation is required for type {@code T}.
     */
    protected abstract boolean compareValues(T first, T second);
}
