package com.elvovia.ad;

/**
 * A view paired with the tag that picks its icon.
 */
final class TaggedIcon<T, V> {
    final T tag;
    final V view;

    private TaggedIcon(T tag, V view) {
        this.tag = tag;
        this.view = view;
    }

    static <T, V> TaggedIcon<T, V> of(T tag, V view) {
        return new TaggedIcon<>(tag, view);
    }
}
