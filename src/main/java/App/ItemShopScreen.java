/*
 * Builds a shop list and a bottom status panel, then turns selections into purchases, sales,
 * repairs and refills. The list mixes item rows, which carry an id of 0 or more, with service rows
 * that carry -1, -456, -457 or -458. setBounds must build the menu before paint or input can do
 * anything, because every other method checks menu for null first. Key and pointer input both pass
 * through handleSelection, which may open a modal quantity loop or chained ChoiceDialogs. These
 * change the shared counts and money stat 0 and can rebuild the screen through context.setCurrent.
 * GameCanvas.gameMode limits which rows may be chosen and is advanced after some purchases.
 */
package App;

import javax.microedition.lcdui.Graphics;
import unnamed.BitmapFont;
import unnamed.Element;
import unnamed.ShopItem;

public final class ItemShopScreen extends Screen {
   /**
    * Stays null until setBounds builds it; each method that reads it checks for null first, or
    * runs inside a catch.
    */
   ListMenu menu = null;
   private BitmapFont textFont;
   /**
    * The panel's top edge and its height, recomputed on each setBounds; paint draws the tip,
    * detail and money lines inside this panel.
    */
   private int panelY;
   private int panelHeight;
   private String moneyText;
   private String detailText;
   /**
    * tipX is where the scrolling tip text starts on the left, and tipWidth is where it ends on the
    * right; both drop by one on each setState call once tipDelay reaches zero.
    */
   private int tipX;
   private int tipWidth;
   private int tipDelay;
   private String tipText;
   /**
    * Text from inventory.describe(), used as the tip for the -457 row; it is reset to empty on
    * each setBounds and filled only when a repair cost is pending.
    */
   private String ownedText = "";
   private ItemRenderer lockedListener = new RowValuePainter(this);
   private ItemRenderer unlockedListener = new RowPainter(this);
   /**
    * handleSelection indexes this array with the sendMessage result: index 0 when the result is 0,
    * index 1 otherwise.
    */
   private MenuAction[] actions = new MenuAction[]{new ScoreAwardAction(this), new TimeAwardAction(this)};
   GameWorld owner;
   int topOffset;

   public ItemShopScreen(ScreenContext context, GameWorld owner) {
      super(context);
      this.label = MainApp.main.textTable.getText(110);
      this.textFont = context.game.scrollTextRenderer;
      this.owner = owner;
      // Half the gap between the menu line height and boltHeight, so a bolt can be centred on a
      // menu line; for example, a line height of 16 and a bolt height of 10 give 3.
      this.topOffset = (GameCanvas.instance.menuTextRenderer.lineHeight() - GameCanvas.instance.boltHeight) / 2;
      context.register(this, 1);
   }

   private void refreshStatus() {
      // The money line always reads stat 0. The detail line shows the count held for the row under
      // the cursor, or stays empty for service rows, whose ids are negative.
      this.moneyText = MainApp.main.textTable.getText(200) + ": $" + MainApp.main.gameRenderer.stats.getStat(0);

      try {
         if(this.menu.states[this.menu.cursor] >= 0) {
            this.detailText = MainApp.main.textTable.getText(201) + " " + MainApp.main.gameRenderer.counts[this.menu.states[this.menu.cursor]];
         } else {
            this.detailText = "";
         }

         // Text 417 is added only for rows whose capacity is not Integer.MIN_VALUE. Any exception
         // raised while reading the cursor row, for instance before the menu exists, leaves the
         // detail line empty.
         if(this.context.game.gameRenderer.store.capacityOf(this.menu.states[this.menu.cursor]) != Integer.MIN_VALUE) {
            this.detailText = this.detailText + MainApp.main.textTable.getText(417);
         }
      } catch (Exception e) {
         this.detailText = "";
      }

   }

