/*
 * Read-only card details a payment form hands over for validation.
 */
package io.tornebex.tornebex.main.payments;

public interface PaymentForm {

    String getCardNumber();

    String getCvc();

    Integer getExpMonth();

    Integer getExpYear();

}
