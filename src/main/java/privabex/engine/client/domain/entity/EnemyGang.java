/*
 * EnemyGang groups enemies under a name and a boss and tracks a hostility percentage and an amount
 * of product available for sale. A gang created with an id of zero or below is registered with
 * PendingRegistry for a temporary id. resolveId, equals and toString all use that temporary id
 * until a positive id is stored.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class EnemyGang extends Persistable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the full constructor, this leaves hostility at 0 instead of 50 and does not register
     * a temporary id.
     */
    @Deprecated
    public EnemyGang() {
    }

    @SuppressWarnings("deprecation")
    public EnemyGang(long id, String name, Enemy boss) {
        super.id = id;
        if (id <= 0) {
            // Unsaved gangs get a temporary id
            PendingRegistry.assignTemporaryId(this);
        }
        this.name = name;
        this.boss = boss;
        // Every gang built with this constructor starts at 50 percent hostility, whatever its id.
        this.hostilityPercent = 50f;
    }

    private float productAvailableForSale;
    private String name;
    private Enemy boss;
    private float hostilityPercent;

    public Enemy getBoss() {
        return boss;
    }

    public float getHostilityPercent() {
        return hostilityPercent;
    }

    /**
     * A positive stored id wins; otherwise the temporary id from getUnpersistedId is returned. For
     * example, id 12 gives 12, while id 0 gives the id assigned at construction.
     */
    public long resolveId() {
        if (id <= 0) {
            return getUnpersistedId();
        } else {
            return id;
        }
    }

    public float getProductAvailableForSale() {
        return productAvailableForSale;
    }

    /**
     * Two gangs are equal when their resolved ids match, even if name, boss or hostility differ;
     * null and non-gang objects give false.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof EnemyGang
                && ((EnemyGang) obj).resolveId() == this.resolveId();
    }

    public void setHostilityPercent(float hostilityPercent) {
        this.hostilityPercent = hostilityPercent;
    }

    public void setProductAvailableForSale(float productAvailableForSale) {
        this.productAvailableForSale = productAvailableForSale;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, which compares resolved ids, also when an
        // unsaved gang later gains its id. Hashed collections then scan linearly.
        return 1;
    }

    /**
     * Produces a short label, the resolved id, and the name, so an unsaved gang shows its
     * temporary id.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(new String(new char[]{(char) (int) Math.abs(105.0F), 'd', ' ', (char) (int) Math.abs(61.0),
                (char) (int) Math.abs(32L)}));
        sb.append(resolveId());
        sb.append(new String(new char[]{(char) Math.abs(44), ' ',
                (char) (int) Math.abs(110.0), 'a', (char) (int) Math.abs(109.0F), 'e', (char) (int) Math.abs(32L),
                (char) Math.abs(61), (char) (int) Math.abs(32.0F)}));
        sb.append(name);
        return sb.toString();
    }
}
