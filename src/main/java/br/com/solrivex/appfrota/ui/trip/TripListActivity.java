/*
 * Reuses TripsActivity unchanged under another activity class name.
 */
package br.com.solrivex.appfrota.ui.trip;

public class TripListActivity extends TripsActivity {
}
