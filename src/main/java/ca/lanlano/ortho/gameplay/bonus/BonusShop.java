/*
 * A full-screen scene2d group that offers five bonus tiles in exchange for gems and ends the shop
 * through exactly one call to gameScreen.endBonusPurchase. updateInventory must run before each
 * visit. It picks the bonuses for the end slots, sets each slot's cost, lock and availability, and
 * clears madePurchase. In countdown timer mode it also starts a five-second countdown with ticking
 * sounds; otherwise it shows a back button. act lays the group out again whenever the stage height
 * changes and runs the countdown. A click on a slot, the back button or the countdown running out
 * ends the shop, and madePurchase makes sure only the first of these takes effect.
 */
package ca.lanlano.ortho.gameplay.bonus;

import ca.lanlano.gdx.stage2d.Animations;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;
import ca.lanlano.ortho.BoardRow;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.SoundEffectKit;
import ca.lanlano.ortho.gameplay.StorePrices;
import ca.lanlano.ortho.gameplay.TimerMode;
import ca.lanlano.ortho.ui.PushButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

/**
 * A shop allowing bonuses to be purchased with a player's earned gems.
 */
public class BonusShop extends Group {
	
	private Orthografiend game;
	private final Color normal = Color.WHITE;
	/**
	 * Tint the countdown label pulses toward, alternating with normal every quarter second.
	 */
	private final Color glow = new Color(0.4f, 0.3f, 0.15f, 1);

	public BonusShop(Orthografiend theGame) {
		game = theGame;
		SoundEffectKit sounds = game.sounds;
		
		// Twenty sounds, one every 0.25 s, last five seconds in total. They alternate left (-0.5)
		// and right (0.5) pan, and the pitch drops by 0.02 before each later sound, from 0.90 down
		// to 0.52.
		fiveSecondTicks = new SequenceAction();
		float pitch = 0.90f;
		for (int i=0; i<10; ++i) {
			fiveSecondTicks.addAction(new PlaySoundAction(sounds.tileUntouch, 1f ,pitch, -0.5f));
			fiveSecondTicks.addAction(new DelayAction(0.25f));
			pitch -= 0.02f;
			fiveSecondTicks.addAction(new PlaySoundAction(sounds.tileTouch, 1f ,pitch, 0.5f));
			fiveSecondTicks.addAction(new DelayAction(0.25f));
			pitch -= 0.02f;
		}
		
		inventory = new Item[] {
			new Item('"'),
			new Item('@'),
			new Item('{'),
			new Item('/'),
			new Item('%')
		};
		// With five items x starts at 0.75 and steps by 2, so the 1.5-wide items cover 0.75 to
		// 10.25, centred on 5.5.
		float x = 5.5f - inventory.length + 0.25f;
		for (int i=0; i<inventory.length; ++i) {
			addActor(inventory[i]);
			inventory[i].setX(x);
			x+=2;
		}
		
		title = new Label("Touch a bonus to spend gems", game.headLabelStyle);
		title.setAlignment(Align.center);
		addActor(title);
		
		shopTimeLabel = new Label("5.0", game.headLabelStyle);
		shopTimeLabel.setAlignment(Align.center);
		addActor(shopTimeLabel);
		
		backButton = new PushButton(theGame, true, theGame.textures.back, cancelListener);
		addActor(backButton);
	}
	
	/**
	 * One purchasable slot: a background, the bonus image, a lock overlay and gem icons showing
	 * the cost, all inside a 1.5 x 2 group.
	 */
	private final class Item extends Group {
		private boolean available;
		private int cost;
		private Image gem1, gem2;
		private char bonus;
		private Image product;
		private Image lock;
		
		public Item(char bonus) {
			this.bonus = bonus;
			setSize(1.5f, 2f);
			
			Image bg = new Image(game.textures.purchaseBox);
			bg.setFillParent(false);
			bg.setBounds(0f, 0f, getWidth(), getHeight());
			// Children are not touchable, so a click lands on the Item itself; purchaseListener
			// depends on this when it casts the event target to Item.
			bg.setTouchable(Touchable.disabled);
			addActor(bg);
			
			product = new Image(BoardRow.bonusToTexture(game, bonus));
			product.setBounds(0.19f, 0.6f, 1.1f, 1.1f);
			product.setTouchable(Touchable.disabled);
			addActor(product);
			
			lock = new Image(game.textures.lockedObject);
			lock.setColor(Color.BLACK);
			lock.setBounds(0.39f, 0.70000005f, 0.70000005f, 0.90000004f);
			lock.setTouchable(Touchable.disabled);
			addActor(lock);
			
			addListener(purchaseListener);
		}
		
