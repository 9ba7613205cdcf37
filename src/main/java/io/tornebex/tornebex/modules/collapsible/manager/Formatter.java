/*
 * Turns Joda dates into display text: a header for an indexed date range and a day name.
 */
package io.tornebex.tornebex.modules.collapsible.manager;

import android.support.annotation.NonNull;

import org.joda.time.LocalDate;

public interface Formatter {
    public String getHeaderText(int index, @NonNull LocalDate startDate, @NonNull LocalDate endDate);

    public String getDayName(@NonNull LocalDate startDate);
}
