/*
 * Five payment states in declaration order, so ordinal() runs from 0 for PENDING to 4 for
 * REFUNDED.
 */
package privabex.engine.client.domain.entity;

public enum FacebookPaymentStatus {
    PENDING,
    SETTLED,
    CANCELLED,
    DISPUTED,
    REFUNDED;
}
