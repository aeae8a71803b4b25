/*
 * Ammo kind sold as a RealCashProduct, with two shared constants, each carrying an id, display
 * name, price, rounds per unit, three image paths and a respect requirement from GameConstants.
 * The product methods map onto these fields: getTypeId returns the price, getIconPath the big
 * icon, getSpritePath the small icon and getRequiredLevel the respect requirement. Equality and
 * hash use only the id, and getDescription is unsupported.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

import privabex.engine.client.domain.BuyableRealCashPurchaseableCategory;
import privabex.engine.client.domain.RealCashProduct;
import privabex.engine.client.config.GameConstants;

public class AmmoType implements Serializable, RealCashProduct {

    private static final long serialVersionUID = 1L;

    /**
     * Arguments follow the constructor order: id 100, display name, price 10, one round per unit,
     * micro, small and big icon paths, then the respect requirement.
     */
    public static AmmoType SHOTGUNSHELLS = new AmmoType(100, new String(new char[] { 'S', 'h', 'o', (char) Math.abs(116f), (char) Math.abs(103d),
            (char) Math.abs(117), (char) Math.abs(110f), ' ', 'S', 'h', (char) Math.abs(101), (char) Math.abs(108f), (char) Math.abs(108d), 's' }),
            10, 1, new String(new char[] { (char) Math.abs(119), (char) Math.abs(101), (char) Math.abs(97), 'p',
                    (char) Math.abs(111), (char) Math.abs(110f), (char) Math.abs(115f), (char) Math.abs(101), (char) Math.abs(108), (char) Math.abs(101),
                    'c', (char) Math.abs(116), 'o', (char) Math.abs(114), (char) Math.abs(95), (char) Math.abs(97f), (char) Math.abs(109),
                    'm', 'o', (char) Math.abs(95), (char) Math.abs(115), 'h', 'e', (char) Math.abs(108), (char) Math.abs(108d), '.', 'p', (char) Math.abs(110f),
                    (char) Math.abs(103) }), new String(new char[] { 'i', (char) Math.abs(116d), (char) Math.abs(101d), (char) Math.abs(109), '_',
                    (char) Math.abs(115), (char) Math.abs(109), (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(108), (char) Math.abs(95d),
                    (char) Math.abs(115f), 'h', 'e', (char) Math.abs(108d), (char) Math.abs(108f), (char) Math.abs(115), '.', 'p',
                    (char) Math.abs(110f), 'g' }), new String(new char[] { 'i', (char) Math.abs(116f), 'e', 'm', (char) Math.abs(95), (char) Math.abs(108),
                            'a', (char) Math.abs(114), 'g', 'e', (char) Math.abs(95), (char) Math.abs(115), (char) Math.abs(104), 'e', (char) Math.abs(108f),
                            (char) Math.abs(108), (char) Math.abs(115f), '.', 'p', (char) Math.abs(110f), 'g' }), GameConstants.RESPECT_REQUIREMENT_SHOTGUNSHELLS);

    /**
     * Same layout as above with id 200, price 100 and one round per unit.
     */
    public static AmmoType MACHINEGUNMAGAZINE = new AmmoType(200, new String(new char[] { 'M', (char) Math.abs(97), 'c', (char) Math.abs(104), (char) Math.abs(105f),
            (char) Math.abs(110f), (char) Math.abs(101), (char) Math.abs(103), (char) Math.abs(117f), 'n', (char) Math.abs(32), (char) Math.abs(67),
            (char) Math.abs(108), 'i', (char) Math.abs(112d) }), 100, 1, new String(new char[] { 'w', 'e', (char) Math.abs(97d), (char) Math.abs(112f), 'o',
            'n', (char) Math.abs(115d), (char) Math.abs(101f), (char) Math.abs(108f), (char) Math.abs(101f), (char) Math.abs(99f), (char) Math.abs(116f),
            (char) Math.abs(111f), (char) Math.abs(114d), (char) Math.abs(95d), (char) Math.abs(97d), 'm', (char) Math.abs(109f), (char) Math.abs(111d),
            (char) Math.abs(95d), (char) Math.abs(99f), (char) Math.abs(108), (char) Math.abs(105d), 'p', (char) Math.abs(46f), 'p', 'n', (char) Math.abs(103f) }),
            new String(new char[] { (char) Math.abs(105), (char) Math.abs(116f), (char) Math.abs(101f), (char) Math.abs(109f), (char) Math.abs(95), 's', 'm',
                    (char) Math.abs(97d), 'l', (char) Math.abs(108d), (char) Math.abs(95f), 'c', (char) Math.abs(108f), (char) Math.abs(105f), 'p',
                    (char) Math.abs(46f), (char) Math.abs(112f), 'n', (char) Math.abs(103) }), new String(new char[] { (char) Math.abs(105f),
                            't', (char) Math.abs(101) , (char) Math.abs(109), (char) Math.abs(95f), 'l', (char) Math.abs(97d), (char) Math.abs(114),
                            'g', 'e', (char) Math.abs(95), 'c', (char) Math.abs(108f), 'i', (char) Math.abs(112d), (char) Math.abs(46d),
                            (char) Math.abs(112), (char) Math.abs(110f), (char) Math.abs(103d) }), GameConstants.RESPECT_REQUIREMENT_MACHINEGUNMAGAZINE);

    /**
     * The only field used by equals and hashCode.
     */
    private long id;
    private String name;
    /**
     * Also returned by getTypeId, so it feeds the stack limit.
     */
    private int price;
    private int roundsPerUnit;
    private String iconMicro;
    private String iconItemSmall;
    private String iconItemBig;
    /**
     * Exposed as the required level.
     */
    private int respectRequirement;

    /**
     * Leaves every field at its default: null name and paths, zero id, price and requirement.
     */
    public AmmoType() {

    }

    public AmmoType(final long id, final String name, final int price, final int roundsPerUnit, final String iconMicro, final String iconItemSmall,
            final String iconItemBig, final int respectRequirement) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.roundsPerUnit = roundsPerUnit;
        this.iconMicro = iconMicro;
        this.iconItemSmall = iconItemSmall;
        this.iconItemBig = iconItemBig;
        this.respectRequirement = respectRequirement;
    }

    @Override
    public BuyableRealCashPurchaseableCategory getCategory() {
        // Every ammo type falls in the AMMO category.
        return BuyableRealCashPurchaseableCategory.AMMO;
    }

    @Override
    public int getCount() {
        // A fixed count of 1000 for every ammo type, independent of roundsPerUnit.
        return 1000;
    }

    @Override
    public int getStackLimit() {
        // Multiplies the fixed count 1000 by the price before looking up a tier: shotgun shells
        // pass 1000 * 10 = 10000, the machine-gun magazine 1000 * 100 = 100000. The product stays
        // within int range only for prices up to 2147483.
        return RealCashProduct.TierCalculator.tierOf(getCount() * getTypeId());
    }

    @Override
    public String getDescription() {
        // Any call throws, so callers must not ask an ammo type for a description.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getIconPath() {
        // The big item icon serves as the product icon.
        return this.iconItemBig;
    }

    @Override
    public String getSpritePath() {
        // The small item icon serves as the sprite.
        return this.iconItemSmall;
    }

    @Override
    public int getTypeId() {
        // The price stands in as the type id, so the two constants report 10 and 100.
        return this.price;
    }

    public String getIconMicro() {
        return this.iconMicro;
    }

    public int getRoundsPerUnit() {
        return this.roundsPerUnit;
    }

    @Override
    public boolean equals(Object that) {
        // instanceof rejects null and other classes; otherwise only ids are compared, so name or
        // price differences are ignored.
        return that instanceof AmmoType && ((AmmoType) that).getId() == getId();
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getRequiredLevel() {
        return this.respectRequirement;
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits of the id; equal ids always give equal hashes.
        return (int) this.id;
    }
}
