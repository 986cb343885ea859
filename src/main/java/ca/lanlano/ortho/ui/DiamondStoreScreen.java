/*
 * Lists diamond-priced upgrades and lets the player buy them. Each upgrade gets one row; two maps
 * link upgrades and rows both ways, and rows expose their check image and cost label only by child
 * index, so the order of children in buildItem must stay fixed. A row click checks ownership,
 * funds and prerequisite before opening a modal dialog over a dimming layer. A successful purchase
 * updates the check mark and diamond count, inserts rows the purchase unlocks, then recolours
 * everything through updateInventory. The doNotDisposeOnHide flag keeps the screen alive across a
 * visit to the help screen.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.stage2d.ParticleEffectActor;
import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.gdx.stage2d.Spacer;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;
import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.Upgrade;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.SnapshotArray;

import java.util.HashMap;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

/**
 * The menu system for spending diamond currency.
 */
public class DiamondStoreScreen extends UIScreenBase {
  private static final String TAG = "Diamond Store";
  /**
   * Layout works in a fixed 1920-unit width; only the height comes from the stage.
   */
  private static final float W = 1920f;
  
  private Label title, instructions, notEnoughGems;
  private VerticalGroup buttonGroup, inventory;
  private SizedImage divTop, divBot;
  private DiamondBox diamondBox;
  private SizedImage purchaseDialogInterceptor;
  private ScrollPane scroller;
  
  private Menu purchaseDialog;
  
  /**
   * Set before opening help; hide then skips disposal and show skips the intro sound, clearing the
   * flag.
   */
  private boolean doNotDisposeOnHide;
  
  /**
   * Every listed upgrade is mapped even when its row is not yet in the inventory, so locked rows
   * can be inserted later and still get cleared in dispose.
   */
  private HashMap<Upgrade, Actor> upgradeToActor = new HashMap<>();
  private HashMap<Actor, Upgrade> actorToUpgrade = new HashMap<>();
  
  public DiamondStoreScreen(Orthografiend g) {
    super(g);
    title = createLabel("Diamond Upgrades", L_TITLE, game);
    title.pack();
    root.addActor(title);
    
    // The layer goes on the stage just before the dialog, so it covers the screen but sits under
    // the dialog.
    purchaseDialogInterceptor = new SizedImage(game.textures.holderCenter) {
      public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        // The second half-alpha pass makes the overlay darker than a single draw of the same
        // texture.
        super.draw(batch, 0.5f * parentAlpha);
      }
    };
    
    diamondBox = new DiamondBox(game);
    diamondBox.setCount(game.diamonds.getCount());
    diamondBox.setOrigin(Align.bottomRight);
    // Anchored by its bottom-right corner at x 1896, so the box hangs 48 units below the bottom
    // edge.
    diamondBox.setPosition(W - 24, -48, Align.bottomRight);
    

