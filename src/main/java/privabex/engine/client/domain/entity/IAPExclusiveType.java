/*
 * IAPExclusiveType describes a real-cash exclusive item; its single fixed instance, NINELIVES, has
 * id 100, priceDollars 1 and a respect requirement from GameConstants. Its name, description, icon
 * paths and Google Play product id are assembled from character codes. The interface methods
 * return fields under other names: getStackLimit returns priceDollars, getDescription the Google
 * Play product id, getSpritePath the small icon and getIconPath the big icon, while
 * getDescription2 returns the text description. Equality and hashing depend on the id alone.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

import privabex.engine.client.domain.BuyableRealCashPurchaseableCategory;
import privabex.engine.client.domain.RealCashProduct;

public class IAPExclusiveType implements Serializable, RealCashProduct {
    private static final long serialVersionUID = 1L;

    /**
     * Arguments run in the private constructor's order: id, name, description, priceDollars, small
     * icon, big icon, respect requirement, Google Play product id.
     */
    public static IAPExclusiveType NINELIVES = new IAPExclusiveType(
            100L,
            new String(new char[]{'E', (char) (int) Math.abs(120.0F), (char) (int) Math.abs(116.0F),
            (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(100.0), (char) (int) Math.abs(101.0F),
            (char) Math.abs(100), (char) (int) Math.abs(32L), 'L', (char) (int) Math.abs(105.0F),
            (char) (int) Math.abs(102L), (char) (int) Math.abs(101.0F)}),
            new String(new char[]{(char) Math.abs(73), 'n', 'c', 'r', (char) (int) Math.abs(101.0F), 'a', 's',
            (char) Math.abs(101), ' ', (char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(120.0),
            (char) (int) Math.abs(46.0F), (char) (int) Math.abs(32L), (char) Math.abs(108), (char) Math.abs(105),
            (char) Math.abs(118), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F),
            (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0F), (char) Math.abs(111), (char) Math.abs(32),
            (char) (int) Math.abs(57L), (char) Math.abs(46)}),
            1,
            new String(new char[]{'i', (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
            (char) (int) Math.abs(109.0), '_', '9', 'l', (char) (int) Math.abs(105.0), (char) (int) Math.abs(118L),
            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), (char) Math.abs(95), 's',
            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0), (char) Math.abs(108), (char) Math.abs(108),
            (char) (int) Math.abs(46L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0F), 'g'}),
            new String(new char[]{(char) Math.abs(105), (char) (int) Math.abs(116L), 'e', (char) Math.abs(109), '_',
            '9', (char) Math.abs(108), 'i', 'v', 'e', (char) (int) Math.abs(115L), (char) (int) Math.abs(95.0F),
            (char) Math.abs(108), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F),
            (char) (int) Math.abs(103.0), 'e', '.', 'p', (char) (int) Math.abs(110L), 'g'}),
            privabex.engine.client.config.GameConstants.NINELIVES_RESPECT_REQUIREMENT,
            new String(new char[]{'i', (char) (int) Math.abs(97.0F), 'p', (char) (int) Math.abs(101L),
            (char) (int) Math.abs(120L), (char) (int) Math.abs(99L), (char) (int) Math.abs(108.0),
            (char) (int) Math.abs(117.0F), 's', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(118.0),
            (char) Math.abs(101), (char) Math.abs(95), (char) (int) Math.abs(49L), (char) (int) Math.abs(48.0F),
            (char) (int) Math.abs(48.0)}));

    private long id;
    private String name;
    private String description;
    private int priceDollars;
    private String iconItemSmall;
    private String iconItemBig;
    private int respectRequirement;
    private String productIdGooglePlay;

    /**
     * Leaves id at 0 and all other fields null or zero, so instances built this way compare equal
     * to each other.
     */
    public IAPExclusiveType() {
    }

    @SuppressWarnings("deprecation")
    private IAPExclusiveType(long id, String name, String description,
            int priceDollars, String iconItemSmall, String iconItemBig,
            int respectRequirement, String productIdGooglePlay) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.priceDollars = priceDollars;
        this.iconItemSmall = iconItemSmall;
        this.iconItemBig = iconItemBig;
        this.respectRequirement = respectRequirement;
        this.productIdGooglePlay = productIdGooglePlay;
    }

    @Override
    public BuyableRealCashPurchaseableCategory getCategory() {
        return BuyableRealCashPurchaseableCategory.IAPEXCLUSIVE;
    }

    /**
     * Returns priceDollars, so NINELIVES reports a stack limit of 1.
     */
    @Override
    public int getStackLimit() {
        return priceDollars;
    }

    @Override
    public String getIconPath() {
        return iconItemBig;
    }

    /**
     * Always 0 for every instance, unlike HouseType, which returns its price here.
     */
    @Override
    public int getTypeId() {
        return 0;
    }

    /**
     * Holds the readable description; getDescription returns the store product id instead.
     */
    public String getDescription2() {
        return description;
    }

    /**
     * Matches on id alone; null and other types give false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IAPExclusiveType) {
            return ((IAPExclusiveType) obj).getId() == id;
        } else {
            return false;
        }
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Casts the id to int, so NINELIVES hashes to 100 and equal ids give equal hashes.
     */
    @Override
    public int hashCode() {
        return (int) id;
    }

    /**
     * Returns the Google Play product id, not the text description.
     */
    @Override
    public String getDescription() {
        return productIdGooglePlay;
    }

    @Override
    public String getSpritePath() {
        return iconItemSmall;
    }

    /**
     * Every exclusive counts as a single item.
     */
    @Override
    public int getCount() {
        return 1;
    }

    /**
     * The required level is the respect requirement passed at construction.
     */
    @Override
    public int getRequiredLevel() {
        return respectRequirement;
    }
}
