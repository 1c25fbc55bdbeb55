/*
 * Lets a player list the stack they are holding. One copy of the item is shown in slot 22, with a
 * price button in slot 20, an amount button in slot 24 and a publish button in slot 40. Clicks on
 * the two buttons change the price or amount within configured or stack bounds and redraw their
 * labels. The publish button builds a listing of the chosen amount and passes it to
 * CommandPublish.publish. The stored stack is reduced only in the callback, and only when the
 * result reports success.
 */
package xyz.obvodex.marketplace.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

import xyz.obvodex.marketplace.api.MarketPlaceAPI;
import xyz.obvodex.marketplace.commands.CommandPublish;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.internal.MenuManager;
import xyz.obvodex.marketplace.menu.internal.PaginatedInventory;
import xyz.obvodex.marketplace.util.Helper;
import xyz.obvodex.marketplace.util.XMaterial;

public class PublishMenu extends PaginatedInventory {
  /**
   * Number of items to list; after each amount click it stays between 1 and the size of the stack
   * the menu was opened for.
   */
  private int amount = 1;
  /**
   * Listing price; after each price click it is clamped to the configured publish.price.min and
   * publish.price.max.
   */
  private double price = 0;
  private ItemStack item;
  /**
   * The stack the menu was opened for; at publish time it is compared with the player's held item,
   * and on success it is reduced by the listed amount.
   */
  private ItemStack original_item;

  public PublishMenu(ItemStack original_item) {
    this.original_item = original_item;
    // This display copy has amount 1, so changing its amount here leaves original_item's amount as
    // it was.
    this.item = original_item.clone();
    this.item.setAmount(1);
  }

  @Override
  public void setupItems() {
    // Every slot starts as filler; the buttons below then overwrite slots 20, 22, 24 and 40.
    for(int i = 0; i < getGUISize(); i++)
      inventory.setItem(i, MenuManager.blank);

    inventory.setItem(22, item);

    ItemStack priceButton = new ItemStack(Material.GOLD_NUGGET);

    // The lore lists the four click deltas, and the right-click lines negate the configured step,
    // so a money_small of 10 shows as a positive delta for a left click and a negative one for a
    // right click.
    Helper.setLore(priceButton, Arrays.asList(
        ConfigManager.getMessageFmt("publish.publish_menu.click")
            .format("{delta}", "+" + Helper.formatPrice(ConfigManager.getDouble("publish.publish_menu.money_small")))
            .colored(),
        ConfigManager.getMessageFmt("publish.publish_menu.shiftClick")
            .format("{delta}", "+" + Helper.formatPrice(ConfigManager.getDouble("publish.publish_menu.money_big")))
            .colored(),
        ConfigManager.getMessageFmt("publish.publish_menu.rightClick")
            .format("{delta}", Helper.formatPrice(-ConfigManager.getDouble("publish.publish_menu.money_small")))
            .colored(),
        ConfigManager.getMessageFmt("publish.publish_menu.shiftRightClick")
            .format("{delta}", Helper.formatPrice(-ConfigManager.getDouble("publish.publish_menu.money_big")))
            .colored()
    ));
    inventory.setItem(20, priceButton);

    ItemStack amountButton = new ItemStack(Material.STONE);
    Helper.setLore(amountButton, Arrays.asList(
        ConfigManager.getMessageFmt("publish.publish_menu.click")
            .format("{delta}", "+" + Helper.formatPrice(ConfigManager.getDouble("publish.publish_menu.amount_small")))
            .colored(),
        ConfigManager.getMessageFmt("publish.publish_menu.shiftClick")
            .format("{delta}", "+" + Helper.formatPrice(ConfigManager.getDouble("publish.publish_menu.amount_big")))
            .colored(),
        ConfigManager.getMessageFmt("publish.publish_menu.rightClick")
            .format("{delta}", Helper.formatPrice(-ConfigManager.getDouble("publish.publish_menu.amount_small")))
            .colored(),
        ConfigManager.getMessageFmt("publish.publish_menu.shiftRightClick")
            .format("{delta}", Helper.formatPrice(-ConfigManager.getDouble("publish.publish_menu.amount_big")))
            .colored()
    ));
    inventory.setItem(24, amountButton);


    ItemStack publishButton = XMaterial.GREEN_STAINED_GLASS_PANE.parseItem();
    Helper.setItemName(publishButton,
        ConfigManager.getStringColored("publish.publish_menu.publish")
    );
    inventory.setItem(40, publishButton);

    // These calls must come after slots 20, 24 and 40 are filled, because both methods read those
    // stacks back from the inventory.
    updatePrice();
    updateAmount();
  }

