package ca.lanlano.ortho.gameplay.multiplayer;

import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Stores information about a player in a multiplayer game (or who might join a
 * new game).
 */
public class PlayerInfo {

  private static final String TAG = "PlayerInfo";

  /**
   * Create a new player with the default icon.
   *
   * @param name the player's name; if <code>null</code>, "Me" (if local) or
   * "Opponent" (if remote) is used
   * @param local <code>true</code> if this is a local player
   */
  public PlayerInfo(Orthografiend game, String name, boolean local) {
    this(game, name, null, local);
  }

  /**
   * Create a new player object.
   *
   * @param name the text name given to the player, or <code>null</code>
   * @param icon the player icon, or <code>null</code>
   * @param local <code>true</code> if this player is the local player
   */
  public PlayerInfo(Orthografiend game, String name, TextureRegion icon, boolean local) {
    // Names that cannot be displayed fall back to the same default as a null name.
    if (name == null || !MultiplayerLink.isStringDisplayable(game, name)) {
      name = local ? "Me" : "Opponent";
    }
    this.name = name;
    this.isLocal = local;
    this.icon = new TextureRegionDrawable();
    // Passing false means the constructor never takes ownership of the supplied icon, so it is not
    // disposed by this player.
    updateIcon(game, icon, false);
    // The region chosen at construction is remembered so that disposing a custom icon can restore
    // it.
    defaultTexture = this.icon.getRegion();
  }

  /**
   * Replaces the icon, first disposing the previous texture if this player owned it; a null icon
   * selects the generic player icon, which is never owned.
   */
  public void updateIcon(final Orthografiend game, TextureRegion newIcon, boolean takeOwnership) {
    if (ownsTexture) {
      disposeTextureImpl();
    }
    
    if (newIcon == null) {
      newIcon = game.textures.genericPlayerIcon;
      takeOwnership = false;
    }
    icon.setRegion(newIcon);
    ownsTexture = takeOwnership;
  }

  private boolean ownsTexture;
  private final TextureRegion defaultTexture;

  public void dispose() {
    if (ownsTexture) {
      disposeTextureImpl();
    }
  }

  private void disposeTextureImpl() {
    final TextureRegion toDispose = icon.getRegion();
    // The drawable is reset before disposal so it never refers to a disposed texture, even if
    // dispose throws.
    icon.setRegion(defaultTexture);
    try {
      toDispose.getTexture().dispose();
    } catch (Exception e) {
      Gdx.app.error(TAG, "disposing custom icon", e);
    }
  }

  /**
   * The name associated with the player.
   */
  public final String name;
  /**
   * The player's icon.
   */
  public final TextureRegionDrawable icon;
  /**
   * <code>true</code> if this is the local player, <code>false</code> if it is
   * the remote player.
   */
  public final boolean isLocal;
}