   /**
    * Either restarts the tip near the left of the panel after a 20-step pause, or starts it off
    * the right edge at x 220 with no pause. A null or empty text clears the tip, so paint skips
    * it.
    */
   private void showTip(String text, boolean fromStart) {
      this.tipText = text;
      if(this.tipText != null && this.tipText.length() > 0) {
         this.tipX = fromStart?20:220;
         // tipWidth holds the x of the text's right end. For example, a 100-pixel text started
         // from the left gives tipX 20 and tipWidth 120, so it scrolls fully out after the 20-step
         // pause plus 120 more steps.
         this.tipWidth = this.tipX + this.textFont.stringWidth(this.tipText, -1, -1);
         this.tipDelay = fromStart?20:0;
      } else {
         this.tipText = null;
      }

   }

   public final void setBounds(int x, int y, int width, int height) {
      // The panel holds three text lines plus 12 pixels of padding above and 12 below; a line
      // height of 14 gives 66, and the panel sits at the bottom of the given area.
      this.panelHeight = 3 * this.textFont.lineHeight() + 12 + 12;
      this.panelY = y + height - this.panelHeight;
      // count starts at 2 for the first heading and the -456 row. A pending repair or refill cost
      // adds a second heading, plus one row for each cost that is above zero.
      int count = 2;
      this.ownedText = "";
      PlayerInventory inventory;
      (inventory = GameCanvas.instance.gameRenderer.store).buildSummary();
      int pendingCost;
      if((pendingCost = inventory.repairCost()) > 0 || inventory.totalCost > 0) {
         ++count;
         if(pendingCost > 0) {
            ++count;
            this.ownedText = inventory.describe();
         }

         if(inventory.totalCost > 0) {
            ++count;
         }
      }

      // count is passed to both list calls, and slots 0 to count-1 are then overwritten here, so
      // the arrays returned must be at least that long.
      String[] labels = MainApp.main.levelData.listNames(null, false, (byte)3, (byte)3, count);
      int[] ids = MainApp.main.levelData.listIds(null, (byte)3, (byte)3, count);
      ids[0] = -1;
      labels[0] = this.context.game.textTable.getText(2005);
      ids[1] = -456;
      labels[1] = this.context.game.textTable.getText(2006);
      // The service rows are placed in the same order as count was built. With both costs pending
      // the ids are -1, -456, -1, -457, -458; with only a refill cost, the -458 row takes slot 3.
      if(pendingCost > 0 || inventory.totalCost > 0) {
         ids[2] = -1;
         labels[2] = this.context.game.textTable.getText(410);
         int index = 3;
         if(pendingCost > 0) {
            ids[3] = -457;
            labels[3] = this.context.game.textTable.getText(411);
            ++index;
         }

         if(inventory.totalCost > 0) {
            ids[index] = -458;
            labels[index] = this.context.game.textTable.getText(418);
         }
      }

      // The menu is built only when the two arrays are non-empty and the same length; otherwise
      // menu keeps its previous value, which on first use is null.
      if(labels != null && labels.length > 0 && ids != null && ids.length > 0 && labels.length == ids.length) {
         String[] prices = new String[labels.length];

         for(int i = 0; i < labels.length; ++i) {
            if(ids[i] >= 0) {
               prices[i] = "$" + LevelData.prices[ids[i]];
            } else {
               prices[i] = "";
            }
         }

         // The cost prices follow the same slot logic as the labels above, so each cost lines up
         // with its own service row.
         if(pendingCost > 0 || inventory.totalCost > 0) {
            int index = 3;
            if(pendingCost > 0) {
               ++index;
               prices[3] = "$" + pendingCost;
            }

            if(inventory.totalCost > 0) {
               prices[index] = "$" + inventory.totalCost;
            }
         }

         // Item rows get one renderer when their capacity is Integer.MIN_VALUE and the other
         // renderer when it is not. Rows with negative ids get none.
         ItemRenderer[] listeners = new ItemRenderer[ids.length];

         for(int i = 0; i < labels.length; ++i) {
            listeners[i] = null;
            if(ids[i] >= 0) {
               if(inventory.capacityOf(ids[i]) == Integer.MIN_VALUE) {
                  listeners[i] = this.lockedListener;
               } else {
                  listeners[i] = this.unlockedListener;
               }
            }
         }

         // The list fills the full 240-pixel width and stops where the bottom panel begins.
         this.menu = new ListMenu(0, y, 240, height - this.panelHeight, labels, prices, ids, null, listeners);
      }

      this.refreshStatus();

      // Chooses the first tip from the row under the cursor, using the same rules as the
      // cursor-change block at the end of handleSelection. Any exception here only means no tip is
      // set.
      try {
         if(this.menu != null && this.menu.states[this.menu.cursor] >= 0) {
            this.showTip(MainApp.main.levelData.descriptions[this.menu.states[this.menu.cursor]], true);
         } else if(this.menu.states[this.menu.cursor] == -456) {
            this.showTip(MainApp.main.textTable.getText(302), true);
         } else if(this.menu.states[this.menu.cursor] == -457) {
            this.showTip(this.ownedText, true);
         } else if(this.menu.states[this.menu.cursor] == -458) {
            this.showTip(GameCanvas.instance.textTable.getText(419) + " " + inventory.summary + ".", true);
         }
      } catch (Exception e) {
         ;
      }

      System.gc();
   }

