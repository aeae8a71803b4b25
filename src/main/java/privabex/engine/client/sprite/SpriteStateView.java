package privabex.engine.client.sprite;

public class SpriteStateView {

  private SpriteInstance sprite;

  public SpriteStateView(SpriteInstance sprite) {
    this.sprite = sprite.copy();
  }

  public void advance() {
    // Advancing stops once the sprite is finished.
    if (!isDone()) {
      sprite.advance();
    }
  }

  public Float getScale() {
    Float scale = sprite.getScale();
    // A null scale is reported as 0, never as null.
    return scale != null ? scale : 0.0f;
  }

  /**
   * The state sprite's movement this frame; 0 when it has no velocity profile.
   */
  public Float getDx() {
    Float dx = sprite.getVelocityX();
    return dx != null ? dx : 0.0f;
  }

  public Float getDy() {
    Float dy = sprite.getVelocityY();
    return dy != null ? dy : 0.0f;
  }

  public boolean isDone() {
    return sprite.isFinished();
  }
}
