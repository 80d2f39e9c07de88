/*
 * Orders Sortable objects by where their runtime class first appears in a caller-supplied list of
 * classes, for any API that sorts with a Comparator.
 */
package app.sorting;

import kotlin.jvm.internal.Intrinsics;

import ordering.Sortable;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class ClassOrderComparator implements Comparator {
    public final List order;

    public ClassOrderComparator(List order) {
        // A null list is rejected here. The reference is kept rather than copied, so later changes
        // to the list change the ordering.
        Intrinsics.checkNotNullParameter(order, "order");
        this.order = order;
    }

    /** Nulls sort first; otherwise the class that appears first in {@link #order} sorts first. */
    @Override
    public final int compare(Object obj, Object obj2) {
        Sortable first = (Sortable) obj;
        Sortable second = (Sortable) obj2;
        if (first != null || second != null) {
            if (first != null) {
                if (second != null) {
                    Class firstClass = first.getClass();
                    Class secondClass = second.getClass();
                    if (firstClass.equals(secondClass)) {
                        return 0;
                    }
                    // Scans for the first entry equal to either exact class; a subclass does not
                    // match its superclass's entry. Example: with order [A, B], compare(b, a)
                    // stops at A, which is the second class, and returns 1, so a sorts first.
                    Iterator it = order.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            obj = null;
                            break;
                        }
                        obj = it.next();
                        Class entry = (Class) obj;
                        if (Intrinsics.areEqual(entry, firstClass) || Intrinsics.areEqual(entry, secondClass)) {
                            break;
                        }
                    }
                    if (Intrinsics.areEqual(obj, firstClass)) {
                        return -1;
                    }
                    // Also reached when neither class is listed, since obj is then null.
                    return 1;
                }
                return 1;
            }
            return -1;
        }
        return 0;
    }
}