    instructions = createLabel("You can collect up to 9 diamonds daily while playing."
        + " Save them up to unlock permanent upgrades! [#7ac0e1]More information on collecting diamonds.", L_SMALL_RUNNING, game);
    instructions.addListener(new ClickListener() {
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Must be set before setScreen, because switching screens calls this screen's hide, which
        // would otherwise schedule disposal.
        doNotDisposeOnHide = true;
        game.setScreen(new HelpScreen(game, DiamondStoreScreen.this, "To Diamond Mine", "Diamonds"));
        return true;
      }
    });
    instructions.setTouchable(Touchable.enabled);
    // Wrapping needs the width first; the height is then read from prefHeight so that all wrapped
    // lines count.
    instructions.setWrap(true);
    instructions.setWidth(W * 0.8f);
    instructions.setHeight(instructions.getPrefHeight());
    root.addActor(instructions);
    
    notEnoughGems = createLabel("Not enough diamonds", L_MENU_ITEM, game);
    notEnoughGems.setColor(Color.RED);
    notEnoughGems.setVisible(false);
    notEnoughGems.setPosition(24, 24);
    notEnoughGems.pack();
    root.addActor(notEnoughGems);
    

    PushButton b;
    // The on-screen button goes through the same path as the back key.
    b = new PushButton(game, false, game.textures.next, new Runnable() { public void run() { overrideBackKey(); } });
    b.setSize(NEXT_BUTTON_SIZE, NEXT_BUTTON_SIZE);
    Label bl = createLabel("To Title Screen", L_FOOTER, game);
    
    buttonGroup = new VerticalGroup();
    buttonGroup.addActor(b); buttonGroup.addActor(bl);
    buttonGroup.pack();
    buttonGroup.setPosition(W / 2, 24, Align.bottom);
    root.addActor(buttonGroup);
    
    inventory = buildInventory();
    inventory.pack();
    // updateInventory looks rows up in upgradeToActor, so it can only run after buildInventory has
    // filled the maps.
    updateInventory();
    scroller = new ScrollPane(inventory);
    scroller.setTouchable(Touchable.enabled);
    scroller.setFlickScroll(true);
    ScrollPane.ScrollPaneStyle ss = new ScrollPane.ScrollPaneStyle();
    ss.vScroll = new NinePatchDrawable(game.textures.verticalScroll);
    ss.vScrollKnob = ss.vScroll;
    ss.background = new TextureRegionDrawable(game.textures.byName("purple")).tint(new Color(1f, 1f, 1f, 0.25f));
    scroller.setStyle(ss);

    root.addActor(scroller);
    
    divTop = new SizedImage(game.textures.divider, W, 5);
    divBot = new SizedImage(game.textures.divider, W, 5);
    root.addActor(divTop);
    root.addActor(divBot);

    root.addActor(diamondBox);
  }
  
  /**
   * The array order sets the display order. Rows whose prerequisite is not yet owned are mapped
   * but left out of the group; the trailing 30-unit spacer pads below the last row.
   */
  private VerticalGroup buildInventory() {
    VerticalGroup g = new VerticalGroup().space(24);
    
    Upgrade[] all = {
        Upgrade.EXTRA_1S, Upgrade.EXTRA_2S, Upgrade.EXTRA_4S, Upgrade.EXTRA_6S, Upgrade.EXTRA_8S,
        Upgrade.BATT_4P, Upgrade.BATT_7P, Upgrade.BATT_10P, Upgrade.BATT_15P, Upgrade.BATT_25P,
        Upgrade.ROPE, Upgrade.LAMP, Upgrade.PICKAXE, Upgrade.ROTORS, Upgrade.MAP,
        Upgrade.DEBUGGER, Upgrade.SIGNAL_AMP, Upgrade.SURGE_PROTECTOR,
        Upgrade.STONE, Upgrade.GLOVES,
        Upgrade.BOOST
    };
    
    for (int i=0; i < all.length; ++i) {
      Upgrade u = all[i];
      Actor v = buildItem(all[i]);
      upgradeToActor.put(u, v);
      actorToUpgrade.put(v, u);
      
      boolean addItem = true;
      if (u.getPrerequisite() != null && !game.diamonds.isPurchased(u.getPrerequisite())) {
        addItem = false;
      }
      if (addItem) g.addActor(v);
    }
    g.addActor(new Spacer(1, 30));

    return g;
  }
  
  /**
   * Walks every Upgrade constant, so each one needs a row in upgradeToActor or the lookups fail.
   * An owned upgrade shows its check and detaches its prerequisite's row, leaving only the latest
   * owned tier of a chain. Otherwise the cost turns red when unaffordable, and an affordable row
   * is detached while its prerequisite is still unowned.
   */
  private void updateInventory() {
    for (Upgrade u : Upgrade.values()) {
      Label cost = getCostLabel(u);
      SizedImage check = getPurchaseCheck(u);
      check.setVisible(false);
      
      if (game.diamonds.isPurchased(u)) {
        cost.setVisible(false);
        check.setVisible(true);
        if (u.getPrerequisite() != null) {
          upgradeToActor.get(u.getPrerequisite()).remove();
        }
        
      } else if (game.diamonds.getCount() < u.getCost()) {
        cost.setColor(Color.RED);
        cost.setVisible(true);
        
      } else if (u.getPrerequisite() != null && !game.diamonds.isPurchased(u.getPrerequisite())) {
        upgradeToActor.get(u).remove();
      
      } else {
        cost.setColor(EMPHASIS_COLOR);
        cost.setVisible(true);
      }
    }
  }

  private SizedImage getPurchaseCheck(Upgrade item) {
    HorizontalGroup hg = (HorizontalGroup) upgradeToActor.get(item);
    // Child 0 of every row is the check image, as built by buildItem.
    return (SizedImage) hg.getChildren().get(0);
  }

  private Label getCostLabel(Upgrade item) {
    HorizontalGroup hg = (HorizontalGroup) upgradeToActor.get(item);
    VerticalGroup iconColumn = (VerticalGroup) hg.getChildren().get(1);
    // Child 1 of the row is the icon column, and its child 1 is the cost label.
    return (Label) iconColumn.getChildren().get(1);
  }
  
  private Actor buildItem(final Upgrade item) {
    HorizontalGroup hg = new HorizontalGroup();
    hg.align(Align.top).space(20).padTop(30);
    
    SizedImage check = new SizedImage(game.textures.byName("check"), 63, 63);
    hg.addActor(check);
    
    // The negative left pad pulls the icon column 8 units toward the check image.
    VerticalGroup iconColumn = new VerticalGroup().space(8).padLeft(-8);
    iconColumn.addActor(item.getIcon(game));
    Label cost = createLabel(String.valueOf(item.getCost()), L_CENTERED, game);
    cost.setColor(EMPHASIS_COLOR);
    cost.setWidth(cost.getPrefWidth());
    cost.setHeight(cost.getPrefHeight());
    iconColumn.addActor(cost);
    
    VerticalGroup textColumn = new VerticalGroup().align(Align.left);
    Label title = createLabel(item.getTitle(), L_HEADING, game);
    title.setFontScale(0.85f * title.getFontScaleX());
    title.setWidth(1200);
    
    Label desc = createLabel(item.getDescription(), L_ILLUS_LABEL, game);
    desc.setWrap(true);
    desc.setWidth(1200);
    // Height is taken after wrapping at 1200 units so the row reserves space for every line.
    desc.setHeight(desc.getPrefHeight());
    
    textColumn.addActor(title);
    textColumn.addActor(desc);
    
    hg.addActor(iconColumn);
    hg.addActor(textColumn);
    
    hg.setTouchable(Touchable.enabled);
    hg.addListener(new ClickListener() {
      public void clicked(InputEvent event, float x, float y) {
        // There are three reasons to refuse a click, but only insufficient funds shows a message;
        // each refusal plays the bad-input sound.
        boolean canBuy = true;
        if (game.diamonds.isPurchased(item)) {
          canBuy = false;
        } else if (game.diamonds.getCount() < item.getCost()) {
          notEnoughGems.setVisible(true);
          // Clearing the actions and zeroing alpha restarts the message on repeated clicks; it
          // fades in, stays 4s, fades out over 1s and hides after 5.3s.
          notEnoughGems.clearActions();
          notEnoughGems.getColor().a = 0;
          notEnoughGems.addAction(sequence(fadeIn(0.3f), delay(4f), fadeOut(1f), Actions.hide()));
          canBuy = false;
        } else if (item.getPrerequisite() != null && !game.diamonds.isPurchased(item.getPrerequisite())) {
          canBuy = false;
        }
        if (canBuy) {
          showPurchaseDialog(hg, item);
        } else {
          game.sounds.badInput.play();
        }
      }
    });
    
    return hg;
  }
  
  @Override
  protected void updateLayout(float oHeight, float nHeight) {
    super.updateLayout(oHeight, nHeight);
    float SH = stage.getHeight();
    title.setPosition(W / 2, SH - 24, Align.top);
    instructions.setPosition(W / 2, title.getY() - 24, Align.top);
    // The height works out to instructions.getY() - buttonGroup.getTop() - 48: e.g. instructions
    // at y 800 and the button group top at 200 give a pane from y 224 to 776, leaving a 24-unit
    // gap on each side.
    scroller.setBounds(0, buttonGroup.getTop() + 24, W, SH - (SH - instructions.getY()) - buttonGroup.getTop() - 48);
    divTop.setY(scroller.getTop());
    // The bottom divider is 5 units tall and sits directly below the pane.
    divBot.setY(scroller.getY() - 5);
    
    if (purchaseDialog != null) {
      // A dialog left open through a resize is recentred, and its dimming layer is stretched to
      // the new height.
      purchaseDialog.setPosition(W / 2, SH / 2, Align.center);
      purchaseDialogInterceptor.setSize(W, SH);
    }
  }
  
  
  @Override
  public void show() {
    super.show();
    game.backgroundArt.changeBackground(26);
    game.backgroundArt.addBackgroundToStage(stage, 0.8f);
    
    game.music.play(Music.PUZZLE_3);
    
    // When returning from help, the flag is consumed and the intro sound is skipped.
    if (doNotDisposeOnHide) {
      doNotDisposeOnHide = false;
    } else {
      root.addAction(
          delay(0.5f,
              new PlaySoundAction(game.sounds.magicWordBonus, 0.4f, 0.6f, 0f)
          )
      );
    }
  }
  
  public void hide() {
    if (!doNotDisposeOnHide) {
      // Disposal is posted to run later instead of during the screen switch, and any error is
      // logged rather than thrown.
      Gdx.app.postRunnable(new Runnable() {
        public void run() {
          try {
            dispose();
          } catch (Throwable t) {
            Gdx.app.error(TAG, "dispose", t);
          }
        }
      });
    }
  }
  
  /**
   * Frees all resources held by this screen.
   */
  @Override
  public void dispose() {
    // Rows that are detached or were never added are not on the stage, so stage.clear alone would
    // not reach them.
    for (Actor a : actorToUpgrade.keySet()) a.clear();
    stage.clear();
    super.dispose();
  }
  
  /**
   * Returns whether a dialog was open, so the back key can close it instead of leaving the screen.
   */
  private boolean closePurchaseDialog() {
    if (purchaseDialog != null) {
      purchaseDialogInterceptor.remove(); purchaseDialogInterceptor.clearActions();
      purchaseDialog.remove(); purchaseDialog.clear();
      purchaseDialog = null;
      return true;
    } else return false;
  }
  
  private void showPurchaseDialog(final HorizontalGroup hg, final Upgrade item) {
    purchaseDialog = new Menu(game);
    purchaseDialog.addMenuHeading(item.getTitle());
    
    PushButton cancel = new PushButton(game, true, null, new Runnable() {
      public void run() {
        closePurchaseDialog();
      }
    });
    
    PushButton buy = new PushButton(game, false, null, new Runnable() {
      public void run() {
        // When purchase returns false, nothing changes except that the dialog closes.
        if (game.diamonds.purchase(item)) {
          SizedImage check = (SizedImage) hg.getChildren().get(0);
          
          game.sounds.diamond.play();
          PlaySoundAction purchSound = item.getPurchaseSound(game);
          if (purchSound != null) {
            // The upgrade's own sound plays 0.75s after the diamond sound.
            hg.addAction(delay(0.75f, purchSound));
          }
          
          purchaseEffect(hg, check);
          diamondBox.setCount(game.diamonds.getCount());
          
          // fade in the new check mark and reveal any upgrades this purchase unlocks
          {
            SizedImage itemCheck = getPurchaseCheck(item);
            itemCheck.getColor().a = 0;
            itemCheck.addAction(fadeIn(0.3f));
            
            // For each upgrade that requires the bought item, its row is inserted just after the
            // bought row and fades in over 0.8s. With several dependants, each is inserted at i +
            // 1, so later ones end up above earlier ones.
            for (Upgrade u : Upgrade.values()) {
              if (u.getPrerequisite() == item) {
                Actor itemBox = upgradeToActor.get(item);
                SnapshotArray<Actor> children = inventory.getChildren();
                for (int i=0; i < children.size; ++i) {
                  if (children.get(i) ==  itemBox) {
                    Actor dependantItem = upgradeToActor.get(u);
                    inventory.addActorAt(i + 1, dependantItem);
                    dependantItem.getColor().a = 0;
                    dependantItem.addAction(fadeIn(0.8f));
                    break;
                  }
                }
              }
            }
          }
          // Runs after the insertions, so the new rows get their cost colours and the bought
          // item's prerequisite row is removed.
          updateInventory();
        }
        // Closes the dialog whether or not the purchase succeeded.
        closePurchaseDialog();
      }
    });
    
    purchaseDialog.addMenuItem(cancel, "Cancel");
    purchaseDialog.addMenuItem(buy, "Purchase upgrade");
    
    purchaseDialog.pack();
    purchaseDialog.setPosition(stage.getWidth() / 2, stage.getHeight() / 2, Align.center);
    
    purchaseDialogInterceptor.setSize(stage.getWidth(), stage.getHeight());
    purchaseDialogInterceptor.getColor().a = 0;
    purchaseDialogInterceptor.addAction(fadeIn(0.33f));
    
    stage.addActor(purchaseDialogInterceptor);
    stage.addActor(purchaseDialog);
  }
  
  @Override
  public boolean overrideBackKey() {
    // The back key first closes an open dialog and leaves the screen only when none was open.
    if (!closePurchaseDialog()) {
      // An out-of-date cloud save goes through the save screen on its way to the title screen;
      // otherwise preferences are flushed locally first.
      if (game.cloud.isSaveOutOfDate()) {
        // save to the cloud now
        game.saveScreen.beginSave(false, game.titleScreen, true);
      } else {
        game.prefs.flush();
        game.setScreen(game.titleScreen);
      }   
    }
    return true;
  }

  @Override
  public boolean overrideNextKey() {
    return overrideBackKey();  // same as back
  }
  
  /**
   * Loads a new particle effect for each purchase. Each frame it follows the target's stage
   * position and hides while the target lies outside the scroll pane's vertical range; when
   * finished, it removes itself and disposes its effect.
   */
  private void purchaseEffect(Group parent, final Actor target) {
    ParticleEffect eff = new ParticleEffect();
    eff.load(Gdx.files.internal("effects/ui.particles"), game.textures.atlas);
    
    ParticleEffectActor actor = new ParticleEffectActor(eff) {
      @Override
      public void onParticleEffectCompleted() {
        remove();
        getEffect().dispose();
      }
      
      @Override
      public void act(float delta) {
        super.act(delta);
        float x = xOnStage(target);
        float y = yOnStage(target);
        // The target is hidden when its bottom is above the pane's top or its top is below the
        // pane's bottom.
        if (y > scroller.getTop() || target.getHeight() + y < scroller.getY()) {
          setVisible(false);
        } else {
          setPosition(x, y);
          setVisible(true);
        }
      }
      
      // Adds the local x of the actor and each of its ancestors; scale and rotation are not
      // applied.
      private float xOnStage(Actor a) {
        float x = 0;
        do {
          x += a.getX();
        } while ((a = a.getParent()) != null);
        return x;
      }
      
      private float yOnStage(Actor a) {
        float y = 0;
        do {
          y += a.getY();
        } while ((a = a.getParent()) != null);
        return y;
      }
    };
    // Starts hidden so it never draws at the origin before the first act positions it.
    actor.setVisible(false);
        
    stage.addActor(actor);
  }
}