   public final void paint(Graphics graphics, int x, int y, int width, int height) {
      if(this.menu != null) {
         this.menu.paint();
      }

      ListMenu.drawFrame(this.context.game, graphics, 0, this.panelY, 240, this.panelHeight);
      int lineY = this.panelY + 12;
      // Text is clipped to the area left of the head image, which is drawn at x 196.
      int textWidth = 195 - this.context.game.headWidth;
      if(this.tipText != null) {
         this.textFont.drawText(graphics, this.tipX, lineY, 20, lineY, textWidth, this.textFont.lineHeight(), this.tipText, -1, -1, false);
      }

      int detailY = lineY + this.textFont.lineHeight();
      this.textFont.drawText(graphics, 20, detailY, 20, detailY, textWidth, this.textFont.lineHeight(), this.detailText, -1, -1, true);
      int moneyY = detailY + this.textFont.lineHeight();
      this.textFont.drawText(graphics, 20, moneyY, 20, moneyY, textWidth, this.textFont.lineHeight(), this.moneyText, -1, -1, true);
      if(this.menu != null) {
         int iconId;
         // Maps the cursor row to an icon: -456 and -458 share icon 100, and -457 uses icon 29.
         // Item rows use their own id, and rows with id -1 stay negative, so no icon is drawn for
         // them.
         if((iconId = this.menu.states[this.menu.cursor]) == -456 || iconId == -458) {
            iconId = 100;
         }

         if(iconId == -457) {
            iconId = 29;
         }

         if(iconId >= 0) {
            int iconY = this.panelY + (this.panelHeight - this.context.game.headHeight) / 2;
            graphics.setClip(196 + this.context.game.headOffsetX, iconY + this.context.game.headOffsetY, this.context.game.headWidth, this.context.game.headHeight);
            graphics.drawImage(this.context.game.headImage, 196 + this.context.game.headOffsetX, iconY + this.context.game.headOffsetY, 0);
            this.context.game.levelData.drawIcon(graphics, 196, iconY, iconId);
         }

         // pointerHeld is set whenever the selected row's y is below 0 or at 160 or more.
         GameCanvas.instance.pointerHeld = this.menu.selectedY < 0 || this.menu.selectedY >= 160;
      }

   }

