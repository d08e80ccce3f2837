/*
 * Writes a captured notification to the repository and keeps its derived rows in step, with small
 * helpers to star a noti and build an SMS intent. recordNotification works in a fixed order: the
 * noti row first, then its chat row keyed by package and chat name, then the per-package header.
 * The badge total is read from the repository only after both rows are saved.
 */
package com.obvavel.lab.notistory.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obvavel.lab.notistory.database.NotificationRepository;
import com.obvavel.lab.notistory.database.model.ChatItem;
import com.obvavel.lab.notistory.database.model.NotiItem;
import com.obvavel.lab.notistory.database.model.NotiItemHeader;

public class NotificationHelper {

    /**
     * Stores the noti, then brings its chat row (one more unread) and its app's header row up to
     * it, then updates the badge.
     */
    public static void recordNotification(Context context, NotiItem noti) {
        // A null noti is ignored, so no rows or counts change.
        if (noti == null) return;
        NotificationRepository repository = NotificationRepository.getOrCreateInstance(context);
        repository.saveNoti(noti);

        ChatItem chat = repository.getChat(noti.getPackageName(), noti.getChatName());
        // A chat not seen before gets a new row keyed by package and chat name.
        if (chat == null) {
            chat = new ChatItem();
            chat.setPackageName(noti.getPackageName());
            chat.setChatName(noti.getChatName());
        }
        chat.setDate(noti.getDate());
        chat.setLastMessage(noti.getTitle());
        chat.setLatestNoti(noti);
        // Each recorded noti adds one, so a chat at 2 unread becomes 3.
        chat.setUnreadCount(chat.getUnreadCount() + 1);
        repository.saveChat(chat);

        NotiItemHeader header = repository.getHeader(noti.getPackageName());
        if (header == null) {
            header = new NotiItemHeader();
            header.setPackageName(noti.getPackageName());
        }
        header.setAppName(noti.getAppName());
        header.setDate(noti.getDate());
        header.setTitle(noti.getTitle());
        header.setLatestNoti(noti);
        repository.saveHeader(header);

        // When the setting is off, the call is skipped and any existing badge is left as it is;
        // showNewNotification itself would cancel it.
        if (AppSettings.getInstance().isNotificationBadgeOnOff(context)) {
            CommonUtil.showNewNotification(context, repository.getTotalUnreadCount());
        }
    }

    public static void updateNotiItemFlag(Context context, NotiItem noti, boolean starred) {
        // Changes the passed object and writes it back through updateNoti.
        noti.setFavorite(starred);
        NotificationRepository.getOrCreateInstance(context).updateNoti(noti);
    }

    public static Intent createSmsIntent(Context context, String phone, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        // sms_body is the extra that SMS apps read for the prefilled text.
        intent.putExtra("sms_body", text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
