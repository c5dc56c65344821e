package App;

import javax.microedition.lcdui.Graphics;
import unnamed.BitmapFont;
import unnamed.Element;
import unnamed.ShopItem;

/**
 * Shop screen: a scrolling option menu over a bottom panel that shows a scrolling tip, the
 * selected item's detail line and the player's money. Negative menu ids mark rows that are not
 * items: -1 is a header, -456 opens the item list, -457 settles the pending cost, -458 buys the
 * refill.
 */
public final class ItemShopScreen extends Screen {
   ListMenu menu = null;
   private BitmapFont textFont;
   private int panelY;
   private int panelHeight;
   private String moneyText;
   private String detailText;
   private int tipX;
   private int tipWidth;
   private int tipDelay;
   private String tipText;
   private String ownedText = "";
   private ItemRenderer lockedListener = new RowValuePainter(this);
   private ItemRenderer unlockedListener = new RowPainter(this);
   private MenuAction[] actions = new MenuAction[]{new ScoreAwardAction(this), new TimeAwardAction(this)};
   GameWorld owner;
   int topOffset;

   public ItemShopScreen(ScreenContext context, GameWorld owner) {
      super(context);
      this.title = MainApp.main.textTable.get(110);
      this.textFont = context.canvas.screen;
      this.owner = owner;
      // Vertical offset that centres a bolt-high graphic on a menu text line. Integer division
      // rounds toward zero, so an odd difference loses half a pixel.
      this.topOffset = (GameCanvas.instance.menuTextRenderer.lineHeight() - GameCanvas.instance.boltHeight) / 2;
      context.addScreen(this, 1);
   }

   /**
    * Rebuilds the money and detail strings for the current cursor row. Any exception, including a
    * null menu or a cursor outside states, leaves the detail line empty instead of failing the
    * paint.
    */
   private void refreshStatus() {
      this.moneyText = MainApp.main.textTable.get(200) + ": $" + MainApp.main.gameRenderer.counters.get(0);

      try {
         if(this.menu.states[this.menu.cursor] >= 0) {
            this.detailText = MainApp.main.textTable.get(201) + " " + MainApp.main.gameRenderer.itemCounts[this.menu.states[this.menu.cursor]];
         } else {
            this.detailText = "";
         }

         // Integer.MIN_VALUE from targetCount means the item has no target, so the extra note is
         // appended only for items that have one.
         if(this.context.canvas.gameRenderer.inventory.targetCount(this.menu.states[this.menu.cursor]) != Integer.MIN_VALUE) {
            this.detailText = this.detailText + MainApp.main.textTable.get(417);
         }
      } catch (Exception e) {
         this.detailText = "";
      }

   }

   /**
    * Starts the tip scroll. A fresh tip starts at x 20 and waits 20 ticks; a restart after the
    * text has run off comes in from x 220 with no wait. tipWidth tracks the right edge, for
    * example x 20 plus 150 px of text gives 170. A null or empty text clears the tip.
    */
   private void showTip(String text, boolean fromStart) {
      this.tipText = text;
      if(this.tipText != null && this.tipText.length() > 0) {
         this.tipX = fromStart?20:220;
         this.tipWidth = this.tipX + this.textFont.textWidth(this.tipText, -1, -1);
         this.tipDelay = fromStart?20:0;
      } else {
         this.tipText = null;
      }

   }

