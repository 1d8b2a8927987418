/*
 * One row per tracking event, tied to a trip and its time; AppDao's trim keeps only the newest
 * rows.
 */
package br.com.solrivex.appfrota.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "location_tracking_event")
public class LocationTrackingEventEntity {
    @PrimaryKey(autoGenerate = true) public long id;
    public long occurredAt;
    public int tripId;
    public String event;
    public String reason;
    public String details;
}
