package ir.lantara.app.network.models;

public class SyncNotificationResponseModel {
    /** Number of notifications the server accepted. */
    public int count;
}
