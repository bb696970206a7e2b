/*
 * Notification sync body: the stored notification rows and the device key.
 */
package ir.lantara.app.network.models;

import ir.lantara.app.persistence.NotificationModel;

import java.util.List;

public class SyncNotificationRequestModel {
    public List<NotificationModel> Notifications;
    public String DeviceUniqueKey;
}
