package au.com.melmeren.lang;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares the equivalence of objects on the basis of their structural contents.
 *
 * <p>Comparing a type with a {@code deepEquals} method should be done by comparing each value
 * in the current object that is related to equality with the value in the object passed as
 * a parameter. This should be done by calling the static {@code deepEqualsAny} method on each
 * of the items, which will ensure any complex type is tested by way of it's {@code deepEquals}
 * method.
 */
public final class DeepEquals {
    /**
     * Returns a safe comparison between the two objects of the given type.
     */
    public static <T> boolean isEqualValue(final T one, final T other) {
        // Guards against cycles only while equals is running; nulls and identical references never
        // reach compareValues.
        return new RecursionSafeComparison<T>(one, other) {

            @Override
            protected boolean compareValues(T first, T second) {
                return first.equals(second);
            }
        }.isEquivalent();
    }

    /**
     * Returns true if both objects are equal, including in the case where both are null.
     *
     * <p>If either one of the objects is null and the other is not, or if both are not-null but unequal,
     * the method returns false.
     */
    public static boolean isNullSafeEqual(Object one, Object other) {
        return one == other
                || ((one != null) && (other != null) && (one.equals(other)));
    }

    /**
     * Returns boolean answer to equality.
     */
    public static boolean deepEqualsAny(Object one, Object other) {
        // Dispatch is by the runtime types of both arguments. A Set compared with a List falls
        // through to plain equals.
        if ((one instanceof Set) && (other instanceof Set)) {
            return setsEqual((Set) one, (Set) other);
        }
        if ((one instanceof List) && (other instanceof List)) {
            return listsEqual((List) one, (List) other);
        }
        if ((one instanceof Map) && (other instanceof Map)) {
            return mapsEqual((Map) one, (Map) other);
        }
        // Numbers of different boxed types compare by double value, so Integer 1 equals Long 1L
        // and Double 1.0. Long values beyond 2^53 can round to the same double. NaN never equals
        // NaN here.
        if ((one instanceof Number) && (other instanceof Number)) {
            return ((Number) one).doubleValue() == ((Number) other).doubleValue();
        }

        return (one == null && other == null) || ((one != null) && one.equals(other));
    }

    /**
     * Equality comparison of the consistuent elements of the two sets.
     *
     * <p>Elements are looped through and checked against the other set and then removed once
     * a match is found to handle any possible wrinkles relating to re-ordering of the {@code Set}.
     */
    public static <T> boolean setsEqual(Set<T> first, Set<T> second) {
        // if both null
        if (first == null && second == null) {
            return true;
        }
        // if one is null but not both
        if ((first == null) != (second == null)) {
            return false;
        }
        // if the sizes are different
        if (first.size() != second.size()) {
            return false;
        }

        // The size check above runs before the cycle guard, so sets of different sizes fail
        // without deep comparison.
        return new RecursionSafeComparison<Set<T>>(first, second) {

            @Override
            protected boolean compareValues(Set<T> firstSet, Set<T> secondSet) {
                // copy the second set so that each match found can be removed from it
                Set<T> copySecond = new HashSet<>(secondSet);
                // Each left value takes one deep-equal right value still in the copy and removes
                // it. A left value with none left over means the sets differ.
                for (T leftValue : firstSet) {
                    boolean matched = false;
                    for (Iterator<T> right = copySecond.iterator(); right.hasNext(); ) {
                        if (deepEqualsAny(leftValue, right.next())) {
                            right.remove();
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        return false;
                    }
                }

                return copySecond.isEmpty();
            }
        }.isEquivalent();
    }


    /**
     * Returns whether two lists are equal in order and value.
     *
     * <p>This uses this class's own deep equality check, so serves as an exemplar for other
     * classes using it recursively to compare child lists.
     */
    public static <T> boolean listsEqual(List<T> one, List<T> two) {
        // Null lists are handled by isEquivalent: both null is true, and exactly one null is
        // false.
        return new RecursionSafeComparison<List<T>>(one, two) {
            @Override
            protected boolean compareValues(List<T> first, List<T> second) {
                if (first.size() != second.size()) {
                    return false;
                }

                for (int i = 0; i < first.size(); i++) {
                    if (!deepEqualsAny(first.get(i), second.get(i))) {
                        return false;
                    }
                }

                return true;
            }
        }.isEquivalent();
    }

    /**
     * Returns whether two maps are equal in keys and values.
     */
    public static <TK, TV> boolean mapsEqual(Map<TK, TV> one, Map<TK, TV> two) {
        return new RecursionSafeComparison<Map<TK, TV>>(one, two) {
            @Override
            protected boolean compareValues(Map<TK, TV> first, Map<TK, TV> second) {
                if (first.size() != second.size()) {
                    return false;
                }

                // For each key, any deep-equal key in the other map with a deep-equal value
                // matches; a deep-equal key with another value lets later keys be tried. The cost
                // is quadratic in map size.
                for (Map.Entry<TK, TV> firstEntry : first.entrySet()) {
                    TK firstKey = firstEntry.getKey();
                    TV firstValue = firstEntry.getValue();

                    boolean found = false;
                    for (Map.Entry<TK, TV> secondEntry : second.entrySet()) {
                        TK secondKey = secondEntry.getKey();
                        TV secondValue = secondEntry.getValue();
                        if (deepEqualsAny(firstKey, secondKey) && deepEqualsAny(firstValue, secondValue)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
                return true;
            }
        }.isEquivalent();
    }

    /**
     * Compares in iteration order with plain equals, not deep equality. Null collections throw.
     */
    public static boolean collectionsEqual(Collection<?> one, Collection<?> two) {
        Object[] array1 = one.toArray();
        Object[] array2 = two.toArray();

        if (array1.length != array2.length) {
            return false;
        }

        for (int i = 0; i < array1.length; i++) {
            if(!isNullSafeEqual(array1[i], array2[i])) {
                return false;
            }
        }
        return true;
    }
}
