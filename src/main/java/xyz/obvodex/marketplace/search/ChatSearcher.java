/*
 * Runs a one-message chat search for market listings. startSearch sends the prompt, schedules a
 * timeout and stores a SearchTask under the player's UUID. The next chat message is taken as the
 * answer: the cancel word reopens SearchMenu, and any other text becomes a LIKE filter on item
 * name or lore whose results open in a ResultMenu. While the entry exists, commands are blocked
 * and the prompt is re-sent, and quitting cancels the timeout. Chat events arrive off the main
 * thread, so menu and scheduler work is passed to Helper.sync.
 */
package xyz.obvodex.marketplace.search;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.ResultMenu;
import xyz.obvodex.marketplace.menu.SearchMenu;
import xyz.obvodex.marketplace.util.Helper;

public class ChatSearcher implements Listener {
    /**
     * An entry exists from startSearch until the answer, the cancel word, the timeout or a quit
     * removes it. Async chat events read it while main-thread tasks change it.
     */
    public static Map<UUID, SearchTask> chatSearch = new ConcurrentHashMap<>();

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        // Taken out at once, so a second message sent quickly starts no second search.
        SearchTask searchInfo = chatSearch.remove(e.getPlayer().getUniqueId());
        if(searchInfo == null){
            return;
        }else{
            // Cancelling the event keeps the answer out of public chat.
            e.setCancelled(true);
        }

        // The comparison ignores case, so "CANCEL" matches a configured "cancel".
        if(e.getMessage().equalsIgnoreCase(ConfigManager.getString("chatsearch.cancel"))){
            Helper.sync(() -> {
                // Stops the pending timeout task so it does not fire later for a search that has
                // already ended.
                Bukkit.getScheduler().cancelTask(searchInfo.task);
                chatSearch.remove(e.getPlayer().getUniqueId());
                Helper.sendMessage(e.getPlayer(), ConfigManager.getString("chatsearch.cancelled"));
                new SearchMenu().open(e.getPlayer());
            });
            return;
        }

        Helper.sync(() -> {
                // onlyOnSale keeps listings with no buyer, not cancelled and not yet expired.
                MarketPlaceQuery mpQuery = new MarketPlaceQuery().onlyOnSale();
                if(!ConfigManager.getBoolean("misc.showOwnItems")){
                    mpQuery.notSellerUUID(e.getPlayer().getUniqueId());
                }

                switch (searchInfo.type){
                    case LORE:
                        // Wrapping the text in % matches it anywhere in the lore, e.g. "Asp"
                        // matches "Fire Aspect II"; the text is bound as a statement parameter,
                        // not spliced into the SQL.
                        mpQuery.likeItemLore("%"+e.getMessage()+"%");
                        break;
                    case NAME:
                        mpQuery.likeItemName("%"+e.getMessage()+"%");
                        break;
                }
                // The menu title is the configured format with {search} replaced by the player's
                // message.
                new ResultMenu(mpQuery, ConfigManager.getMessageFmt("menu.marketplace.title").format("{search}",e.getMessage()).build()).open(e.getPlayer());
                Bukkit.getScheduler().cancelTask(searchInfo.task);
                chatSearch.remove(e.getPlayer().getUniqueId());
        });
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent e) {
        // Uses get, not remove, so a command does not end the search; it is blocked and the prompt
        // is shown again.
        SearchTask searchInfo = chatSearch.get(e.getPlayer().getUniqueId());
        if(searchInfo == null){
            return;
        }else{
            e.setCancelled(true);
        }
        // The key is built from the type, e.g. NAME gives "chatsearch.name", the same prompt
        // startSearch sends.
        Helper.sendMessage(e.getPlayer(), ConfigManager.getString("chatsearch."+searchInfo.type.name().toLowerCase()));
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        if(chatSearch.containsKey(e.getPlayer().getUniqueId())){
            // Cancels the timeout so it does not run for a player who has left.
            Bukkit.getScheduler().cancelTask(chatSearch.get(e.getPlayer().getUniqueId()).task);
        }
        chatSearch.remove(e.getPlayer().getUniqueId());
    }

    /**
     * The task is scheduled before the entry is stored because its id only exists after
     * runTaskLater; a second call for the same player replaces the stored entry.
     */
    public static void startSearch(Player p, SearchTask.SearchType type){
        // Ends the search once the configured timeout has passed without an answer
        BukkitRunnable task = new BukkitRunnable() {
            final Player target = p;
            @Override
            public void run() {
                // The check stops a search that already ended from getting a second "cancelled"
                // message.
                if(ChatSearcher.chatSearch.containsKey(target.getUniqueId())){
                    ChatSearcher.chatSearch.remove(target.getUniqueId());
                    Helper.sendMessage(target, ConfigManager.getString("chatsearch.cancelled"));
                }
            }
        };
        // Bukkit delays are in ticks, 20 per second, so a timeout of 30 seconds becomes 600 ticks.
        task.runTaskLater(MarketPlace.getInstance(), ConfigManager.getLong("chatsearch.timeout_seconds") * 20);
        Helper.sendMessage(p, ConfigManager.getString("chatsearch."+type.name().toLowerCase()));
        SearchTask searchTask = new SearchTask(type, task.getTaskId());
        chatSearch.put(p.getUniqueId(),searchTask);
    }

    /**
     * Pairs the search type with the timeout's scheduler id, so the answer, the cancel word and a
     * quit can each stop that timeout.
     */
    public static class SearchTask {
        protected SearchType type;
        protected int task;

        public SearchTask(SearchType type, int task) {
            this.type = type;
            this.task = task;
        }

        public enum SearchType{
            LORE,
            NAME
        }
    }
}
