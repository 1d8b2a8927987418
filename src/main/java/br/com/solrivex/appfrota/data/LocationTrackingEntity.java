package br.com.solrivex.appfrota.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Tracking state of the active trip and its single pending position. The fixed id makes every
 * save replace the one row.
 */
@Entity(tableName = "location_tracking")
public class LocationTrackingEntity {
    @PrimaryKey public int id = 1;
    public int tripId;
    public boolean active;
    public String operationId;
    public String capturedAt;
    public String trackingStatus;
    public String lastError;
    public Double latitude;
    public Double longitude;
    public Double accuracyMeters;
    public Double lastAcceptedLatitude;
    public Double lastAcceptedLongitude;
    public long lastAcceptedAt;
    public long lastCaptureAt;
    public long lastSendAt;
    public Integer lastHttpStatus;
}
