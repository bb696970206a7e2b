/*
 * Room DAO for pending deep-link clicks: add one, list all with the lowest Id first, or delete one
 * matched by its primary key.
 */
package ir.lantara.app.persistence;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DeepLinkClickRepository {
    @Insert
    void insert(DeepLinkClickModel model);

    @Query("SELECT * FROM DeepLinkClickModel ORDER BY Id")
    List<DeepLinkClickModel> list();

    @Delete
    void remove(DeepLinkClickModel model);
}