		public void setBonus(char bonus) {
			if (this.bonus != bonus) {
				((TextureRegionDrawable) product.getDrawable()).setRegion(BoardRow.bonusToTexture(game, bonus));
				this.bonus = bonus;
			}
		}
		
		public char getBonus() {
			return bonus;
		}
		
		public void setCost(int cost) {
			if (this.cost != cost) {
				if (gem1 != null) removeActor(gem1);
				if (gem2 != null) removeActor(gem2);
				// Only costs 0 to 2 can be drawn; any other value throws before the new cost is
				// stored. With one gem, xAdj -0.5 places it at 0.585, centred on the item's middle
				// at 0.75. With two gems, -1.1 and 0.1 place them at 0.387 and 0.783.
				switch (cost) {
					case 0 : gem1 = gem2 = null; break;
					case 1 : gem1 = createGem(-0.5f); gem2=null; break;
					case 2 : gem1 = createGem(-1.1f); gem2=createGem(0.1f); break;
					default: throw new IllegalArgumentException("cost: " + cost);
				}
				this.cost = cost;
			}
		}
		
		private Image createGem(float xAdj) {
			Image gem = new Image(game.textures.gemFilled);
			gem.setBounds(0.75f+(0.33f*xAdj), 0.085f, 0.33f, 0.33f);
			gem.setTouchable(Touchable.disabled);
			addActor(gem);
			return gem;
		}
		
		/**
		 * available is the flag purchaseListener checks; an unavailable item is tinted red at half
		 * alpha.
		 */
		public void setAvailable(boolean avail) {
			available = avail;
			if (avail) {
				setColor(1,1,1,1);
			} else {
				setColor(1, 0, 0, 0.5f);
			}
		}
		
		public void setLocked(boolean locked) {
			if (lock != null) {
				lock.setVisible(locked);
				// A locked item is always unavailable, and its product image is swapped for the
				// lock.
				if (locked) setAvailable(false);
				product.setVisible(!locked);
			}
		}
	}
	
	private float stageHeight;
	private Item[] inventory;
	private Label title;
	private Label shopTimeLabel;
	private PushButton backButton;
	private SequenceAction fiveSecondTicks;
	private float shopTime;
	
	/**
	 * One listener shared by every item. Clearing the label's actions stops both the glow and the
	 * ticking sounds once a purchase is made.
	 */
	private ClickListener purchaseListener = new ClickListener() {
		@Override
		public void clicked(InputEvent event, float x, float y) {
			Item item = (Item) event.getTarget();
			if (!madePurchase && item.available) {
				madePurchase = true;
				shopTimeLabel.clearActions();
				game.sounds.tileTouch.play();
				Animations.bounceButton(item);
				game.gameScreen.endBonusPurchase(item.bonus, item.cost);
			}
		}
	};
	
	private boolean madePurchase;
	private Runnable cancelListener = new Runnable() {
		@Override
		public void run() {
			madePurchase = true;
			// Ending with bonus ' ' and 0 is the cancel path; the countdown path below passes ' '
			// and 1 instead.
			game.gameScreen.endBonusPurchase(' ', 0);
		}
	};
	