   /**
    * Lists the offers found in the five slots of menuTable and, on a confirmed choice, sends a
    * message for the chosen item. The result of sendMessage picks which action receives the price.
    */
   public final void showItemList() {
      Element table = this.context.game.menuTable;
      int count = 0;

      for(byte slot = 0; slot < 5; ++slot) {
         if(table.findItem(slot) != null) {
            ++count;
         }
      }

      if(count > 0) {
         // labels has one extra entry at index count for the closing option, text 208. That entry
         // stays out of the sort and is the only choice whose index is not below items.length.
         String[] labels = new String[count + 1];
         ShopItem[] items = new ShopItem[count];
         int index = 0;

         for(byte slot = 0; slot < 5; ++slot) {
            ShopItem item;
            if((item = table.findItem(slot)) != null) {
               items[index] = item;
               labels[index] = "" + items[index].price + "$ " + this.context.game.textTable.getText(2007) + " " + items[index].sum;
               ++index;
            }
         }

         labels[count] = this.context.game.textTable.getText(208);

         // sort by price, keeping the labels in step
         for(int i = 0; i < items.length - 1; ++i) {
            for(int k = i + 1; k < items.length; ++k) {
               if(items[i].price > items[k].price) {
                  ShopItem item = items[i];
                  items[i] = items[k];
                  items[k] = item;
                  String label = labels[i];
                  labels[i] = labels[k];
                  labels[k] = label;
               }
            }
         }

         ChoiceDialog dialog = new ChoiceDialog(this.context.game.textTable.getText(2008), labels, 0, true, 6, -1, count, true);
         int choice = dialog.show(null, null);
         dialog.close();
         System.gc();
         // Picking the closing entry returns count, which equals items.length, so nothing else
         // happens.
         if(choice < items.length) {
            String message = GameCanvas.replace(this.context.game.textTable.getText(2010), this.context.game.textTable.getText(2002), items[choice].sum);
            String[] options = new String[]{this.context.game.textTable.getText(2011), this.context.game.textTable.getText(2012)};
            ChoiceDialog confirm = new ChoiceDialog(message, options, 0, true, 2, 0, 1, true);
            int answer = confirm.show(null, null);
            confirm.close();
            System.gc();
            // Answer 0 is the first option, text 2011.
            if(answer == 0) {
               this.actions[this.context.game.sendMessage(items[choice].id, 3, 0, "") == 0?0:1].apply(items[choice].price);
            }
         }
      } else {
         // With no offers found, only a single-option notice is shown.
         ChoiceDialog dialog = new ChoiceDialog(this.context.game.textTable.getText(2008), new String[]{this.context.game.textTable.getText(3)}, 0, true, 1, 0, -1, true);
         dialog.show(null, null);
         dialog.close();
      }

   }

   /**
    * Both input paths pass in the cursor as it was before the input, so handleSelection can tell
    * whether the cursor moved.
    */
   public final void handlePointer(int x, int y) {
      if(this.menu != null) {
         this.handleSelection(this.menu.cursor, this.menu.handlePointer(x, y));
      }

   }

   /**
    * Runs on every key event. Besides passing the key to the menu, each call moves the tip one
    * step, or counts down its pause first.
    */
   public final void setState(int keyCode) {
      if(this.menu != null) {
         this.handleSelection(this.menu.cursor, this.menu.handleKey(keyCode));
      }

      if(this.tipText != null) {
         if(this.tipDelay > 0) {
            --this.tipDelay;
         } else {
            --this.tipX;
            --this.tipWidth;
            // When the text's right end passes x 0, the tip restarts from the right edge with no
            // pause.
            if(this.tipWidth <= 0) {
               this.showTip(this.tipText, false);
               return;
            }
         }
      }

   }

