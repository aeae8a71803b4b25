package privabex.engine.client.player;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import privabex.engine.client.domain.Crime;
import privabex.engine.client.util.ValueHolder;

/**
 * What an arrest takes from the suspect (J65): the seizure rules the officer's arrest, the
 * multiplayer ArrestComplete and the rap-sheet dialog all apply through Crime.applySeizure.
 */
public class ArrestFineRulesTest {

    private static int[] seize(int cash, int product, Crime... crimes) {
        List<Crime> list = Arrays.asList(crimes);
        ValueHolder<Integer> takenCash = new ValueHolder<>(0);
        ValueHolder<Integer> takenProduct = new ValueHolder<>(0);
        Crime.applySeizure(list, cash, product, takenCash, takenProduct);
        return new int[] {takenCash.value, takenProduct.value};
    }

    @Test
    public void percentagesAddUpAndResistanceMultipliesTheWholeSeizure() {
        // dealing: 5 % of the cash, 10 % of the product
        assertEquals("[50, 10]", Arrays.toString(seize(1000, 100, Crime.DEALING)));
        // two percentage crimes add up: 5 % + 10 % of the cash
        assertEquals("[150, 10]", Arrays.toString(seize(1000, 100, Crime.DEALING, Crime.ASSAULT_STANDALONE)));
        // resisting (x2) and assaulting the officer during the arrest (x5) add to x7
        assertEquals("[350, 70]", Arrays.toString(seize(1000, 100, Crime.DEALING, Crime.RESISTING,
                Crime.ASSAULT_DURINGARREST)));
        // a crime listed twice counts twice
        assertEquals("[100, 20]", Arrays.toString(seize(1000, 100, Crime.DEALING, Crime.DEALING)));
        // resisting alone takes nothing: there is nothing to multiply
        assertEquals("[0, 0]", Arrays.toString(seize(1000, 100, Crime.RESISTING)));
    }

    @Test
    public void eachCrimeIsCappedAndNoSeizureExceedsWhatIsHeld() {
        // 10 % of 5,000,000 is 500,000, capped per crime at MAX_CASH_SEIZURE
        assertEquals(Crime.MAX_CASH_SEIZURE, seize(5000000, 0, Crime.ASSAULT_STANDALONE)[0]);
        // 10 % of 50,000 product is 5,000, capped per crime at MAX_PRODUCT_SEIZURE
        assertEquals(Crime.MAX_PRODUCT_SEIZURE, seize(0, 50000, Crime.DEALING)[1]);
        // multiplied after the cap: 2 x 100,000 from 5,000,000 held
        assertEquals(2 * Crime.MAX_CASH_SEIZURE, seize(5000000, 0, Crime.ASSAULT_STANDALONE, Crime.RESISTING)[0]);
        // (4 + 9) x (2+5+5+2) cash and 9 x 14 product exceed what is held: all of it is taken
        assertEquals("[99, 90]", Arrays.toString(seize(99, 90, Crime.DEALING, Crime.ASSAULT_STANDALONE, Crime.RESISTING,
                Crime.ASSAULT_DURINGARREST, Crime.ASSAULT_DURINGARREST, Crime.RESISTING)));
        // integer division rounds down: 5 % of 99 is 4
        assertEquals(4, seize(99, 0, Crime.BUYING)[0]);
    }
}
