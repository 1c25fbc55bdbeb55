package xyz.obvodex.marketplace.logs;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Bukkit;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;

public class MarketPlaceLogger {
  /**
   * Static, so the file is shared by every instance and set only by the first enabled constructor.
   */
  private static File log;
  
  private static boolean enabled;
  
  private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy [kk:mm:ss]");
  
  public MarketPlaceLogger(String file, boolean enabled) {
    // The flag is overwritten on each construction, even when the file is already set.
    MarketPlaceLogger.enabled = enabled;
    if (!enabled)
      return; 
    if (log != null)
      return; 
    log = new File(file);
    try {
      log.createNewFile();
    } catch (Exception e) {
      MarketPlace.getInstance().getLogger().warning("Error initializing log file:");
      e.printStackTrace();
    } 
  }
  
  public static void writeString(String message) {
    // The console echo depends only on logs.console, not on the enabled flag.
    if (ConfigManager.getBoolean("logs.console"))
      MarketPlace.getInstance().getLogger().info("[MarketPlace Log] " + message); 
    if (!enabled)
      return; 
    // The file is written off the main thread. Each call opens in append mode and closes, and
    // the shared formatter is used by one task at a time. kk prints hours 1–24, so midnight shows
    // as 24.
    Bukkit.getScheduler().runTaskAsynchronously(MarketPlace.getInstance(), () -> {
          try (FileWriter fw = new FileWriter(log, true)) {
            synchronized (FORMAT) {
              fw.append(FORMAT.format(new Date()) + " " + message + "\n");
            }
          } catch (Exception e) {
            e.printStackTrace();
          } 
        });
  }
}
