/*
 * Adds an integer capacity to the ProductType contract for products that hold a count.
 */
package privabex.engine.client.domain;

public interface CountedProduct extends ProductType {
    int getCapacity();
}
