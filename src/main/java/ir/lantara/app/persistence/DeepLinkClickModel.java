/*
 * Room row for one deep-link click; Room assigns Id on insert.
 */
package ir.lantara.app.persistence;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class DeepLinkClickModel {
    @PrimaryKey(autoGenerate = true)
    public int Id;
    public String ClientId;
    public String Link;
    public long ClickedAt;
}