   /**
    * Lays out the panel and rebuilds the whole menu: two fixed rows, then a header row and the
    * pending and refill rows only when each cost is above zero, then the category 3 items.
    */
   public final void setBounds(int x, int y, int width, int height) {
      // Three text lines plus 12 px padding above and below, for example 3 * 14 + 24 = 66 px with
      // a 14 px font.
      this.panelHeight = 3 * this.textFont.lineHeight() + 12 + 12;
      this.panelY = y + height - this.panelHeight;
      int count = 2;
      this.ownedText = "";
      PlayerInventory inventory;
      (inventory = GameCanvas.instance.gameRenderer.inventory).recalculate();
      int pendingCost;
      if((pendingCost = inventory.pendingCost()) > 0 || inventory.refillCost > 0) {
         ++count;
         if(pendingCost > 0) {
            ++count;
            this.ownedText = inventory.pendingDescription();
         }

         if(inventory.refillCost > 0) {
            ++count;
         }
      }

      // count reserves the first rows of both arrays for the fixed entries written below, so the
      // item rows come after them.
      String[] labels = MainApp.main.levelData.listNames((String[])null, false, (byte)3, (byte)3, count);
      int[] ids = MainApp.main.levelData.listIds((int[])null, (byte)3, (byte)3, count);
      ids[0] = -1;
      labels[0] = this.context.canvas.textTable.get(2005);
      // The ids are written in the same order as count was increased, so the refill row sits at
      // index 3 when there is no pending row and at 4 when there is.
      ids[1] = -456;
      labels[1] = this.context.canvas.textTable.get(2006);
      if(pendingCost > 0 || inventory.refillCost > 0) {
         ids[2] = -1;
         labels[2] = this.context.canvas.textTable.get(410);
         int index = 3;
         if(pendingCost > 0) {
            ids[3] = -457;
            labels[3] = this.context.canvas.textTable.get(411);
            ++index;
         }

         if(inventory.refillCost > 0) {
            ids[index] = -458;
            labels[index] = this.context.canvas.textTable.get(418);
         }
      }

      // The menu is built only when the arrays are non-empty and the same length; otherwise the
      // previous menu, possibly null, stays in place.
      if(labels != null && labels.length > 0 && ids != null && ids.length > 0 && labels.length == ids.length) {
         String[] prices = new String[labels.length];

         for(int i = 0; i < labels.length; ++i) {
            // Only rows with a real item id index ItemTable.prices; fixed rows get an empty price.
            if(ids[i] >= 0) {
               prices[i] = "$" + LevelData.prices[ids[i]];
            } else {
               prices[i] = "";
            }
         }

         // The cost rows are priced from the inventory rather than the table, using the same index
         // order as the ids.
         if(pendingCost > 0 || inventory.refillCost > 0) {
            int index = 3;
            if(pendingCost > 0) {
               ++index;
               prices[3] = "$" + pendingCost;
            }

            if(inventory.refillCost > 0) {
               prices[index] = "$" + inventory.refillCost;
            }
         }

         ItemRenderer[] listeners = new ItemRenderer[ids.length];

         for(int i = 0; i < labels.length; ++i) {
            listeners[i] = null;
            if(ids[i] >= 0) {
               // Items without a target count get the locked listener; all other item rows get the
               // unlocked one. Fixed rows get no listener.
               if(inventory.targetCount(ids[i]) == Integer.MIN_VALUE) {
                  listeners[i] = this.lockedListener;
               } else {
                  listeners[i] = this.unlockedListener;
               }
            }
         }

         this.menu = new ListMenu(0, y, 240, height - this.panelHeight, labels, prices, ids, null, listeners);
      }

      this.refreshStatus();

      // Picks the first tip for the cursor row. A null menu throws in the else branches and is
      // swallowed, which leaves the tip unchanged.
      try {
         if(this.menu != null && this.menu.states[this.menu.cursor] >= 0) {
            this.showTip(MainApp.main.levelData.descriptions[this.menu.states[this.menu.cursor]], true);
         } else if(this.menu.states[this.menu.cursor] == -456) {
            this.showTip(MainApp.main.textTable.get(302), true);
         } else if(this.menu.states[this.menu.cursor] == -457) {
            this.showTip(this.ownedText, true);
         } else if(this.menu.states[this.menu.cursor] == -458) {
            this.showTip(GameCanvas.instance.textTable.get(419) + " " + inventory.refillNote + ".", true);
         }
      } catch (Exception e) {
         ;
      }

      System.gc();
   }

