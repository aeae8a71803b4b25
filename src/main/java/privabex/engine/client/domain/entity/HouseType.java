/*
 * HouseType describes a kind of house sold as a real-cash product, with four fixed instances whose
 * ids are 100, 200, 300 and 400. Each instance takes its price, respect bonus and respect
 * requirement from GameConstants and has a name and two icon paths assembled from character codes.
 * The interface methods return these fields under other names: getTypeId returns the price,
 * getCapacity the respect bonus, getRequiredLevel the respect requirement, getSpritePath the small
 * icon and getIconPath the big icon. Equality and hashing depend on the id alone.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

import privabex.engine.client.domain.BuyableRealCashPurchaseableCategory;
import privabex.engine.client.domain.RealCashProduct;
import privabex.engine.client.domain.CountedProduct;

public class HouseType implements Serializable, CountedProduct,
        RealCashProduct {
    private static final long serialVersionUID = 1L;

    /**
     * Arguments run in the private constructor's order: id, name, price, respect bonus, small
     * icon, big icon, respect requirement; CONDO uses id 100.
     */
    public static HouseType CONDO = new HouseType(100L,
            new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(111.0),
            (char) (int) Math.abs(110.0F), 'd', (char) (int) Math.abs(111L)}),
            privabex.engine.client.config.GameConstants.CONDO_PRICE,
            privabex.engine.client.config.GameConstants.CONDO_RESPECT_BONUS,
            new String(new char[]{(char) (int) Math.abs(104.0), (char) Math.abs(111), 'u', 's', 'e',
            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(115L),
            (char) Math.abs(109), 'a', 'l', (char) (int) Math.abs(108L), (char) (int) Math.abs(47.0),
            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0),
            (char) (int) Math.abs(100L), 'o', (char) Math.abs(46), 'p', (char) (int) Math.abs(110.0),
            (char) (int) Math.abs(103L)}),
            new String(new char[]{(char) (int) Math.abs(104L), 'o', 'u', 's', (char) Math.abs(101),
            (char) Math.abs(115), (char) Math.abs(47), 'l', (char) (int) Math.abs(97.0), 'r',
            (char) (int) Math.abs(103.0F), 'e', (char) Math.abs(47), 'c', 'o', 'n', (char) (int) Math.abs(100.0F),
            (char) Math.abs(111), (char) (int) Math.abs(46.0), (char) (int) Math.abs(112.0F), 'n', (char) Math.abs(103)}),
            privabex.engine.client.config.GameConstants.CONDO_RESPECT_REQUIREMENT);

    /**
     * Same argument order as CONDO, with id 200 and the penthouse constants from GameConstants.
     */
    public static HouseType PENTHOUSE = new HouseType(200L,
            new String(new char[]{(char) (int) Math.abs(80.0), (char) (int) Math.abs(101L), 'n', (char) Math.abs(116),
            (char) Math.abs(104), (char) (int) Math.abs(111.0F), 'u', (char) (int) Math.abs(115.0),
            (char) (int) Math.abs(101.0F)}),
            privabex.engine.client.config.GameConstants.PENTHOUSE_PRICE,
            privabex.engine.client.config.GameConstants.PENTHOUSE_RESPECT_BONUS,
            new String(new char[]{'h', 'o', 'u', (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0), 's', '/',
            (char) (int) Math.abs(115.0F), 'm', (char) (int) Math.abs(97.0F), 'l', (char) Math.abs(108),
            (char) (int) Math.abs(47L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L), 'n',
            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0F), 'u',
            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(46.0),
            (char) Math.abs(112), 'n', (char) (int) Math.abs(103.0)}),
            new String(new char[]{(char) (int) Math.abs(104.0F), (char) (int) Math.abs(111L),
            (char) (int) Math.abs(117.0), 's', 'e', 's', (char) (int) Math.abs(47.0), 'l', (char) (int) Math.abs(97.0F),
            (char) (int) Math.abs(114.0F), 'g', 'e', '/', (char) (int) Math.abs(112.0), (char) (int) Math.abs(101.0),
            (char) Math.abs(110), (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F),
            (char) (int) Math.abs(111.0), (char) Math.abs(117), 's', (char) (int) Math.abs(101.0F), '.', 'p', 'n',
            (char) Math.abs(103)}),
            privabex.engine.client.config.GameConstants.PENTHOUSE_RESPECT_REQUIREMENT);

    /**
     * Same argument order, with id 300 and the villa constants.
     */
    public static HouseType VILLA = new HouseType(300L,
            new String(new char[]{(char) (int) Math.abs(86L), (char) (int) Math.abs(105.0), 'l', (char) Math.abs(108),
            'a'}),
            privabex.engine.client.config.GameConstants.VILLA_PRICE,
            privabex.engine.client.config.GameConstants.VILLA_RESPECT_BONUS,
            new String(new char[]{(char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0), 'u',
            (char) (int) Math.abs(115.0F), 'e', (char) Math.abs(115), '/', (char) (int) Math.abs(115L),
            (char) (int) Math.abs(109L), 'a', (char) (int) Math.abs(108.0), (char) (int) Math.abs(108L), '/',
            (char) Math.abs(118), (char) (int) Math.abs(105.0), (char) (int) Math.abs(108.0),
            (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(46.0), 'p',
            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0)}),
            new String(new char[]{'h', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0),
            (char) (int) Math.abs(115L), (char) (int) Math.abs(101L), (char) Math.abs(115), '/', 'l',
            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L), (char) Math.abs(103), 'e',
            (char) (int) Math.abs(47L), 'v', 'i', 'l', (char) (int) Math.abs(108L), 'a', (char) Math.abs(46),
            (char) Math.abs(112), 'n', (char) (int) Math.abs(103.0)}),
            privabex.engine.client.config.GameConstants.VILLA_RESPECT_REQUIREMENT);

    /**
     * Same argument order, with id 400 and the mansion constants.
     */
    public static HouseType MANSION = new HouseType(400L,
            new String(new char[]{(char) (int) Math.abs(77.0), 'a', (char) (int) Math.abs(110L),
            (char) (int) Math.abs(115.0F), 'i', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L)}),
            privabex.engine.client.config.GameConstants.MANSION_PRICE,
            privabex.engine.client.config.GameConstants.MANSION_RESPECT_BONUS,
            new String(new char[]{(char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0),
            (char) (int) Math.abs(117L), (char) (int) Math.abs(115.0F), 'e', 's', (char) (int) Math.abs(47.0F), 's',
            (char) Math.abs(109), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), (char) Math.abs(108),
            (char) (int) Math.abs(47.0), 'm', 'a', 'n', (char) (int) Math.abs(115.0F), 'i', 'o', (char) Math.abs(110),
            (char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0F), 'n', (char) (int) Math.abs(103L)}),
            new String(new char[]{(char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0F), 'u',
            (char) Math.abs(115), 'e', (char) (int) Math.abs(115.0), '/', (char) (int) Math.abs(108.0), 'a', 'r', 'g',
            (char) (int) Math.abs(101L), (char) (int) Math.abs(47.0), (char) (int) Math.abs(109.0), 'a', 'n',
            (char) (int) Math.abs(115.0), (char) Math.abs(105), 'o', (char) Math.abs(110), '.', 'p',
            (char) (int) Math.abs(110.0F), (char) Math.abs(103)}),
            privabex.engine.client.config.GameConstants.MANSION_RESPECT_REQUIREMENT);

    /**
     * The only field read by equals and hashCode.
     */
    private long id;
    private String name;

    private int price;

    private int respectBonus;

    private String iconItemSmall;
    private String iconItemBig;
    private int respectRequirement;

    /**
     * Leaves id at 0 and all other fields zero or null, so any two instances built this way
     * compare equal.
     */
    public HouseType() {
        super();
    }

    /**
     * Private, so only the static instances declared above can set these fields through a
     * constructor.
     */
    private HouseType(long id, String name, int price, int respectBonus,
            String iconItemSmall, String iconItemBig, int respectRequirement) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.respectBonus = respectBonus;
        this.iconItemSmall = iconItemSmall;
        this.iconItemBig = iconItemBig;
        this.respectRequirement = respectRequirement;
    }

    @Override
    public BuyableRealCashPurchaseableCategory getCategory() {
        return BuyableRealCashPurchaseableCategory.HOUSE;
    }

    /**
     * Derived from the price, because getTypeId returns price, and passed to
     * RealCashProduct.TierCalculator.tierOf; two house types with the same price get the same
     * stack limit.
     */
    @Override
    public int getStackLimit() {
        return RealCashProduct.TierCalculator.tierOf(getTypeId());
    }

    @Override
    public String getIconPath() {
        return iconItemBig;
    }

    /**
     * Returns the price rather than the id; getId gives the id.
     */
    @Override
    public int getTypeId() {
        return price;
    }

    /**
     * Capacity here is the respect bonus the house grants.
     */
    @Override
    public int getCapacity() {
        return respectBonus;
    }

    /**
     * Matches on id alone, ignoring name, price and icons; null gives false because instanceof
     * fails for it.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HouseType) {
            return ((HouseType) obj).getId() == id;
        }
        return false;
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
     * Casts the id to int; ids 100 to 400 keep their value, and equal ids always give equal
     * hashes, which keeps this consistent with equals.
     */
    @Override
    public int hashCode() {
        return (int) id;
    }

    /**
     * Always throws UnsupportedOperationException, so callers must not ask a house type for a
     * description.
     */
    @Override
    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSpritePath() {
        return iconItemSmall;
    }

    /**
     * Every house type counts as a single item.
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
