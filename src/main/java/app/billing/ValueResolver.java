/*
 * Maps a DataSupply whose type argument extends K to a value of type V.
 */
package app.billing;

public interface ValueResolver<K, V> {
   V resolve(DataSupply<? extends K> supply);
}
