// Stand-in for the Bukkit API: the sounds that the plug-in plays. Sounds are for game clients, so nothing plays them.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK, ENTITY_ITEM_PICKUP
}
