package ir.lantara.app.persistence;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class NotificationModel {
    @PrimaryKey(autoGenerate = true)
    public int Id;
    public int NotificationId;
    public int NotificationSummaryId;
    public int HeaderId;
    public long ReceivedAt;
    public long ClickedAt;
    public long SyncedAt;

    /**
     * True when the row has never been sent, or was clicked after its last send.
     */
    public boolean shouldSync() {
        return SyncedAt == 0 || ClickedAt > SyncedAt;
    }

    /**
     * True when the click has been sent; an unclicked row is never synced, so it stays until its
     * click is reported.
     */
    public boolean isSynced() {
        return ClickedAt != 0 && SyncedAt >= ClickedAt;
    }
}