	@Override
	public void act(float delta) {
		Stage s = game.gameScreen.stage;
		// stageHeight starts at 0, so the first act lays everything out; after that, layout reruns
		// only when the height changes.
		if (s.getHeight() != stageHeight) {
			stageHeight = s.getHeight();
			
			setBounds(0f, 0f, s.getWidth(), s.getHeight());
			
			float py = (stageHeight - inventory[0].getHeight()) / 2f;
			for (int i=0; i<inventory.length; ++i) {
				inventory[i].setY(py);
			}
			
			final float stageWidth = s.getWidth();
			
			title.setFontScale(game.headFont.computeLogicalSize(stageWidth, 28));
			final float w = title.getPrefWidth();
			title.setBounds((stageWidth - w)/2f, stageHeight - 1f - 0.25f, w, 1f);
			
			shopTimeLabel.setFontScale(title.getFontScaleX() * 1.5f);
			final float tw = shopTimeLabel.getPrefWidth();
			// The countdown label sits halfway between the bottom of the stage and the items; the
			// back button below takes the same y, and only one of the two is visible at a time.
			shopTimeLabel.setBounds((stageWidth - tw)/2f, py/2f - 0.25f, tw, 1f);
			
			backButton.setSize(inventory[0].getWidth()*0.5f, inventory[0].getWidth()*0.5f);
			backButton.setPosition((stageWidth - backButton.getWidth())/2f, shopTimeLabel.getY());
		}
		
		if (shopTimeLabel.isVisible()) {
			shopTime -= delta;
			// Clamping shopTime to 0 keeps the label at "0.0", and madePurchase keeps the timeout
			// from ending the shop a second time.
			if (shopTime<=0f) {
				if (!madePurchase) {
					madePurchase = true;
					game.gameScreen.endBonusPurchase(' ', 1);
					shopTimeLabel.clearActions();
					game.sounds.shakeClear.play(0.6f, 1.75f, 0f);
				}
				shopTime = 0f;
			}
			shopTimeLabel.setText(String.format("%.1f", shopTime));
		}
		
		super.act(delta);
	}
	
	@Override
	protected void drawChildren(Batch batch, float parentAlpha) {
			Color color = getColor();
			batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
			// The vignette is drawn first, stretched over the whole group and tinted by the group
			// color and parent alpha, so it sits behind the items.
			batch.draw(game.textures.vignette, 0f, 0f, getWidth(), getHeight());
			batch.setShader(null);
		super.drawChildren(batch, parentAlpha);
	}
	
	/*
	 * Setup
	 */
	
	public void updateInventory(StorePrices pricing) {
		// the first and last items depend on which bonuses are priced
		if (pricing.swapPlayers>0) {
			inventory[0].setBonus(';');
		} else {
			inventory[0].setBonus('"');
		}
		if (pricing.movingWalls>0) {
			inventory[inventory.length-1].setBonus('<');
		} else {
			inventory[inventory.length-1].setBonus('%');
		}
		
		// Cleared here so that each shop visit allows exactly one purchase, cancel or timeout.
		madePurchase = false;
		final int playerGems = game.player.getGemCount();
		
		for (int i=0; i<inventory.length; ++i) {
			int cost = 0;
			final char b = inventory[i].getBonus();
			switch (b) {
				case '"': cost = pricing.time; break;
				case '{': cost = pricing.dictionary; break;
				case '/': cost = pricing.demolish; break;
				case '@': cost = pricing.robot; break;
				case '%': cost = pricing.wordSwap; break;
				case '<':
					cost = pricing.movingWalls;
					// if there is no moving wall row on the board, cannot buy the bonus
					int row = game.gameScreen.getCurrentRow() + 1;
					if (row >= game.session.getCurrentLevel().getRowCount() || game.gameScreen.board.getRow(row).getMovingWallColumn()<0) {
						cost = 0;
					}
					break;
				case ';': cost = pricing.swapPlayers; break;
			}
			
			// A negative price marks a locked bonus whose cost is still shown. For example, -2
			// locks the slot and shows two gems, and setLocked then forces it unavailable.
			boolean locked = false;
			if (cost<0) {
				locked = true;
				cost = -cost;
			}
		
			inventory[i].setCost(cost);
			// A cost of 0 shows no gems and can never be bought; for example, cost 2 with 1 gem
			// leaves the slot unavailable.
			inventory[i].setAvailable(cost>0 && cost <= playerGems);
			inventory[i].setLocked(locked);
		}
		
		if (game.gameScreen.timer.getTimerMode()==TimerMode.COUNTDOWN) {
			shopTimeLabel.setText("5.0");
			shopTimeLabel.setColor(normal);
			shopTime = 5f;
			// The glow waits 2 s and then pulses forever; the ticks run for the full 5 s.
			shopTimeLabel.addAction(Actions.sequence(Actions.delay(2f), Actions.forever(
				Actions.sequence(
					Actions.color(glow, 0.25f),
					Actions.color(normal, 0.25f)
				)
			)));
			
			// fiveSecondTicks is one reused SequenceAction, so it has to be restarted before it is
			// attached for another visit.
			fiveSecondTicks.restart();
			shopTimeLabel.addAction(fiveSecondTicks);
			shopTimeLabel.setVisible(true);
			backButton.setVisible(false);
		} else {
			shopTimeLabel.setVisible(false);
			backButton.setVisible(true);
		}
	}
}
