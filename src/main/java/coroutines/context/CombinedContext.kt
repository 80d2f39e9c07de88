package coroutines.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Immutable context node: [element] is the rightmost entry and [left] holds every earlier one.
 * [left] is never EmptyCoroutineContext, because plus and minusKey collapse to a bare element
 * instead.
 */
class CombinedContext(
    val left: CoroutineContext,
    val element: Element
) : CoroutineContext, Serializable {

    /**
     * Returns the element with the given [key] from this context or `null`.
     */
    override operator fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            // Check from the right first, so the most recently added element with this key wins.
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The chain ends in a plain element, whose own get finishes the lookup.
                return next[key]
            }
        }
    }

    /**
     * Folds this context, starting with an [initial] value and applying [operation]
     * to the accumulator and each element; the elements on the left come first.
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    /**
     * Checks whether contexts contain all the same elements.
     */
    override fun equals(other: Any?): Boolean =
            this === other || other is CombinedContext && other.getSize() == getSize() && other.containsAll(this)

    /**
     * The hash is the sum of all element hashes, so it ignores order, matching equals.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    /**
     * Checks whether all elements in [other] are contained in this context.
     * Order of elements is not significant.
     * Time complexity is `O(n^2)`. (every element of [other] is [checked][get] for presence in this context)
     */
    private fun containsAll(other: CombinedContext): Boolean {
        var cur = other
        while (true) {
            // Every element of [other] must be present here with an equal value, not just the same
            // key.
            if (get(cur.element.key) != cur.element) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The end of a chain is always an Element, never EmptyCoroutineContext, so this
                // cast holds.
                next as Element
                return get(next.key) == next
            }
        }
    }

    private fun getSize(): Int {
        var current = this
        // Starts at 2 because the smallest chain holds [element] plus one plain element on the
        // left.
        var size = 2
        while (true) {
            current = current.left as? CombinedContext ?: return size
            size++
        }
    }

    override fun toString(): String =
        "[" + fold("") { acc, element -> if (acc.isEmpty()) element.toString() else "$acc, $element" } + "]"

    /**
     * Returns a context containing elements from this context and elements from  other [context].
     * The elements from this context with the same key as in the other one are dropped.
     */
    override operator fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyCoroutineContext) this else
        context.fold<CoroutineContext>(this) { acc, element -> with(acc.minusKey(element.key)) {
            // If removing the key empties the accumulator, the single element stands alone rather
            // than being wrapped.
            if (this === EmptyCoroutineContext)
                element
            else
                CombinedContext(this, element)
        }}

    /**
     * Returns a context containing elements from this context, but without an element with
     * the specified [key].
     */
    override fun minusKey(key: Key<*>): CoroutineContext {
        // A match at the right end drops this node and returns [left] unchanged.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Returning the same instance when nothing was removed lets callers detect "no change"
            // by identity.
            newLeft === left -> this
            // Collapse to the single element so that no node ever has an empty left side.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }
}