   private void handleSelection(int previousCursor, int selected) {
      // In some game modes only one row may be chosen: mode 8 allows only id 18, mode 102 only id
      // 12 and mode 109 only id 22. Modes 10 and 104 block every choice. Blocked choices become -1
      // and only the cursor-change handling runs.
      if(GameCanvas.gameMode == 8 && selected >= 0 && this.menu.states[selected] != 18) {
         selected = -1;
      }

      if(GameCanvas.gameMode == 10) {
         selected = -1;
      }

      if(GameCanvas.gameMode == 102 && selected >= 0 && this.menu.states[selected] != 12) {
         selected = -1;
      }

      if(GameCanvas.gameMode == 104) {
         selected = -1;
      }

      if(GameCanvas.gameMode == 109 && selected >= 0 && this.menu.states[selected] != 22) {
         selected = -1;
      }

      if(selected >= 0) {
         // Item rows open a modal loop that runs until the player confirms (result 1) or cancels
         // (result 2); nothing else on this screen runs until the loop ends.
         if(this.menu.states[selected] >= 0) {
            ItemInfoPanel session = new ItemInfoPanel(this.menu.states[selected]);
            session.game.prepare();
            session.game.flushGraphics();
            session.game.setBusy(false);
            session.game.resetKeys();
            boolean done = false;
            int result;

            do {
               session.game.beginFrame();
               int keyStates = session.game.getKeyStates();
               // touches on the amount bar and the soft keys count as key presses
               int pointerKeys = 0;
               int pointerX = session.game.pointerX;
               int pointerY = session.game.pointerY;
               // A held pointer on the amount bar works like a key press: the left half sets bit 4
               // to lower the quantity and the right half sets bit 32 to raise it. barY repeats
               // the line layout used for drawing, so the two must change together.
               if(session.game.isPointerHeld()) {
                  int lineHeight = session.font.lineHeight();
                  int barY = session.panelY + lineHeight * 6 + 15 + 2;
                  if(session.unlimited || session.target != Integer.MIN_VALUE) {
                     // The optional status line uses the same font choice as the drawing code
                     // below, so its height, and therefore the bar position, match what is on
                     // screen.
                     barY += (!session.unlimited && session.target - session.quantity != 0?session.font:GameCanvas.instance.menuTextRenderer).lineHeight();
                  }

                  int innerWidth;
                  int halfWidth = (innerWidth = session.panelWidth - 1) / 2;
                  if(pointerX >= session.panelX && pointerX < session.panelX + halfWidth && pointerY >= barY && pointerY < barY + 11) {
                     pointerKeys = 4;
                  }

                  if(pointerX >= session.panelX + halfWidth && pointerX < session.panelX + innerWidth && pointerY >= barY && pointerY < barY + 11) {
                     pointerKeys = 32;
                  }
               }

               // A released touch on the bottom soft-key row maps the left button to bit 8192,
               // which confirms, and the right button to bit 16384, which cancels, unless the
               // touch already hit the bar.
               if(session.game.isTouchReleased() && pointerKeys == 0 && pointerY >= 320 - session.lineHeight && pointerY < 320) {
                  if(pointerX >= 0 && pointerX < session.buttonWidth) {
                     pointerKeys = 8192;
                  }

                  if(pointerX >= session.buttonWidth && pointerX < session.buttonWidth + session.buttonWidth) {
                     pointerKeys = 16384;
                  }
               }

               int keys = keyStates | pointerKeys;
               int choice = -1;
               // While flashFrames is above zero, input is ignored and the counter drops by one
               // each frame; any change from the keys seen at the last accepted frame ends the
               // wait at once. Lowering the quantity is checked first and confirming wins over
               // cancelling. Each step stays within minQuantity and maxQuantity.
               if(session.flashFrames <= 0) {
                  if((keys & 4) != 0 && session.quantity > session.minQuantity) {
                     --session.quantity;
                     session.refreshTexts();
                     session.armRepeat(keys);
                  } else if((keys & 32) != 0 && session.quantity < session.maxQuantity) {
                     ++session.quantity;
                     session.refreshTexts();
                     session.armRepeat(keys);
                  } else if((keys & 8192) == 0 && !session.game.confirmPressed) {
                     if((keys & 16384) != 0 || session.game.backPressed) {
                        choice = 2;
                     }
                  } else {
                     choice = 1;
                  }

                  session.pendingIndex = keys;
               } else {
                  --session.flashFrames;
                  if(session.pendingIndex != keys) {
                     session.flashFrames = 0;
                  }
               }

               if(session.message != null) {
                  --session.descX;
                  if(--session.descRight <= 0) {
                     session.setMessage(session.message);
                  }
               }

               // scroll cycles from 0 to 9; the arrow images are drawn only when it is 5 to 9, so
               // they blink on half of each cycle.
               session.scroll = ++session.scroll % 10;
               result = choice;
               if(choice >= 0) {
                  done = true;
               }

               // The panel is drawn only on frames where needsRedraw reports true. Input and
               // scrolling are handled on every frame.
               if(session.game.needsRedraw()) {
                  ChoiceDialog.drawFrame(session.game, session.graphics, session.iconX, session.titleY, session.contentWidth, session.boxHeight);
                  session.graphics.setClip(0, 0, 240, 320);
                  session.graphics.drawImage(session.game.headImage, session.textX + session.game.headOffsetX, session.textY + session.game.headOffsetY, 0);
                  session.game.levelData.drawIcon(session.graphics, session.textX, session.textY, session.itemIndex);
                  int lineY = session.panelY;
                  int lineHeight = session.font.lineHeight();
                  session.font.drawText(session.graphics, session.panelX, lineY, session.panelX, lineY, session.panelWidth, lineHeight, session.itemName, -1, -1, true);
                  lineY += lineHeight + 5;
                  session.font.drawText(session.graphics, session.descX, lineY, session.panelX, lineY, session.rightEdge, lineHeight, session.message, -1, -1, false);
                  lineY += lineHeight + 5;
                  session.font.drawText(session.graphics, session.panelX, lineY, session.panelX, lineY, session.panelWidth, lineHeight, session.priceText, -1, -1, true);
                  lineY += lineHeight;
                  if(session.unlimited || session.target != Integer.MIN_VALUE) {
                     BitmapFont costFont;
                     (costFont = !session.unlimited && session.target - session.quantity != 0?session.font:GameCanvas.instance.menuTextRenderer).drawText(session.graphics, session.panelX, lineY, session.panelX, lineY, session.panelWidth, lineHeight, session.statusText, -1, -1, true);
                     lineY += costFont.lineHeight();
                  }

                  session.font.drawText(session.graphics, session.panelX, lineY, session.panelX, lineY, session.panelWidth, lineHeight, session.quantityText, -1, -1, true);
                  lineY += lineHeight;
                  session.font.drawText(session.graphics, session.panelX, lineY, session.panelX, lineY, session.panelWidth, lineHeight, session.totalText, -1, -1, true);
                  lineY += lineHeight;
                  session.font.drawText(session.graphics, session.panelX, lineY, session.panelX, lineY, session.panelWidth, lineHeight, session.valueText, -1, -1, true);
                  lineY += lineHeight + 5;
                  session.graphics.setClip(0, 0, 240, 320);
                  if(session.quantity > session.minQuantity && session.scroll > 4) {
                     session.graphics.drawImage(session.game.menuImage, session.panelX + 1, lineY + 1, 0);
                  }

                  if(session.quantity < session.maxQuantity && session.scroll > 4) {
                     session.graphics.drawImage(session.game.cursorImage, session.panelX + session.panelWidth - session.game.cursorWidth - 1, lineY + 1, 0);
                  }

                  int barWidth;
                  // The bar's centre marks zero. Selling fills leftward from the centre in
                  // proportion to quantity over minQuantity, and buying fills rightward in
                  // proportion to quantity over maxQuantity. For example, halfBar 50, quantity -3
                  // and minQuantity -6 fill 25 pixels left of the centre.
                  int halfBar = (barWidth = session.panelWidth - 4 - session.game.menuWidth - session.game.cursorWidth - 1) / 2;
                  int barX = session.panelX + 2 + session.game.menuWidth;
                  session.graphics.setColor(6019890);
                  session.graphics.drawRect(barX, lineY + 2, barWidth, 6);
                  int fill;
                  // The negative branch runs only when quantity is below zero, which means
                  // minQuantity is also below zero, so the divisor is never zero. The same holds
                  // for maxQuantity in the positive branch.
                  if(session.quantity < 0 && (fill = halfBar * -session.quantity / -session.minQuantity) > 0) {
                     session.graphics.fillRect(barX + halfBar - fill, lineY + 2, fill, 6);
                  }

                  if(session.quantity > 0 && (fill = halfBar * session.quantity / session.maxQuantity) > 0) {
                     session.graphics.fillRect(barX + halfBar + 1, lineY + 2, fill, 6);
                  }

                  session.graphics.setColor(16711422);
                  session.graphics.fillRect(barX + halfBar, lineY, 2, 11);
                  ChoiceDialog.drawButton(session.game, session.graphics, 0, 320 - session.lineHeight, session.buttonWidth, session.lineHeight, session.font, session.labels[1]);
                  ChoiceDialog.drawButton(session.game, session.graphics, session.buttonWidth, 320 - session.lineHeight, session.buttonWidth, session.lineHeight, session.font, session.labels[2]);
                  session.game.flushGraphics();
               }

               session.game.endFrame();
            } while(!done);

            session.game.setBusy(false);
            if(result == 1) {
               // A negative quantity is a sale, so the count drops by that many units.
               MainApp.main.gameRenderer.counts[this.menu.states[selected]] += session.quantity;
               int cost;
               // Selling pays back half the unit price, as the panel shows it: -4 units at 15 give
               // 7 * -4 = -28, so money goes up by 28. Integer division rounds toward zero.
               if((cost = LevelData.prices[this.menu.states[selected]] * session.quantity) < 0) {
                  cost = LevelData.prices[this.menu.states[selected]] / 2 * session.quantity;
               }

               // A negative cost raises the money; a positive cost lowers it.
               int money = MainApp.main.gameRenderer.stats.getStat(0) - cost;
               MainApp.main.gameRenderer.stats.setStat(0, money);
               PlayerInventory inventory;
               // The refill cost is read before recalculate, and the screen is rebuilt only if it
               // changed. The cursor and scroll position are restored afterwards so the
               // rebuild does not jump the list.
               int refillCost = (inventory = GameCanvas.instance.gameRenderer.store).totalCost;
               inventory.buildSummary();
               if(refillCost != inventory.totalCost) {
                  int scroll = this.menu != null?this.menu.scrollTop:-1;
                  this.context.setCurrent(this.context.stateCode);
                  if(this.menu != null) {
                     this.menu.cursor = previousCursor;
                     this.menu.scrollTop = scroll;
                  }
               }

               // Some purchases move gameMode on: mode 8 goes to 9 once 3 of id 18 are held, mode
               // 102 goes to 104 once any of id 12 is held, and mode 109 goes to 111 once 10 of id
               // 22 are held.
               if(GameCanvas.gameMode == 8 && GameCanvas.instance.gameRenderer.counts[18] >= 3) {
                  ++GameCanvas.gameMode;
               }

               if(GameCanvas.gameMode == 102 && GameCanvas.instance.gameRenderer.counts[12] > 0) {
                  GameCanvas.gameMode += 2;
                  GameCanvas.instance.setScrollText(GameCanvas.gameMode);
               }

               if(GameCanvas.gameMode == 109 && GameCanvas.instance.gameRenderer.counts[22] >= 10) {
                  GameCanvas.gameMode += 2;
                  GameCanvas.instance.setScrollText(GameCanvas.gameMode);
               }
            }

            this.refreshStatus();
            session.labels = null;
            System.gc();
            MainApp.main.resetKeys();
         } else if(this.menu.states[selected] == -456) {
            this.showItemList();
            System.gc();
            this.refreshStatus();
            MainApp.main.resetKeys();
         } else if(this.menu.states[selected] == -457) {
            int pendingCost;
            // Repairing costs repairCost. If the money is too low, only the notice with text 300
            // is shown.
            if((pendingCost = GameCanvas.instance.gameRenderer.store.repairCost()) > MainApp.main.gameRenderer.stats.getStat(0)) {
               ChoiceDialog dialog = new ChoiceDialog(MainApp.main.textTable.getText(300), new String[]{MainApp.main.textTable.getText(208)}, 0, true, -1, -1, 0, true);
               dialog.show(null, null);
               dialog.close();
            } else {
               String message = GameCanvas.replace(MainApp.main.textTable.getText(414), "(sum)", "" + pendingCost);
               String[] options = new String[]{MainApp.main.textTable.getText(415), MainApp.main.textTable.getText(208)};
               ChoiceDialog dialog = new ChoiceDialog(message, options, 0, true, -1, 0, 1, true);
               int answer = dialog.show(null, null);
               dialog.close();
               if(answer == 0) {
                  // After a confirmed repair the money is lowered and the screen is rebuilt, which
                  // removes the now-empty repair row. Unlike the item path, the cursor and scroll
                  // position are not restored here.
                  GameCanvas.instance.gameRenderer.store.refuel();
                  GameCanvas.instance.gameRenderer.store.repairArmour();
                  int money = MainApp.main.gameRenderer.stats.getStat(0) - pendingCost;
                  MainApp.main.gameRenderer.stats.setStat(0, money);
                  this.refreshStatus();
                  this.context.setCurrent(this.context.stateCode);
               }
            }

            MainApp.main.resetKeys();
         } else if(this.menu.states[selected] == -458) {
            PlayerInventory inventory;
            // The refill charges the totalCost computed by the last buildSummary, all at once, and
            // is refused if stat 0 is lower.
            if((inventory = GameCanvas.instance.gameRenderer.store).totalCost > MainApp.main.gameRenderer.stats.getStat(0)) {
               ChoiceDialog dialog = new ChoiceDialog(MainApp.main.textTable.getText(300), new String[]{MainApp.main.textTable.getText(208)}, 0, true, -1, -1, 0, true);
               dialog.show(null, null);
               dialog.close();
            } else {
               String message = GameCanvas.replace(MainApp.main.textTable.getText(420), "(sum)", "" + inventory.totalCost);
               String[] options = new String[]{MainApp.main.textTable.getText(421), MainApp.main.textTable.getText(208)};
               ChoiceDialog dialog = new ChoiceDialog(message, options, 0, true, -1, 0, 1, true);
               int answer = dialog.show(null, null);
               dialog.close();
               if(answer == 0) {
                  LevelData items = GameCanvas.instance.levelData;
                  PlayerStats stats = GameCanvas.instance.gameRenderer;

                  // top up every category 3 item to its target count
                  for(int i = 0; i < LevelData.itemIds.length; ++i) {
                     int itemId = LevelData.itemIds[i];
                     if(items.types[itemId] == 3) {
                        int target;
                        // When target is Integer.MIN_VALUE the subtraction can wrap, but the
                        // target check in the condition throws that result away.
                        int missing = (target = inventory.capacityOf(itemId)) - stats.counts[itemId];
                        if(target != Integer.MIN_VALUE && missing > 0) {
                           stats.counts[itemId] += missing;
                        }
                     }
                  }

                  int money = MainApp.main.gameRenderer.stats.getStat(0) - inventory.totalCost;
                  MainApp.main.gameRenderer.stats.setStat(0, money);
                  this.refreshStatus();
                  this.context.setCurrent(this.context.stateCode);
               }
            }

            MainApp.main.resetKeys();
         }
      }

      // When the cursor moved, the status lines are refreshed and the tip is restarted for the new
      // row. Rows with id -1 have no tip rule, so the old tip keeps scrolling.
      if(this.menu.cursor != previousCursor) {
         this.refreshStatus();
         if(this.menu.states[this.menu.cursor] >= 0) {
            this.showTip(MainApp.main.levelData.descriptions[this.menu.states[this.menu.cursor]], true);
            return;
         }

         if(this.menu.states[this.menu.cursor] == -456) {
            this.showTip(MainApp.main.textTable.getText(302), true);
            return;
         }

         if(this.menu.states[this.menu.cursor] == -457) {
            this.showTip(this.ownedText, true);
            return;
         }

         if(this.menu.states[this.menu.cursor] == -458) {
            this.showTip(GameCanvas.instance.textTable.getText(419) + " " + GameCanvas.instance.gameRenderer.store.summary + ".", true);
         }
      }

   }
}
