/*
 * Pairs a Balance with a Plan, both set by the constructor.
 */
package io.tornebex.tornebex.objects;

public class WalletStatus {

    public Balance balance;
    public Plan plan;

    public WalletStatus(Balance balance, Plan plan) {
        this.balance = balance;
        this.plan = plan;
    }

}
