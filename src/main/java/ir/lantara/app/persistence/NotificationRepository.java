/*
 * Room DAO for stored notifications: insert a row, list all rows by Id, look up one row by its
 * three ids, and update or delete a row matched by primary key.
 */
package ir.lantara.app.persistence;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface NotificationRepository {
    @Insert
    void insert(NotificationModel model);

    @Query("SELECT * FROM NotificationModel ORDER BY Id")
    List<NotificationModel> listAll();

    /**
     * When duplicates exist, LIMIT 1 returns any one of them; when nothing matches, the result is
     * null.
     */
    @Query("SELECT * FROM NotificationModel WHERE NotificationId = :notificationId"
            + " AND NotificationSummaryId = :notificationSummaryId AND HeaderId = :headerId LIMIT 1")
    NotificationModel get(int notificationId, int notificationSummaryId, int headerId);

    @Update
    void update(NotificationModel model);

    @Delete
    void remove(NotificationModel model);
}
