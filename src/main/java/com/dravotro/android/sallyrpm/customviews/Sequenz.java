package com.dravotro.android.sallyrpm.customviews;

/**
 * An image sequence of Sally; SallyActivity only declares fields of it.
 */
public class Sequenz {
}
