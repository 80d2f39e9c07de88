/*
 * Exercises two pieces through JUnit: ClassOrderComparator, which the first test drives by sorting
 * a mixed list and by direct compare calls, and CombinedContext, which the second test builds from
 * three Name elements under separate keys and then probes with get, toString, fold, plus,
 * minusKey, equals and hashCode; the tests share only the static keys.
 */
package app;

import app.sorting.ClassOrderComparator;

import coroutines.context.CombinedContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import ordering.Sortable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The sorting and coroutine pieces. */
public class SortingAndContextTest {
    /**
     * Empty Sortable classes: the comparator sees only their class, so two different First
     * instances compare as 0.
     */
    static class First implements Sortable {}

    static class Second implements Sortable {}

    static class Unlisted implements Sortable {}

    @Test
    @SuppressWarnings("unchecked")
    public void comparatorPutsNullsFirstThenFollowsTheClassOrder() {
        First first = new First();
        Second second = new Second();
        Unlisted unlisted = new Unlisted();
        // Arrays.asList is used because List.of rejects null elements, and the null is part of
        // what gets sorted.
        List<Object> items = new ArrayList<>(Arrays.asList(second, null, unlisted, first));
        items.sort(new ClassOrderComparator(List.of(First.class, Second.class)));
        assertEquals(Arrays.asList(null, first, second, unlisted), items);
        ClassOrderComparator comparator = new ClassOrderComparator(List.of(Second.class));
        assertEquals(0, comparator.compare(first, new First()));
        // A null counts as smaller than any object, so a non-null first argument gives 1.
        assertEquals(1, comparator.compare(first, null));
        // First is absent from this comparator's list while Second is listed, so the unlisted
        // object ranks after and the result is 1.
        assertEquals(1, comparator.compare(first, second));
    }

    /**
     * An element whose toString is its text, so a context's toString and fold show which elements
     * it holds and in what order.
     */
    static final class Name extends AbstractCoroutineContextElement {
        private final String name;

        Name(CoroutineContext.Key<?> key, String name) {
            super(key);
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Each anonymous instance is a key of its own, so a, b and c never replace one another.
     */
    private static final CoroutineContext.Key<Name> A = new CoroutineContext.Key<>() {};
    private static final CoroutineContext.Key<Name> B = new CoroutineContext.Key<>() {};
    private static final CoroutineContext.Key<Name> C = new CoroutineContext.Key<>() {};

    @Test
    public void combinedContextLooksUpFoldsAndReplacesByKey() {
        Name a = new Name(A, "a");
        Name b = new Name(B, "b");
        Name c = new Name(C, "c");
        CombinedContext abc = new CombinedContext(new CombinedContext(a, b), c);
        assertSame(a, abc.get(A));
        assertEquals("[a, b, c]", abc.toString());
        assertEquals("abc", abc.fold("", (acc, element) -> acc + element));

        Name a2 = new Name(A, "a2");
        CoroutineContext replaced = abc.plus(a2);
        // Adding an element under an existing key drops the old one and appends the new one last,
        // so a2 ends up after c rather than in a's place.
        assertEquals("[b, c, a2]", replaced.toString());
        assertSame(a2, replaced.get(A));
        // Adding the empty context gives back the very same instance.
        assertSame(abc, abc.plus(kotlin.coroutines.EmptyCoroutineContext.INSTANCE));

        assertEquals("[b, c]", abc.minusKey(A).toString());
        assertEquals("[a, b]", abc.minusKey(C).toString());
        // Removing one of two elements leaves the other element itself, not a one-element
        // CombinedContext.
        assertSame(c, new CombinedContext(a, c).minusKey(A));
        CombinedContext ab = new CombinedContext(a, b);
        // Removing a key that is absent gives back the same instance.
        assertSame(ab, ab.minusKey(C));
        assertNull(ab.get(C));

        CombinedContext ba = new CombinedContext(b, a);
        // Equality ignores order: (a, b) and (b, a) are equal and hash alike.
        assertEquals(ab, ba);
        assertEquals(ab.hashCode(), ba.hashCode());
        // Name doesn't override equals, so an equal-looking Name is a different element and the
        // contexts differ.
        assertNotEquals(ab, new CombinedContext(a, new Name(B, "b")));
        assertNotEquals(ab, abc);
    }
}