  @Override
  public void onClick(InventoryClickEvent event) {
    // Cancelling the click keeps the player from taking or moving any menu item.
    event.setCancelled(true);

    if(event.getSlot() == 20) {
      double i = 0;
      switch(event.getClick()) {
        case LEFT:
          i += ConfigManager.getDouble("publish.publish_menu.money_small");
          break;
        case SHIFT_LEFT:
          i += ConfigManager.getDouble("publish.publish_menu.money_big");
          break;
        case RIGHT:
          i -= ConfigManager.getDouble("publish.publish_menu.money_small");
          break;
        case SHIFT_RIGHT:
          i -= ConfigManager.getDouble("publish.publish_menu.money_big");
          break;
        default:
          break;
      }
      price += i;
      // The clamp is applied after adding the step: with a max of 1000, a price of 995 plus a
      // money_big of 10 gives 1005, which is stored as 1000, and right clicks stop at the min.
      price = Math.min(ConfigManager.getInt("publish.price.max"), Math.max(ConfigManager.getInt("publish.price.min"), price));
      updatePrice();
    }

    if(event.getSlot() == 24) {
      int i = 0;
      switch(event.getClick()) {
        case LEFT:
          // The compound assignment narrows the configured double to int, so a step of 2.5 adds 2.
          i += ConfigManager.getDouble("publish.publish_menu.amount_small");
          break;
        case SHIFT_LEFT:
          i += ConfigManager.getDouble("publish.publish_menu.amount_big");
          break;
        case RIGHT:
          i -= ConfigManager.getDouble("publish.publish_menu.amount_small");
          break;
        case SHIFT_RIGHT:
          i -= ConfigManager.getDouble("publish.publish_menu.amount_big");
          break;
        default:
          break;
      }
      amount += i;
      // The amount is bounded by the original stack: 15 of a 16-item stack plus 10 becomes 16, and
      // right clicks never take it below 1.
      amount = Math.min(original_item.getAmount(), Math.max(1, amount));
      updateAmount();
    }

    if(event.getSlot() == 40) {
      // Publishing is aborted if the held item no longer equals the stack the menu was opened
      // with.
      if(!original_item.equals(player.getItemInHand())) {
        Helper.sendMessage(player, ConfigManager.getString("publish.invaliditem"));
        close();
        return;
      }
      // The listing is a clone carrying the chosen amount; original_item is not changed until the
      // publish result arrives.
      ItemStack listing = original_item.clone();
      listing.setAmount(amount);

      close();
      CommandPublish.publish(player, listing, price, new ArrayList<>(), result -> {
        if(result.isSuccess()) {
          original_item.setAmount(original_item.getAmount() - amount);
          // The hand is cleared once the whole stack has been listed, e.g. listing 16 of 16 leaves
          // 0.
          if(original_item.getAmount() <= 0) player.setItemInHand(null);
        }
      });
    }
  }

  public void updatePrice() {
    ItemStack item = inventory.getItem(20);
    // The nugget's stack size mirrors the whole-number price, bounded to 1 up to the max stack
    // size: 12.7 shows 12, 0 shows 1, and 500 shows the max stack size.
    item.setAmount(Math.min(item.getMaxStackSize(), Math.max(1, (int) Math.floor(price))));
    inventory.setItem(20, Helper.setItemName(item, ConfigManager
        .getMessageFmt("menu.confirm.price")
        .format("{price}", Helper.formatPrice(price))
        .colored()
    ));

    // The publish button's lore shows the tax that MarketPlaceAPI.getPublishingTax gives for the
    // current price, so it is rebuilt on every price change.
    List<String> lorePercent = ConfigManager
        .getArrayFmt("publish.publish_menu.tax")
        .priceFormat("{amount}", MarketPlaceAPI.getPublishingTax(player, price))
        .colored();

    Helper.setLore(inventory.getItem(40), lorePercent);
  }

  public void updateAmount() {
    // Both the displayed item and the amount button show the chosen amount as their stack size.
    inventory.getItem(22).setAmount(amount);
    ItemStack item = inventory.getItem(24);
    item.setAmount(amount);
    inventory.setItem(24, Helper.setItemName(item, ConfigManager
        .getMessageFmt("publish.publish_menu.amount")
        .format("{amount}", Helper.formatPrice(amount))
        .colored()
    ));
  }
}
