/*
 * Event pairing a username with a Balance, both passed to the constructor.
 */
package io.tornebex.tornebex.bus;

import io.tornebex.tornebex.objects.Balance;

public class UpdateBalanceEvent {

    public String username;
    public Balance balance;

    public UpdateBalanceEvent(String _username, Balance _balance) {
        username = _username;
        balance = _balance;
    }
}
