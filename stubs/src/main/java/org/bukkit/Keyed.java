// Stand-in for the Bukkit API: something with a namespaced key, such as a recipe.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
