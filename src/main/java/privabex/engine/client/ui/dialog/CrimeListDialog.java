/*
 * Builds a framed dialog that lists crimes with the cash and product amounts each seizes, followed
 * by a totals row and an OK button. The constructor first fills two zero-initialised holders
 * through Crime.applySeizure. It then builds one row per crime: a fixed-width name cell and a
 * reward cell showing a cash amount, a product icon with its amount, or a multiplier. The totals
 * row reads those holders. All rows go into one stack layout, which becomes the window's layout
 * only at the end.
 */
package privabex.engine.client.ui.dialog;

import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Crime;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.ValueHolder;

/**
 * Every piece of content is assembled inside the constructor; the class declares no fields or
 * other methods.
 */
public class CrimeListDialog extends FramedWindow {

    
    /**
     * districtIndex drives each cash calculation and regionIndex each product calculation, and
     * both go to applySeizure; returnCallback is registered as the hide callback.
     */
    public CrimeListDialog(int districtIndex, int regionIndex, List<Crime> crimeOptions, Callback returnCallback){
        
        // No layout exists yet, so a null container is passed here and the finished stack is
        // supplied through setLayout at the end.
        super((LayoutContainer)null);
        setHideCallback(returnCallback);
        Integer totalBonus = 0;
        Integer totalLoot = 0;
        
        // Both holders start at zero and are read twice later: in the per-row percentage check and
        // in the totals row.
        ValueHolder<Integer> points = new ValueHolder(totalBonus);
        ValueHolder<Integer> money = new ValueHolder(totalLoot);
        // Sums the money and points bonuses of all crimes into the holders
        Crime.applySeizure(crimeOptions, districtIndex, regionIndex, money, points);
        LayoutElement.LayoutContainer stackLayout = new StackLayout();
        String title = "ASSET SEIZURE";
        
        TextElement titleElement = new TextElement(title);
        titleElement.setBold();
        stackLayout.add(titleElement);
        stackLayout.add(new LayoutElement.Spacer(1, 10));
        String desc;
        TextElement rewardText;
        
        // Each crime yields one row: the name cell on the left and the reward cell on the right.
        for(Crime o : crimeOptions){
            LayoutElement[] layoutSpleet = {};
            LayoutContainer horizontalLayout = new HorizontalLayout(layoutSpleet);
            desc = o.getName().toUpperCase();
            
            // A crime with no positive cash or product percent shows only its multiplier, for
            // example "x2" for a multiplier of 2. If the multiplier is not positive either, the
            // reward cell stays empty and the name gets no percentage.
            if(o.getCashSeizurePercent() <= 0 && o.getProductSeizurePercent() <= 0){
                if(o.getSeizureMultiplier() > 0){
                    String xpBonus = "x" + o.getSeizureMultiplier();
                    rewardText = new TextElement(xpBonus, "#CCCCCA");
                    horizontalLayout.add(rewardText);
                }
            } else {

                // The cash amount is computed per district, so the same crime can show different
                // sums for different districts.
                if(o.getCashSeizurePercent() > 0){
                    int moneyReward = o.calculateCashSeizure(districtIndex);
                    String moneyBonus = "$" + moneyReward;
                    rewardText = new TextElement(moneyBonus, "#CCCCCA");
                    horizontalLayout.add(rewardText);
                }
                
                if(o.getProductSeizurePercent() > 0){
                    // The plus separator appears only when both amounts are present, giving a cell
                    // such as "$500   +   [icon] 3".
                    if(o.getCashSeizurePercent() > 0){
                        char[] spacings3 = {' ',' ',' ','+',' ',' ',' '};
                        String spacers = new String(spacings3);
                        rewardText = new TextElement(spacers);
                        horizontalLayout.add(rewardText);
                    }

                    // The product amount is computed per region. The icon path joins a fixed
                    // dialog-items prefix with the productBonus sprite path, and the icon is drawn
                    // 30 high.
                    int pointBonus = o.calculateProductSeizure(regionIndex);
                    ImageManager im = MapScreen.getGameEngine().getImageManager();
                    char[] chars60 = {'/','g','f','x','/','d','i','a','l','o','g','/','i','t','e','m','s','/'};
                    String imgUprefix = new String(chars60);
                    String spritePath = ProductType.productBonus.getSpritePath();
                    String imageURL = imgUprefix + spritePath;
                    LayoutElement img = new LayoutElement.ImageButton(im.getReady(imageURL)).setExplicitHeight(30);
                    
                    char[] pfixchars = {};
                    String pfix = new String(pfixchars);
                    // The prefix is empty, so the text is just the amount, or "-" when the amount
                    // is zero or negative.
                    String bp = pfix + ((pointBonus > 0) ? pointBonus : new String(new char[]{'-'}));

                    rewardText = new TextElement(bp, "#CCCCCA");
                    LayoutElement.Spacer spacer = new LayoutElement.Spacer(3,1);
                    
                    LayoutElement[] elements = new LayoutElement[]{img, spacer, rewardText};
                    horizontalLayout.addAll(elements);
                }
                // Append the bonus percentage to the name when the totals are not round numbers
                if((o.getCashSeizurePercent() == o.getProductSeizurePercent() || o.getCashSeizurePercent() == 0 || o.getProductSeizurePercent() == 0) && (money.value == 0 || money.value % Crime.MAX_CASH_SEIZURE != 0) && (points.value == 0 || points.value % Crime.MAX_PRODUCT_SEIZURE != 0)){
                    // This runs when the two percents are equal or one is zero, and each total is
                    // zero or not a multiple of its Crime maximum. The larger percent is appended;
                    // with cash 10 and product 0, the name "ROBBERY" becomes "ROBBERY (10%)".
                    char[] nums = {' ','('};
                    String nums1 = new String(nums);
                    int max = Math.max(o.getCashSeizurePercent(), o.getProductSeizurePercent());
                    nums1+=max;
                    char[] posnums = {'%',')'};
                    nums1 += new String(posnums);
                    desc = desc + nums1;
                }
            }
            
            LayoutElement[] crimeLL = {new TextElement(desc), new Spacer(30,1)};
            // The 270-wide name cell keeps every reward cell starting at the same horizontal
            // position; the totals label uses the same width.
            HorizontalLayout crimeInfo = new HorizontalLayout(new Size(270,1), crimeLL);
            crimeInfo.setStretchHeight(20);
            
            LayoutElement[] dats = {crimeInfo, horizontalLayout};
            LayoutElement totalsWrapper = new HorizontalLayout(dats);
            stackLayout.add(totalsWrapper);
        }
        
        LayoutElement[] totalBonusParts = {};
        LayoutContainer totalBonusElement = new HorizontalLayout(totalBonusParts);
        
        // When both totals are zero, a single "-" stands in for the whole total.
        if(money.value == 0 && points.value == 0){
            rewardText = new TextElement("-", "#CCCCCA");
            totalBonusElement.add(rewardText);
        } else {
            if(money.value != 0){
                String moneyElement = "$" + money.value;
                rewardText = new TextElement(moneyElement, "#CCCCCA");
                totalBonusElement.add(rewardText);
            }
            if(points.value != 0){
                // This tests for a positive amount while the cash branch above tests for a nonzero
                // one, so a negative cash total is shown without the plus separator.
                if(money.value > 0){
                    char[] spacings = {' ', ' ', ' ', '+', ' ', ' ', ' '};
                    String spacers = new String(spacings);
                    rewardText = new TextElement(spacers);
                    totalBonusElement.add(rewardText);
                }

                ImageManager im = MapScreen.getGameEngine().getImageManager();
                char[] chars60 = {'/','g','f','x','/','d','i','a','l','o','g','/','i','t','e','m','s','/'};
                String imgUprefix = new String(chars60);
                String spritePath = ProductType.productBonus.getSpritePath();
                String imageURL = imgUprefix + spritePath;
                LayoutElement img = new LayoutElement.ImageButton(im.getReady(imageURL)).setExplicitHeight(30);
                
                // The amount is nonzero here, so a "-" appears only for a negative points total.
                String pfix = "" + ((points.value > 0) ? points.value : new String(new char[]{'-'}));

                rewardText = new TextElement(pfix, "#CCCCCA");
                Spacer spacer = new Spacer(3,1);
                
                LayoutElement[] imgParts = {img, spacer, rewardText};
                totalBonusElement.addAll(imgParts);
            }
        }

        stackLayout.add(new Spacer(1,10));
        LayoutElement[] totalLayoutParts = {new TextElement("Total seized", "#8a765a"), new Spacer(30,1)};
        // The label is sized like the crime name cells so the total lines up under the per-crime
        // rewards.
        HorizontalLayout totalWrapper = new HorizontalLayout(new Size(270,1), totalLayoutParts);
        totalWrapper.setStretchHeight(20);
        
        LayoutElement[] dats = {totalWrapper, (LayoutElement) totalBonusElement};
        LayoutElement totalsWrapper = new HorizontalLayout(dats);
        stackLayout.add(totalsWrapper);
        
        stackLayout.add(new LayoutElement.Spacer(1,10));

        LayoutElement[] crElements = {};
        HorizontalLayout continueRibbon = new HorizontalLayout(crElements);
        continueRibbon.setHAlign(110);
        
        // OK only removes the dialog from the screen; any return action depends on the hide
        // callback registered at the start.
        Callback c = new Callback(){
            @Override
            public void perform(){
                removeFromScreen();
            }
        };
        char[] pullBack = {'O', 'K'};
        String nfy = new String(pullBack);
        TextButton backBut = new TextButton(nfy, 100, c);
        LayoutElement.DialogWrapper b = new LayoutElement.DialogWrapper(backBut);
        continueRibbon.add(b);
        stackLayout.add(continueRibbon);
        // Set last, so the window receives the stack with every row, the totals and the button
        // already added.
        setLayout(stackLayout);
    }
}
