// Stand-in for Ably's PaginatedResult: a single page holding every item.
package io.ably.lib.types;

/**
 * Unlike Ably's PaginatedResult, this has no next or hasNext.
 */
public class PaginatedResult<T> {
    private final T[] items;

    public PaginatedResult(T[] items) {
        this.items = items;
    }

    public T[] items() {
        return items;
    }
}
