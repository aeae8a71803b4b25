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

  public boolean isDone() {
    return sprite.isFinished();
  }
}
