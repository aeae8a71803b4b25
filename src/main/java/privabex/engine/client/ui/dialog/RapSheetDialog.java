/*
 * Builds an asset-seizure summary that lists each crime with what was seized for it. For a crime
 * with a seizure percent, its cash and goods shares come from cashPercent and goodsPercent, are
 * capped per crime, are added to running totals and are shown next to the crime name. Crimes with
 * no seizure show their count instead. The dialog hides on any click, or after a DelayedTask of
 * 5000, with onHideCallback registered through setOnHide.
 */
package privabex.engine.client.ui.dialog;

import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.Buyable;
import privabex.engine.client.domain.Crime;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.Element.ElementContainer;
import privabex.engine.client.ui.dialog2.layout.Element.SpacerElement;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.DelayedTask;

public class RapSheetDialog extends BaseDialog {
    
    public RapSheetDialog(int cashPercent, int goodsPercent, List<Crime> crimes, final VoidCallback onHideCallback) {
        super((ElementContainer) null);
        
        setOnHide(onHideCallback);
        
        // Running totals over the crimes processed so far; only the percent-label check below
        // reads them.
        Holder<Integer> seizedGoodsTotal = new Holder<>(0);
        Holder<Integer> seizedCashTotal = new Holder<>(0);

        ElementContainer column = new VerticalContainer();
        
        Element goIn = new TextElement("ASSET SEIZURE");
        goIn.setAlignmentHorizontalCenter();
        column.add(goIn);
        column.add(new SpacerElement(1, 10));
        
        for (Crime crime : crimes) {
            ElementContainer row = new HorizontalContainer(new Element[0]);
            
            String crimeName = crime.getName().toUpperCase();
            
            if (crime.getCashSeizurePercent() > 0 || crime.getGoodsSeizurePercent() > 0) {
                if (crime.getCashSeizurePercent() > 0) {
                    // Example: a crime percent of 40 with a cashPercent of 500 gives 40 * 500 /
                    // 100 = 200, which is then capped at Crime.MAX_CASH_SEIZURE.
                    int cashValue = (int) (Math.min(Crime.MAX_CASH_SEIZURE, crime.getCashSeizurePercent() * cashPercent / 100));
                    seizedCashTotal.value += cashValue;
    
                    // A share that comes out as zero or less is shown as a dash.
                    row.add(new TextElement(cashValue > 0 ? "$" + cashValue : "-", "#CCCCCA"));
                }
                
                if (crime.getGoodsSeizurePercent() > 0) {
                    // The plus separator appears only when the row already holds a cash entry.
                    if (crime.getCashSeizurePercent() > 0) {
                        row.add(new TextElement("   +   "));
                    }

                    int goodsValue = (int) (Math.min(Crime.MAX_PRODUCT_SEIZURE, crime.getGoodsSeizurePercent() * goodsPercent / 100));
                    seizedGoodsTotal.value += goodsValue;
                    
                    // Goods show as the basic product's small icon, loaded through the image
                    // manager, followed by the amount.
                    row.add(new Element[] {
                            PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/dialog/items/" + Buyable.PRODUCT_BASIC.getIconItemSmall(),
                                null, -1, 30, null),
                            new SpacerElement(3, 1),
                            new TextElement("" + (goodsValue > 0 ? goodsValue : "-"), "#CCCCCA")
                            });
                }
                
                // The percent suffix is added only when the crime has a single effective percent
                // (the two are equal, or one is zero) and neither running total is a nonzero
                // multiple of its cap. For example, a cash total of exactly 2 * MAX_CASH_SEIZURE
                // suppresses it. Math.max then picks the nonzero percent.
                if ((crime.getCashSeizurePercent() == crime.getGoodsSeizurePercent() || crime.getCashSeizurePercent() == 0 || crime.getGoodsSeizurePercent() == 0)
                        && (seizedCashTotal.value == 0 || seizedCashTotal.value % Crime.MAX_CASH_SEIZURE != 0)
                        && (seizedGoodsTotal.value == 0 || seizedGoodsTotal.value % Crime.MAX_PRODUCT_SEIZURE != 0)) {
                    crimeName += " (" + Math.max(crime.getCashSeizurePercent(), crime.getGoodsSeizurePercent()) + "%)";
                }
            } else if (crime.getCount() > 0) {
                row.add(new TextElement("x" + crime.getCount(), "#CCCCCA"));
            }

            // The name column has a fixed width of 270 plus a 35 spacer, so every seizure row
            // starts at the same horizontal position.
            ElementContainer named = new HorizontalContainer(new Size(270, 1), 
                new TextElement("\u00b7 " + crimeName),
                new SpacerElement(35, 1)
                );
            named.setAlignmentVertical(20);
            
            column.add(new HorizontalContainer(named, row));
        }
        
        setElementLayout(column);
    }
    
    @Override
    public boolean onClick(int x, int y) {
        // Any click closes the dialog.
        hideDialog();
        return false;
    }

    @Override
    public void onShow() { 
        // The delay is fixed at 5000 here; unlike QuickMessageDialog, it cannot be set.
        new DelayedTask() {
            @Override
            public void doRun() {
                // A click may already have closed the dialog, so it is hidden only if it is still
                // showing.
                if (DialogManager.getInstance().isShowing(RapSheetDialog.this)) {
                    DialogManager.getInstance().hide(RapSheetDialog.this);
                }
            }
        }.schedule(5000);
        
        super.onShow();
    }
}
