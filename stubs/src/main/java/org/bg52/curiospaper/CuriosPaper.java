// Stand-in for CuriosPaper: the accessory plug-in, enabled before ProbablyBackpacks, which depends on it.
package org.bg52.curiospaper;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bukkit.plugin.java.JavaPlugin;

public class CuriosPaper extends JavaPlugin {
    private static CuriosPaper instance;
    private CuriosPaperAPI api;

    public static CuriosPaper getInstance() {
        return instance;
    }

    public CuriosPaperAPI getCuriosPaperAPI() {
        return api;
    }

    /** Enabled again after a disable, it keeps its API, and with it what players wear. */
    @Override
    public void onEnable() {
        instance = this;
        if (api == null) {
            api = new CuriosPaperAPI(this);
        }
        getServer().getPluginManager().registerEvents(api, this);
    }
}