   public final void paintArea(Graphics graphics, int x, int y, int width, int height) {
      if(this.menu != null) {
         this.menu.paint();
      }

      ListMenu.drawFrame(this.context.canvas, graphics, 0, this.panelY, 240, this.panelHeight);
      int lineY = this.panelY + 12;
      // The text column stops short of the icon drawn at x 196, with room for the head image
      // width.
      int textWidth = 195 - this.context.canvas.headWidth;
      if(this.tipText != null) {
         this.textFont.drawText(graphics, this.tipX, lineY, 20, lineY, textWidth, this.textFont.lineHeight(), this.tipText, -1, -1, false);
      }

      int detailY = lineY + this.textFont.lineHeight();
      this.textFont.drawText(graphics, 20, detailY, 20, detailY, textWidth, this.textFont.lineHeight(), this.detailText, -1, -1, true);
      int moneyY = detailY + this.textFont.lineHeight();
      this.textFont.drawText(graphics, 20, moneyY, 20, moneyY, textWidth, this.textFont.lineHeight(), this.moneyText, -1, -1, true);
      if(this.menu != null) {
         int iconId;
         // The fixed rows borrow item icons so that every selectable row shows a picture: 100 for
         // the list and refill rows, 29 for the pending row. The header (-1) gets no icon.
         if((iconId = this.menu.states[this.menu.cursor]) == -456 || iconId == -458) {
            iconId = 100;
         }

         if(iconId == -457) {
            iconId = 29;
         }

         if(iconId >= 0) {
            int iconY = this.panelY + (this.panelHeight - this.context.canvas.headHeight) / 2;
            // Clip to the head image's size so that only its frame shows behind the icon.
            graphics.setClip(196 + this.context.canvas.headOffsetX, iconY + this.context.canvas.headOffsetY, this.context.canvas.headWidth, this.context.canvas.headHeight);
            graphics.drawImage(this.context.canvas.headImage, 196 + this.context.canvas.headOffsetX, iconY + this.context.canvas.headOffsetY, 0);
            this.context.canvas.levelData.drawIcon(graphics, 196, iconY, iconId);
         }

         // Pointer hold is set while the menu cursor is scrolled outside the visible 0 to 159 px
         // band.
         GameCanvas.instance.pointerHeld = this.menu.cursorY < 0 || this.menu.cursorY >= 160;
      }

   }

   /**
    * Offers up to five entries from menuTable slots 0 to 4, sorted by ascending price, then asks
    * for confirmation and runs a buy or sell action. With no entries, a single notice dialog is
    * shown instead.
    */
   public final void showItemList() {
      Element table = this.context.canvas.menuTable;
      int count = 0;

      for(byte slot = 0; slot < 5; ++slot) {
         if(table.get(slot) != null) {
            ++count;
         }
      }

      if(count > 0) {
         // One extra label for the closing option, which stays last because the sort below only
         // touches the first count labels.
         String[] labels = new String[count + 1];
         ShopItem[] items = new ShopItem[count];
         int index = 0;

         for(byte slot = 0; slot < 5; ++slot) {
            ShopItem item;
            if((item = table.get(slot)) != null) {
               items[index] = item;
               labels[index] = "" + items[index].price + "$ " + this.context.canvas.textTable.get(2007) + " " + items[index].label;
               ++index;
            }
         }

         labels[count] = this.context.canvas.textTable.get(208);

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

         ChoiceDialog dialog = new ChoiceDialog(this.context.canvas.textTable.get(2008), labels, 0, true, 6, -1, count, true);
         int choice = dialog.show((Callback)null, (byte[])null);
         dialog.dispose();
         System.gc();
         // A choice equal to items.length is the closing option, so it does nothing. The index
         // selects both the item and its label.
         if(choice < items.length) {
            String message = GameCanvas.replace(this.context.canvas.textTable.get(2010), this.context.canvas.textTable.get(2002), items[choice].label);
            String[] options = new String[]{this.context.canvas.textTable.get(2011), this.context.canvas.textTable.get(2012)};
            ChoiceDialog confirm = new ChoiceDialog(message, options, 0, true, 2, 0, 1, true);
            int answer = confirm.show((Callback)null, (byte[])null);
            confirm.dispose();
            System.gc();
            if(answer == 0) {
               // Action 0 runs when lookup returns 0 for the item's key; any other result runs
               // action 1. The item's price is passed in.
               this.actions[this.context.canvas.lookup(items[choice].key, 3, 0, "") == 0?0:1].run(items[choice].price);
            }
         }
      } else {
         ChoiceDialog dialog = new ChoiceDialog(this.context.canvas.textTable.get(2008), new String[]{this.context.canvas.textTable.get(3)}, 0, true, 1, 0, -1, true);
         dialog.show((Callback)null, (byte[])null);
         dialog.dispose();
      }

   }

