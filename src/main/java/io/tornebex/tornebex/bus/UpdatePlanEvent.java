/*
 * Event with one public Plan field, which starts null because nothing sets it.
 */
package io.tornebex.tornebex.bus;

import io.tornebex.tornebex.objects.Plan;

public class UpdatePlanEvent {

    public Plan plan;

}
