/*
 * Carries one pointer event: its phase, whether the right button is involved, its coordinates, an
 * optional touch id, and its coordinates relative to the main canvas. It needs no correlation id,
 * so its correlation id stays null.
 */
package privabex.engine.client.worker.message.frommain;

import privabex.engine.client.worker.message.WorkerMessage;

public class MouseOrTouchEventMessage extends WorkerMessage {

    /**
     * These are the values for type, spaced 100 apart. The constructor does not check that type is
     * one of them.
     */
    public static final int TYPE_MOUSEORTOUCHDOWN = 100;
    public static final int TYPE_MOUSEORTOUCHMOVE = 200;
    public static final int TYPE_MOUSEORTOUCHUP = 300;

    private static final long serialVersionUID = 1L;

    private int type;
    private boolean isButtonRight;
    private int eventX;
    private int eventY;
    /**
     * Boxed, so getTouchId may return null and callers must check before unboxing.
     */
    private Integer touchId;
    /**
     * Kept beside eventX and eventY so the receiver gets both positions. The constructor stores
     * each as passed and does not derive one from the other.
     */
    private int eventXRelativeToMainCanvas;
    private int eventYRelativeToMainCanvas;

    @Deprecated
    public MouseOrTouchEventMessage() {
    }

    public MouseOrTouchEventMessage(final int type, final boolean isButtonRight, final int eventX, final int eventY,
            final Integer touchId, final int eventXRelativeToMainCanvas, final int eventYRelativeToMainCanvas) {
        super(null);
        this.type = type;
        this.isButtonRight = isButtonRight;
        this.eventX = eventX;
        this.eventY = eventY;
        this.touchId = touchId;
        this.eventXRelativeToMainCanvas = eventXRelativeToMainCanvas;
        this.eventYRelativeToMainCanvas = eventYRelativeToMainCanvas;
    }

    public int getEventX() {
        return eventX;
    }

    public int getEventXRelativeToMainCanvas() {
        return eventXRelativeToMainCanvas;
    }

    public int getEventY() {
        return eventY;
    }

    public int getEventYRelativeToMainCanvas() {
        return eventYRelativeToMainCanvas;
    }

    public Integer getTouchId() {
        return touchId;
    }

    public int getType() {
        return type;
    }

    public boolean isButtonRight() {
        return isButtonRight;
    }

}
