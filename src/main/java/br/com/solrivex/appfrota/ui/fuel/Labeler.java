package br.com.solrivex.appfrota.ui.fuel;

/**
 * Gives the text a spinner shows for one item.
 */
interface Labeler<T> {
    String label(T item);
}
