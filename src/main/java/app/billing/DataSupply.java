/*
 * Key-to-value lookup that field transforms and resolvers read row data from.
 */
package app.billing;

public interface DataSupply<V> {
   V get(String key);
}
