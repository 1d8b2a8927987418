/*
 * Room data access for the app's single-row tables (session, selected vehicle, location tracking)
 * and the location event log. Single-row reads use LIMIT 1 and give null when the table is empty.
 * Saves use REPLACE, so a row with an existing primary key is overwritten instead of failing. The
 * location updates match the pending position by its operationId, so a send or a clear only
 * affects the fix it was made for.
 */
package br.com.solrivex.appfrota.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface AppDao {
    /**
     * Null when no one is signed in.
     */
    @Query("SELECT * FROM session LIMIT 1")
    SessionEntity getSession();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveSession(SessionEntity session);

    @Query("DELETE FROM session")
    void clearSession();

    @Query("SELECT * FROM selected_vehicle LIMIT 1")
    SelectedVehicleEntity getVehicle();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveVehicle(SelectedVehicleEntity vehicle);

    @Query("SELECT * FROM location_tracking LIMIT 1")
    LocationTrackingEntity getLocationTracking();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveLocationTracking(LocationTrackingEntity state);

    @Query("DELETE FROM location_tracking")
    void clearLocationTracking();

    @Insert
    void insertLocationTrackingEvent(LocationTrackingEventEntity event);

    /**
     * Keeps the keep rows with the highest ids: with 250 events and keep 200, the 50 oldest go;
     * keep 0 deletes them all.
     */
    @Query("DELETE FROM location_tracking_event WHERE id NOT IN "
            + "(SELECT id FROM location_tracking_event ORDER BY id DESC LIMIT :keep)")
    void trimLocationTrackingEvents(int keep);

    /**
     * Drops the pending position and records the send, but only while the row still holds the
     * operation that was sent; a newer fix stays pending.
     */
    @Query("UPDATE location_tracking SET operationId = NULL, latitude = NULL, longitude = NULL, "
            + "accuracyMeters = NULL, capturedAt = NULL, lastSendAt = :sentAt, "
            + "lastHttpStatus = :httpStatus, lastError = NULL, trackingStatus = 'SENT' "
            + "WHERE operationId = :operationId")
    void markLocationSent(String operationId, long sentAt, int httpStatus);

    /**
     * Unlike markLocationSent, it records nothing about a send and leaves the status as it is.
     */
    @Query("UPDATE location_tracking SET operationId = NULL, latitude = NULL, longitude = NULL, "
            + "accuracyMeters = NULL, capturedAt = NULL WHERE operationId = :operationId")
    void clearPendingLocation(String operationId);

    /**
     * Keeps the pending position, so a retry sends it again.
     */
    @Query("UPDATE location_tracking SET lastHttpStatus = :httpStatus, lastError = :error, "
            + "trackingStatus = :status")
    void markLocationError(Integer httpStatus, String error, String status);
}