   /**
    * A pointer event routed to the menu. The cursor from before the event is kept so that
    * handleSelection can tell whether it moved.
    */
   public final void setPosition(int x, int y) {
      if(this.menu != null) {
         this.handleSelection(this.menu.cursor, this.menu.handlePointer(x, y));
      }

   }

   /**
    * Called once per tick with a key. Besides menu input, this also drives the tip scroll: a wait,
    * then one pixel left per tick until the right edge passes 0, then a restart from the right.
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
            if(this.tipWidth <= 0) {
               this.showTip(this.tipText, false);
               return;
            }
         }
      }

   }

   /**
    * Acts on a chosen row, then refreshes the tip if the cursor moved. In game modes 8, 102 and
    * 109 only the item 18, 12 or 22 row can be chosen, and in modes 10 and 104 nothing can be
    * chosen.
    */
   private void handleSelection(int previousCursor, int selected) {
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
         if(this.menu.states[selected] >= 0) {
            // Runs a blocking amount picker with its own frame loop. A negative amount sells and a
            // positive amount buys, within minAmount and maxAmount.
            ItemInfoPanel session = new ItemInfoPanel(this.menu.states[selected]);
            session.context.prepare();
            session.context.flushGraphics();
            session.context.setBusy(false);
            session.context.resetKeys();
            boolean done = false;
            int result;

            do {
               session.context.beginFrame();
               int keyStates = session.context.getKeyStates();
               // touches on the amount bar and the soft keys count as key presses
               int pointerKeys = 0;
               int pointerX = session.context.pointerX;
               int pointerY = session.context.pointerY;
               if(session.context.isTouching()) {
                  int lineHeight = session.font.lineHeight();
                  // The bar's y must match where the paint code below draws it: six lines plus the
                  // gaps, plus the optional cost line's height. Changing one without the other
                  // breaks touch hits.
                  int barY = session.originY + lineHeight * 6 + 15 + 2;
                  if(session.hasCost || session.baseAmount != Integer.MIN_VALUE) {
                     barY += (!session.hasCost && session.baseAmount - session.amount != 0?session.font:GameCanvas.instance.menuTextRenderer).lineHeight();
                  }

                  int innerWidth;
                  int halfWidth = (innerWidth = session.span - 1) / 2;
                  // Tapping the left half of the bar acts as key 4 (decrease), and tapping the
                  // right half acts as key 32 (increase).
                  if(pointerX >= session.originX && pointerX < session.originX + halfWidth && pointerY >= barY && pointerY < barY + 11) {
                     pointerKeys = 4;
                  }

                  if(pointerX >= session.originX + halfWidth && pointerX < session.originX + innerWidth && pointerY >= barY && pointerY < barY + 11) {
                     pointerKeys = 32;
                  }
               }

               // The soft key buttons only fire on release, and only when the touch did not land
               // on the bar. The left button confirms and the right one cancels.
               if(session.context.isTouchReleased() && pointerKeys == 0 && pointerY >= 320 - session.buttonHeight && pointerY < 320) {
                  if(pointerX >= 0 && pointerX < session.buttonWidth) {
                     pointerKeys = 8192;
                  }

                  if(pointerX >= session.buttonWidth && pointerX < session.buttonWidth + session.buttonWidth) {
                     pointerKeys = 16384;
                  }
               }

               int keys = keyStates | pointerKeys;
               int choice = -1;
               // Key repeat: after a step, armRepeat sets a delay. Holding the same keys counts it
               // down, and any change in keys ends it at once. choice 1 confirms, 2 cancels.
               if(session.repeatDelay <= 0) {
                  if((keys & 4) != 0 && session.amount > session.minAmount) {
                     --session.amount;
                     session.refreshTexts();
                     session.armRepeat(keys);
                  } else if((keys & 32) != 0 && session.amount < session.maxAmount) {
                     ++session.amount;
                     session.refreshTexts();
                     session.armRepeat(keys);
                  } else if((keys & 8192) == 0 && !session.context.confirmPressed) {
                     if((keys & 16384) != 0 || session.context.backPressed) {
                        choice = 2;
                     }
                  } else {
                     choice = 1;
                  }

                  session.lastKeys = keys;
               } else {
                  --session.repeatDelay;
                  if(session.lastKeys != keys) {
                     session.repeatDelay = 0;
                  }
               }

               if(session.scrollText != null) {
                  --session.scrollX;
                  if(--session.scrollEnd <= 0) {
                     session.startScroll(session.scrollText);
                  }
               }

               // A 10-tick cycle; the arrows show during ticks 5 to 9, so they blink.
               session.blink = ++session.blink % 10;
               result = choice;
               if(choice >= 0) {
                  done = true;
               }

               if(session.context.needsRepaint()) {
                  ChoiceDialog.drawFrame(session.context, session.graphics, session.frameX, session.frameY, session.frameWidth, session.frameHeight);
                  session.graphics.setClip(0, 0, 240, 320);
                  session.graphics.drawImage(session.context.headImage, session.iconX + session.context.headOffsetX, session.iconY + session.context.headOffsetY, 0);
                  session.context.levelData.drawIcon(session.graphics, session.iconX, session.iconY, session.itemId);
                  int lineY = session.originY;
                  int lineHeight = session.font.lineHeight();
                  session.font.drawText(session.graphics, session.originX, lineY, session.originX, lineY, session.span, lineHeight, session.titleText, -1, -1, true);
                  lineY += lineHeight + 5;
                  session.font.drawText(session.graphics, session.scrollX, lineY, session.originX, lineY, session.scrollWidth, lineHeight, session.scrollText, -1, -1, false);
                  lineY += lineHeight + 5;
                  session.font.drawText(session.graphics, session.originX, lineY, session.originX, lineY, session.span, lineHeight, session.amountText, -1, -1, true);
                  lineY += lineHeight;
                  if(session.hasCost || session.baseAmount != Integer.MIN_VALUE) {
                     BitmapFont costFont;
                     (costFont = !session.hasCost && session.baseAmount - session.amount != 0?session.font:GameCanvas.instance.menuTextRenderer).drawText(session.graphics, session.originX, lineY, session.originX, lineY, session.span, lineHeight, session.costText, -1, -1, true);
                     lineY += costFont.lineHeight();
                  }

                  session.font.drawText(session.graphics, session.originX, lineY, session.originX, lineY, session.span, lineHeight, session.countText, -1, -1, true);
                  lineY += lineHeight;
                  session.font.drawText(session.graphics, session.originX, lineY, session.originX, lineY, session.span, lineHeight, session.priceText, -1, -1, true);
                  lineY += lineHeight;
                  session.font.drawText(session.graphics, session.originX, lineY, session.originX, lineY, session.span, lineHeight, session.balanceText, -1, -1, true);
                  lineY += lineHeight + 5;
                  session.graphics.setClip(0, 0, 240, 320);
                  if(session.amount > session.minAmount && session.blink > 4) {
                     session.graphics.drawImage(session.context.leftArrowImage, session.originX + 1, lineY + 1, 0);
                  }

                  if(session.amount < session.maxAmount && session.blink > 4) {
                     session.graphics.drawImage(session.context.cursorImage, session.originX + session.span - session.context.cursorWidth - 1, lineY + 1, 0);
                  }

                  int barWidth;
                  int halfBar = (barWidth = session.span - 4 - session.context.menuWidth - session.context.cursorWidth - 1) / 2;
                  int barX = session.originX + 2 + session.context.menuWidth;
                  session.graphics.setColor(6019890);
                  session.graphics.drawRect(barX, lineY + 2, barWidth, 6);
                  int fill;
                  // The bar fills from the centre: left in proportion to amount/minAmount, right
                  // in proportion to amount/maxAmount. For example, with halfBar 50, amount 3 and
                  // max 10, the fill is 15 px. Each side divides only when its sign guard holds.
                  if(session.amount < 0 && (fill = halfBar * -session.amount / -session.minAmount) > 0) {
                     session.graphics.fillRect(barX + halfBar - fill, lineY + 2, fill, 6);
                  }

                  if(session.amount > 0 && (fill = halfBar * session.amount / session.maxAmount) > 0) {
                     session.graphics.fillRect(barX + halfBar + 1, lineY + 2, fill, 6);
                  }

                  session.graphics.setColor(16711422);
                  session.graphics.fillRect(barX + halfBar, lineY, 2, 11);
                  ChoiceDialog.drawButton(session.context, session.graphics, 0, 320 - session.buttonHeight, session.buttonWidth, session.buttonHeight, session.font, session.icons[1]);
                  ChoiceDialog.drawButton(session.context, session.graphics, session.buttonWidth, 320 - session.buttonHeight, session.buttonWidth, session.buttonHeight, session.font, session.icons[2]);
                  session.context.flushGraphics();
               }

               session.context.endFrame();
            } while(!done);

            session.context.setBusy(false);
            if(result == 1) {
               MainApp.main.gameRenderer.itemCounts[this.menu.states[selected]] += session.amount;
               int cost;
               // Selling pays back half the price: -4 units at 10 gives -40, which becomes -20, so
               // money goes up by 20. Integer division rounds toward zero.
               if((cost = LevelData.prices[this.menu.states[selected]] * session.amount) < 0) {
                  cost /= 2;
               }

               int money = MainApp.main.gameRenderer.counters.get(0) - cost;
               MainApp.main.gameRenderer.counters.set(0, money);
               PlayerInventory inventory;
               // The refill cost is read before recalculate, and the screen is rebuilt only if it
               // was non-zero. The cursor and scroll position are restored afterwards so the
               // rebuild does not jump the list.
               int refillCost = (inventory = GameCanvas.instance.gameRenderer.inventory).refillCost;
               inventory.recalculate();
               if(refillCost != 0) {
                  int scroll = this.menu != null?this.menu.scrollOffset:-1;
                  this.context.show(this.context.currentView);
                  if(this.menu != null) {
                     this.menu.cursor = previousCursor;
                     this.menu.scrollOffset = scroll;
                  }
               }

               // Tutorial step checks: reaching the wanted count of the required item moves the
               // game mode forward.
               if(GameCanvas.gameMode == 8 && GameCanvas.instance.gameRenderer.itemCounts[18] >= 3) {
                  ++GameCanvas.gameMode;
               }

               if(GameCanvas.gameMode == 102 && GameCanvas.instance.gameRenderer.itemCounts[12] > 0) {
                  GameCanvas.gameMode += 2;
                  GameCanvas.instance.onGameModeChanged(GameCanvas.gameMode);
               }

               if(GameCanvas.gameMode == 109 && GameCanvas.instance.gameRenderer.itemCounts[22] >= 10) {
                  GameCanvas.gameMode += 2;
                  GameCanvas.instance.onGameModeChanged(GameCanvas.gameMode);
               }
            }

            this.refreshStatus();
            session.icons = null;
            System.gc();
            MainApp.main.resetKeys();
         } else if(this.menu.states[selected] == -456) {
            this.showItemList();
            System.gc();
            this.refreshStatus();
            MainApp.main.resetKeys();
         } else if(this.menu.states[selected] == -457) {
            int pendingCost;
            // There is no partial payment. If the pending cost is more than the money, only a
            // notice is shown.
            if((pendingCost = GameCanvas.instance.gameRenderer.inventory.pendingCost()) > MainApp.main.gameRenderer.counters.get(0)) {
               ChoiceDialog dialog = new ChoiceDialog(MainApp.main.textTable.get(300), new String[]{MainApp.main.textTable.get(208)}, 0, true, -1, -1, 0, true);
               dialog.show((Callback)null, (byte[])null);
               dialog.dispose();
            } else {
               String message = GameCanvas.replace(MainApp.main.textTable.get(414), "(sum)", "" + pendingCost);
               String[] options = new String[]{MainApp.main.textTable.get(415), MainApp.main.textTable.get(208)};
               ChoiceDialog dialog = new ChoiceDialog(message, options, 0, true, -1, 0, 1, true);
               int answer = dialog.show((Callback)null, (byte[])null);
               dialog.dispose();
               if(answer == 0) {
                  GameCanvas.instance.gameRenderer.inventory.settle();
                  GameCanvas.instance.gameRenderer.inventory.clearPending();
                  int money = MainApp.main.gameRenderer.counters.get(0) - pendingCost;
                  MainApp.main.gameRenderer.counters.set(0, money);
                  this.refreshStatus();
                  this.context.show(this.context.currentView);
               }
            }

            MainApp.main.resetKeys();
         } else if(this.menu.states[selected] == -458) {
            PlayerInventory inventory;
            if((inventory = GameCanvas.instance.gameRenderer.inventory).refillCost > MainApp.main.gameRenderer.counters.get(0)) {
               ChoiceDialog dialog = new ChoiceDialog(MainApp.main.textTable.get(300), new String[]{MainApp.main.textTable.get(208)}, 0, true, -1, -1, 0, true);
               dialog.show((Callback)null, (byte[])null);
               dialog.dispose();
            } else {
               String message = GameCanvas.replace(MainApp.main.textTable.get(420), "(sum)", "" + inventory.refillCost);
               String[] options = new String[]{MainApp.main.textTable.get(421), MainApp.main.textTable.get(208)};
               ChoiceDialog dialog = new ChoiceDialog(message, options, 0, true, -1, 0, 1, true);
               int answer = dialog.show((Callback)null, (byte[])null);
               dialog.dispose();
               if(answer == 0) {
                  LevelData items = GameCanvas.instance.levelData;
                  PlayerStats stats = GameCanvas.instance.gameRenderer;

                  // top up every category 3 item to its target count
                  for(int i = 0; i < LevelData.ids.length; ++i) {
                     int itemId = LevelData.ids[i];
                     if(items.categories[itemId] == 3) {
                        int target;
                        int missing = (target = inventory.targetCount(itemId)) - stats.itemCounts[itemId];
                        if(target != Integer.MIN_VALUE && missing > 0) {
                           stats.itemCounts[itemId] += missing;
                        }
                     }
                  }

                  int money = MainApp.main.gameRenderer.counters.get(0) - inventory.refillCost;
                  MainApp.main.gameRenderer.counters.set(0, money);
                  this.refreshStatus();
                  this.context.show(this.context.currentView);
               }
            }

            MainApp.main.resetKeys();
         }
      }

      // Uses the cursor from before the input, so the tip and detail text change only when the row
      // actually changed.
      if(this.menu.cursor != previousCursor) {
         this.refreshStatus();
         if(this.menu.states[this.menu.cursor] >= 0) {
            this.showTip(MainApp.main.levelData.descriptions[this.menu.states[this.menu.cursor]], true);
            return;
         }

         if(this.menu.states[this.menu.cursor] == -456) {
            this.showTip(MainApp.main.textTable.get(302), true);
            return;
         }

         if(this.menu.states[this.menu.cursor] == -457) {
            this.showTip(this.ownedText, true);
            return;
         }

         if(this.menu.states[this.menu.cursor] == -458) {
            this.showTip(GameCanvas.instance.textTable.get(419) + " " + GameCanvas.instance.gameRenderer.inventory.refillNote + ".", true);
         }
      }

   }
}
