/*
 * Stacks children top to bottom at full width. Each child gets its positive preferred height; a
 * child without one gets the space left after all fixed heights, and the last child gets whatever
 * height remains. getPlacements computes these slots under a lock on the child list, and
 * computeBounds, paint and the content size methods build on the same heights.
 */
package privabex.engine.client.ui.dialog2.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;

public class StackLayout extends LayoutElement.LayoutContainer {

    public StackLayout(){
        this(new LayoutElement[0]);


    }

    /**
     * Goes through the sized constructor with a null size and then overrides stretchHeight, so
     * this path, used by the no-argument constructor too, ends with 10 for both stretch values.
     */
    public StackLayout(LayoutElement... children) {
        this(null,children);
        stretchHeight=10;


    }

    public StackLayout(Size size,LayoutElement... children) {
        super(size,children);
        stretchWidth=10;
        stretchHeight=20;
        updateSize();
    }

    @Override
    List<Placement> getPlacements() {
        List<Placement> placements = new ArrayList<Placement>();
        List<LayoutElement> elements = getChildren();
        synchronized (elements){
            int h = getPreferredHeight();
            // Holds the whole leftover height, and each child without a positive preferred height
            // gets all of it, not a share.
            int restSpacePerElement = h;
            for (LayoutElement child : elements){

                if (child.getPreferredHeight() > 0){
                    restSpacePerElement-=child.getPreferredHeight();
                }
            }

            int y =0;
            for (Iterator<LayoutElement> it = elements.iterator();it.hasNext();){
                LayoutElement child = it.next();
                int _h;
                // The last child takes whatever height is left; height 300 with children of 100, 0
                // and 50 gives rest 150 and slots at y 0, 100 and 250 with heights 100, 150 and
                // 50.
                if (!it.hasNext()){
                    _h = h;
                }else if (child.getPreferredHeight() > 0){
                    _h = child.getPreferredHeight();
                }else{
                    _h = restSpacePerElement;
                }
                placements.add(new Placement(child,  new Rectangle(0, y, getPreferredWidth(), _h)));
                h-=_h;
                y+=_h;
            }
        }

        return placements;
    }

    public StackLayout setStretchWidth(int stretchWidth){
        this.stretchWidth=stretchWidth;
        return this;
    }

    public StackLayout setStretchHeight(int stretchHeight){
        this.stretchHeight=stretchHeight;
        return this;
    }

    @Override
    protected Rectangle computeBounds(Rectangle bounds) {
        Rectangle rect = super.computeBounds(bounds);
        int width = 0;
        int height = 0;
        // Width is the furthest right edge, each placement counted at least as wide as the given
        // bounds, and height is the lowest bottom edge.
        for (Placement placement : getPlacements()) {
            int elWidth = Math.max(bounds.getWidth(), placement.bounds.getWidth());
            width=Math.max(width,elWidth + placement.bounds.getMinX2());
            height=Math.max(height,placement.bounds.getMinY2() + placement.bounds.getHeight());
        }
        return new Rectangle(rect.getMinX2(),rect.getMinY2(),width,height);
    }

    @Override
    public void paint(ICanvas canvas, Rectangle bounds) {

        Rectangle r = computeBounds(bounds);
        List<Placement> placements = getPlacements();
        double globalAlpha = canvas.getGlobalAlpha();

        // getScale() serves as the global alpha for the whole stack, and the finally block
        // restores the caller's alpha even if a child's paint throws.
        canvas.setGlobalAlpha(getScale());
        try {


            // The label is used as a fill colour behind the children over the full given bounds.
            if (getLabel() != null){
                canvas.setFillStyle(getLabel());
                canvas.fillRect(bounds.getMinX2(),bounds.getMinY2(),bounds.getWidth(),bounds.getHeight());
            }

            for (Placement placement : placements) {

                // Every child gets the full computed width, offset by both the outer bounds and
                // this stack's own computed position.
                placement.element.paint(canvas,new Rectangle(bounds.getMinX2()+r.getMinX2()+placement.bounds.getMinX2(), bounds.getMinY2()+r.getMinY2()+placement.bounds.getMinY2(),r.getWidth(), placement.bounds.getHeight()));

            }
        }finally {
            canvas.setGlobalAlpha(globalAlpha);
        }
    }

    @Override
    protected int getContentHeight() {
        // Only positive preferred heights are summed, so children that take leftover space add
        // nothing here.
        if (getChildren().isEmpty()){
            return 0;
        }
        int h=0;
        List<LayoutElement> elements = getChildren();
        synchronized (elements){
            for (LayoutElement child : elements){
                if(child.getPreferredHeight()>0){
                    h+=child.getPreferredHeight();
                }
            }
        }
        return h;
    }

    @Override
    protected int getContentWidth() {
        if (getChildren().isEmpty()){
            return 0;
        }
        // Width is that of the widest child with a positive preferred width.
        int w=0;
        List<LayoutElement> elements = getChildren();
        synchronized (elements){
        for (LayoutElement child : elements){

            if(child.getPreferredWidth()>0){

                w=Math.max(w,child.getPreferredWidth());

            }
        }
        }
        return w;
    }
}
