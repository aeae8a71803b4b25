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

  public Float getOpacity() {
    Float opacity = sprite.getOpacity();
    // A null opacity or scale is reported as 0, never as null.
    return opacity != null ? opacity : 0.0f;
  }

  public Float getScale() {
    Float scale = sprite.getScale();
    return scale != null ? scale : 0.0f;
  }

  public boolean isDone() {
    return sprite.isFinished();
  }
}
