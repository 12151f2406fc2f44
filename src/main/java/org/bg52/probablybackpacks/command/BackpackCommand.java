package org.bg52.probablybackpacks.command;

import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /bp opens the backpack in the main hand, the off hand or the back slot, in that order. Only players can run it.
 */
public class BackpackCommand implements CommandExecutor {

    private final BackpackGuiManager guiManager;

    public BackpackCommand(BackpackGuiManager guiManager) {
        this.guiManager = guiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can open a backpack.");
            return true;
        }
        // openBackpack sends its own message when no backpack is found.
        guiManager.openBackpack(player);
        return true;
    }
}
