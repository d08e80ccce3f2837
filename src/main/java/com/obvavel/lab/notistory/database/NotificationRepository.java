/*
 * Stores and reads the app's notification history through the DAOs of a single DBHelper: notis,
 * one header row per package, chat rows per package and chat name, groups with their package
 * mappings, keywords and recent searches. Reads build ORMLite queries, mostly newest-first by
 * date, paged by pageSize or by fixed 200-row batches, and attach each header's or chat's newest
 * noti with one extra query per row. Each write goes through a DAO and then calls
 * DBHelper.notifyChange with the model class, an EventCodes value and the changed item, or null
 * when several rows changed. Noti deletes cascade upward: an emptied chat is deleted, and the
 * package header is either pointed at the newest remaining noti or removed when none is left.
 * Errors are caught and printed, so callers get an empty list, null, 0 or an unchanged database
 * rather than an exception.
 */
package com.obvavel.lab.notistory.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.obvavel.lab.notistory.constant.AppConstants.EventCodes;
import com.obvavel.lab.notistory.database.model.ChatItem;
import com.obvavel.lab.notistory.database.model.GroupAppItem;
import com.obvavel.lab.notistory.database.model.GroupItem;
import com.obvavel.lab.notistory.database.model.KeywordItem;
import com.obvavel.lab.notistory.database.model.NotiItem;
import com.obvavel.lab.notistory.database.model.NotiItemHeader;
import com.obvavel.lab.notistory.database.model.RecentSearchItem;
import com.obvavel.lab.notistory.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class NotificationRepository
{
    /**
     * Supplies every DAO and the notifyChange hook used below; fetched once in the constructor and
     * never replaced.
     */
    private DBHelper dbHelper;
    /**
     * Rows per page for getHeadersWithNotis, getHeaderBefore and getChats. With offset 30 a page
     * holds rows 31 to 45. Noti lists use a fixed limit of 200 instead.
     */
    private long pageSize = 15;
    /**
     * Set only by getOrCreateInstance. Because the constructor is private, it is already non-null
     * whenever an instance method of this class runs.
     */
    private static NotificationRepository instance;

    private NotificationRepository(Context context)
    {
        dbHelper = DBHelper.getInstance(context);
    }

    private DBHelper getDbHelper()
    {
        return dbHelper;
    }

    /**
     * Returns null until getOrCreateInstance has been called once.
     */
    public static NotificationRepository getInstance()
    {
        return instance;
    }

    /**
     * Only the first call's context is used. Later calls return the existing instance whatever
     * context they pass.
     */
    public static NotificationRepository getOrCreateInstance(Context context)
    {
        if(instance == null){
            instance = new NotificationRepository(context);
        }
        return instance;
    }

    /**
     * Closes the gap in group ordering left by a deleted group. Groups come back in ascending
     * order, and each one whose order is at least the deleted group's order is moved down by one
     * and saved on its own. For example, after group 1 is removed from orders 0,1,2,3, the
     * remaining orders 0,2,3 become 0,1,2. The updates go straight to the DAO, so no change event
     * is sent. An exception ends the loop and keeps the updates already saved.
     */
    private void decrementGroupOrders(GroupItem deletedGroup)
    {
        ArrayList<GroupItem> groups = getAllGroups();
        try{
            for(GroupItem group : groups){
                if(group.getOrder() >= deletedGroup.getOrder()){
                    group.setOrder(group.getOrder() - 1);
                    getDbHelper().getGroupDao().update(group);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all chat rows of the package in one DELETE. Called from deleteNotisForPackage.
     */
    private void deleteChatsByPackage(String packageName)
    {
        try{
            DeleteBuilder<ChatItem, ?> dao = getDbHelper().getChatDao().deleteBuilder();
            dao.where().eq("packagename", packageName);
            dao.delete();
            getDbHelper().notifyChange(ChatItem.class, EventCodes.CHAT_DELETED, null);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the notis of one chat. The chat is identified by package and chat name using the
     * same matching rule as the chat reads below, so a blank name selects the package's notis that
     * have no chat.
     */
    private void deleteNotisForChat(String packageName, String chatName)
    {
        try{
            DeleteBuilder<NotiItem, ?> dao = getDbHelper().getNotiDao().deleteBuilder();

            Where where = dao.where();
            // A noti without a chat may store NULL or an empty string. An SQL equality test with
            // "" never matches NULL, so the blank case has to test both.
            if (DateFormatter.isBlank(chatName)) {
                where.and(
                        where.eq("packagename", packageName),
                        where.or(
                                where.isNull("chatName"),
                                where.eq("chatName", ""))
                );
            } else {
                where.and(
                        where.eq("packagename", packageName),
                        where.eq("chatName", chatName));

            }

            dao.delete();

            // The event carries no item because any number of rows may have been removed.
            getDbHelper().notifyChange(NotiItem.class, EventCodes.NOTI_DELETED, null);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the package's header rows, which removes the package from the header lists. Used
     * when a package has no notis left.
     */
    private void deleteHeadersByPackage(String packageName)
    {
        try{
            DeleteBuilder<NotiItemHeader, ?> dao = getDbHelper().getHeaderDao().deleteBuilder();
            dao.where().eq("packagename", packageName);
            dao.delete();
            getDbHelper().notifyChange(NotiItemHeader.class, EventCodes.HEADER_DELETED, null);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every favorite noti, newest first, with no page limit.
     */
    public ArrayList<NotiItem> getFavoriteNotis()
    {
        ArrayList<NotiItem> items = new ArrayList<>();
        try{
            QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();
            items.addAll(getDbHelper().getNotiDao().query(builder.orderBy("date", false).where().eq("favorite", true).prepare()));
        }catch(Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Lists the package names mapped to a group. Only the groupName and packageName columns are
     * selected, and the query is DISTINCT, so a package mapped twice to the same group appears
     * once. The returned rows carry only those two columns.
     */
    public ArrayList<String> getGroupAppPackages(String groupName)
    {
        ArrayList<String> packages = new ArrayList<>();
        try{
            QueryBuilder<GroupAppItem, ?> builder = getDbHelper().getGroupAppDao().queryBuilder();
            builder.selectColumns("groupName", "packageName").distinct();
            builder.where().eq("groupName", groupName).query();
            for(GroupAppItem app : getDbHelper().getGroupAppDao().query(builder.prepare())){
                packages.add(app.getPackageName());
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return packages;
    }

    /**
     * Loads a group by name and fills its header list. There is one header for each of its
     * packages that currently has a header row; packages without one are skipped. Returns null
     * when no group has that name or the query fails.
     */
    public GroupItem getGroup(String groupName)
    {
        GroupItem item = null;
        try{
            QueryBuilder<GroupItem, ?> builder = getDbHelper().getGroupDao().queryBuilder();
            builder.where().eq("groupName", groupName).queryForFirst();
            item = getDbHelper().getGroupDao().queryForFirst(builder.prepare());

            if(item != null){
                ArrayList<NotiItemHeader> headers = new ArrayList<>();
                for(String packageName : getGroupAppPackages(groupName)){
                    NotiItemHeader header = getHeader(packageName);
                    if(header != null) {
                        headers.add(header);
                    }
                }
                item.setHeaders(headers);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Keywords sorted by name, ascending.
     */
    public ArrayList<KeywordItem> getKeywords()
    {
        return getKeywordsOrderedBy(null);
    }

    /**
     * A value of "date" sorts newest first. Any other non-null value is used as a column name and
     * sorted ascending. null falls back to name ascending. A column name the table does not have
     * makes the query fail, which yields an empty list.
     */
    public ArrayList<KeywordItem> getKeywordsOrderedBy(String order)
    {
        ArrayList<KeywordItem> items = new ArrayList<>();
        try{
            QueryBuilder<KeywordItem, ?> builder = getDbHelper().getKeywordDao().queryBuilder();

            if (order != null){
                if(order.equals("date")){

                    builder.orderBy("date", false);

                }else{

                    builder.orderBy(order, true);

                }
            }else{

                builder.orderBy("name", true);

            }

            items.addAll(getDbHelper().getKeywordDao().query(builder.prepare()));
        }catch(Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Returns the keyword strings of rows flagged isVibrate. No ordering is requested, so the
     * order is whatever the database returns.
     */
    public ArrayList<String> getVibrateKeywords()
    {
        ArrayList<String> items = new ArrayList<>();
        try{
            QueryBuilder<KeywordItem, ?> builder = getDbHelper().getKeywordDao().queryBuilder();

            builder.where().eq("isVibrate", true);

            for(KeywordItem item : getDbHelper().getKeywordDao().query(builder.prepare())) {
                items.add(item.getKeyword());
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    public String getLatestLargeIcon(String packageName, String title)
    {
        String largeIcon = null;

        try{
            QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();

            // Large-icon file URI of the newest noti with this package and title, which the listener
            // reuses for an identical icon. Returns null when none matches or the query fails.
            Where where = builder.where();
            where.and(
                    where.eq("packagename", packageName),
                    where.eq("title", title)
            );

            builder.orderBy("date", false).queryForFirst();
            NotiItem item = getDbHelper().getNotiDao().queryForFirst(builder.prepare());

            if(item != null){
                largeIcon = item.getLargeIcon();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return largeIcon;
    }

    /**
     * The newest noti of the package across all of its chats, or null when there is none. Header
     * loaders use it to fill the header's latest noti.
     */
    public NotiItem getLatestNoti(String packageName)
    {
        NotiItem noti = null;

        try{
            QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();
            builder.orderBy("date", false).where().eq("packagename", packageName).queryForFirst();
            noti = getDbHelper().getNotiDao().queryForFirst(builder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return noti;
    }

    /**
     * The newest noti of one chat. It uses the blank-name rule, so a null or empty chatName picks
     * the package's notis that have no chat. Used by getChat, getChats and deleteNoti.
     */
    public NotiItem getLatestNotiForChat(String packageName, String chatName)
    {
        NotiItem noti = null;

        try{
            QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();

            Where where = builder.where();
            builder.orderBy("date", false);

            if (DateFormatter.isBlank(chatName)) {
                where.and(
                        where.eq("packagename", packageName),
                        where.or(
                                where.isNull("chatName"),
                                where.eq("chatName", ""))
                ).queryForFirst();
            } else {
                where.and(
                        where.eq("packagename", packageName),
                        where.eq("chatName", chatName)
                ).queryForFirst();
            }

            noti = getDbHelper().getNotiDao().queryForFirst(builder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return noti;
    }

    /**
     * Loads one page of package headers, newest first. Offset 0 gives the first 15, offset 15 the
     * next 15. Each header also gets its package's newest noti.
     */
    public ArrayList<NotiItemHeader> getHeadersWithNotis(long offset)
    {
        ArrayList<NotiItemHeader> items = new ArrayList<>();

        try{
            QueryBuilder<NotiItemHeader, ?> builder = getDbHelper().getHeaderDao().queryBuilder();
            builder.offset(offset);
            builder.limit(pageSize);
            builder.orderBy("date", false);

            List<NotiItemHeader> headers = getDbHelper().getHeaderDao().query(builder.prepare());

            if(headers != null && headers.size() > 0){
                for(NotiItemHeader header : headers) {
                    if(header == null) continue;
                    // getInstance returns this same object here, so this is equivalent to calling
                    // getLatestNoti directly.
                    header.setLatestNoti(NotificationRepository.getInstance().getLatestNoti(header.getPackageName()));
                    items.add(header);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Returns the newest header row of the package with its latest noti attached, or null when the
     * package has none. Used by getGroup, deleteChat and deleteChats.
     */
    public NotiItemHeader getHeader(String packageName)
    {
        NotiItemHeader header = null;

        try{
            QueryBuilder<NotiItemHeader, ?> builder = getDbHelper().getHeaderDao().queryBuilder();
            builder.orderBy("date", false).where().eq("packagename", packageName).queryForFirst();
            header = getDbHelper().getHeaderDao().queryForFirst(builder.prepare());

            if(header != null) {
                header.setLatestNoti(getLatestNoti(header.getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return header;
    }

    /**
     * Skips offset matching header rows in date-descending order and returns the next one. For
     * example, offset 1 gives the package's second-newest header. Only the first row of the page
     * is read, so pageSize does not affect the result.
     */
    public NotiItemHeader getHeaderBefore(String packageName, long offset)
    {
        NotiItemHeader header = null;

        try{
            QueryBuilder<NotiItemHeader, ?> builder = getDbHelper().getHeaderDao().queryBuilder();
            builder.offset(offset);
            builder.limit(pageSize);
            builder.orderBy("date", false).where().eq("packagename", packageName).queryForFirst();
            header = getDbHelper().getHeaderDao().queryForFirst(builder.prepare());

            if(header != null) {
                header.setLatestNoti(getLatestNoti(header.getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return header;
    }

    /**
     * The newest 200 notis of the package across all chats. deleteChat and deleteChats take
     * element 0 as the header's new latest noti.
     */
    public ArrayList<NotiItem> getRecentNotisByPackage(String packageName)
    {
        ArrayList<NotiItem> notis = new ArrayList<>();
        try{
            QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();
            notis.addAll(getDbHelper().getNotiDao().query(builder.orderBy("date", false).limit(200L).where().eq("packagename", packageName).prepare()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notis;
    }

    /**
     * The newest 200 notis of one chat under the blank-name rule. deleteNotis and deleteNoti use
     * an empty result to decide that the chat itself must go.
     */
    public ArrayList<NotiItem> getRecentNotisForChat(String packageName, String chatName)
    {
        ArrayList<NotiItem> notis = new ArrayList<>();
        try{
            QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();
            builder.orderBy("date", false).limit(200L);

            Where where = builder.where();
            if (DateFormatter.isBlank(chatName)) {
                where.and(
                        where.eq("packagename", packageName),
                        where.or(
                                where.isNull("chatName"),
                                where.eq("chatName", ""))
                );
            } else {
                where.and(
                        where.eq("packagename", packageName),
                        where.eq("chatName", chatName));
            }

            notis.addAll(getDbHelper().getNotiDao().query(builder.prepare()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notis;
    }

    /**
     * Next batch after getRecentNotisForChat, with the same chat matching and batch size.
     */
    public ArrayList<NotiItem> getNotisForChatBefore(String packageName, String chatName, int offset)
    {
        ArrayList<NotiItem> notis = new ArrayList<>();
        try{
            QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();
            // offset is a row offset into the date-descending list. For example, 200 skips the
            // first batch of 200 notis and returns the next 200.
            builder.orderBy("date", false).offset((long)offset).limit(200L);

            Where where = builder.where();
            if (DateFormatter.isBlank(chatName)) {
                where.and(
                        where.eq("packagename", packageName),
                        where.or(
                                where.isNull("chatName"),
                                where.eq("chatName", ""))
                );
            } else {
                where.and(
                        where.eq("packagename", packageName),
                        where.eq("chatName", chatName));

            }

            notis.addAll(getDbHelper().getNotiDao().query(builder.prepare()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notis;
    }

    /**
     * deleteChat and deleteChats use this count to decide whether the package header survives.
     */
    public int countNotisByPackage(String packageName)
    {
        try{
            QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();
            // Counts noti rows of the package. The long count is cast to int, and 0 is
            // returned on error.
            builder.setCountOf(true);
            builder.where().eq("packagename", packageName);
            return (int)getDbHelper().getNotiDao().countOf(builder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts one chat's notis with the same chat matching as the reads and deletes above.
     */
    public int countNotisForChat(String packageName, String chatName)
    {
        try{
            QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();
            builder.setCountOf(true);

            Where where = builder.where();
            // A blank chatName counts rows whose chatName is null or empty.
            if (DateFormatter.isBlank(chatName)) {
                where.and(
                        where.eq("packagename", packageName),
                        where.or(
                                where.isNull("chatName"),
                                where.eq("chatName", ""))
                );
            } else {
                where.and(
                        where.eq("packagename", packageName),
                        where.eq("chatName", chatName)
                );
            }

            return (int)getDbHelper().getNotiDao().countOf(builder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Every recent search, newest first.
     */
    public ArrayList<RecentSearchItem> getRecentSearches()
    {
        ArrayList<RecentSearchItem> items = new ArrayList<RecentSearchItem>();
        try{
            QueryBuilder<RecentSearchItem, ?> builder = getDbHelper().getRecentSearchDao().queryBuilder();

            items.addAll(getDbHelper().getRecentSearchDao().query(builder.orderBy("date", false).prepare()));
        }catch(Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Substring search over notis, newest first and unlimited. A non-blank packageName limits the
     * search to that package, and a non-blank chatName then also limits it to that chat.
     * favoritesOnly adds favorite = true. The query is wrapped in % on both sides for LIKE, so a %
     * or _ it contains acts as a wildcard. Only the unscoped, non-favorite search also matches
     * appname, and only with the query lowercased. Example with no package: "Bus" becomes title
     * LIKE '%Bus%' OR msg LIKE '%Bus%' OR appname LIKE '%bus%'.
     */
    public ArrayList<NotiItem> searchNotis(String packageName, String chatName, String query, boolean favoritesOnly)
    {
        ArrayList<NotiItem> items = new ArrayList<NotiItem>();

        QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();
        Where where = builder.where();

        try{
            builder.orderBy("date", false);

            // If building the clause throws, the error is printed and execution still reaches the
            // query below, whose own failure is caught by the outer try.
            try{
                if(DateFormatter.isBlank(packageName) == false){
                    // With a package but a blank chatName, every chat of the package is searched,
                    // including notis without a chat.
                    if(DateFormatter.isBlank(chatName) == false){
                        if(favoritesOnly){
                            where.and(
                                    where.eq("packagename", packageName),
                                    where.eq("chatName", chatName),
                                    where.eq("favorite", true),
                                    where.or(
                                            where.like("title", "%" + query + "%"),
                                            where.like("msg", "%" + query + "%")
                                    )
                            );
                        }else{
                            where.and(
                                    where.eq("packagename", packageName),
                                    where.eq("chatName", chatName),
                                    where.or(
                                            where.like("title", "%" + query + "%"),
                                            where.like("msg", "%" + query + "%")
                                    )
                            );
                        }
                    }else{
                        if(favoritesOnly){
                            where.and(
                                    where.eq("packagename", packageName),
                                    where.eq("favorite", true),
                                    where.or(
                                            where.like("title", "%" + query + "%"),
                                            where.like("msg", "%" + query + "%")
                                    )
                            );
                        }else{
                            where.and(
                                    where.eq("packagename", packageName),
                                    where.or(
                                            where.like("title", "%" + query + "%"),
                                            where.like("msg", "%" + query + "%")
                                    )
                            );
                        }
                    }
                }else{
                    if(favoritesOnly){
                        where.and(
                                where.eq("favorite", true),
                                where.or(
                                        where.like("title", "%" + query + "%"),
                                        where.like("msg", "%" + query + "%")
                                )
                        );
                    }else{
                        where.or(
                                where.like("title", "%" + query + "%"),
                                where.like("msg", "%" + query + "%"),
                                where.like("appname", "%" + query.toLowerCase() + "%")
                        );
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }

            items.addAll(getDbHelper().getNotiDao().query(builder.prepare()));
        }catch(Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Counts the unread notis of one chat and returns 0 on error. chatName is compared with plain
     * equality here, without the null-or-empty handling used by the chat reads above.
     */
    public long countUnreadNotis(String packageName, String chatName)
    {
        try{
            QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();
            Where where = builder.where();
            where.and(
                    where.eq("packagename", packageName),
                    where.eq("chatName", chatName),
                    where.eq("read", false)
            );

            // Runs a COUNT over the where clause built on this builder.
            return builder.countOf();
        }catch(Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    public int getTotalUnreadCount()
    {
        int unreadCount = 0;

        try{
            // Sums every chat of every app with a header, in one query over the chat rows; the
            // chats' latest notis are not needed for the count, so none is looked up.
            QueryBuilder<NotiItemHeader, ?> packages = getDbHelper().getHeaderDao().queryBuilder();
            // A one-column query builder passed to in() becomes a SQL subquery, so chat rows are
            // filtered to packages with a header inside the database. For example, two such chats
            // with 2 and 5 unread give a total of 7.
            packages.selectColumns("packagename");
            QueryBuilder<ChatItem, ?> builder = getDbHelper().getChatDao().queryBuilder();
            builder.where().in("packageName", packages);
            for(ChatItem chat : builder.query()){
                unreadCount += chat.getUnreadCount();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        return unreadCount;
    }

    /**
     * Marks every noti of the chat as read in one UPDATE. It then zeroes the chat's unreadCount
     * and saves it through saveChat, which sends the chat event. The noti update itself sends no
     * event.
     */
    public void markChatRead(String packageName, String chatName)
    {
        try {
            UpdateBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().updateBuilder();
            Where where = builder.where();
            where.and(
                    where.eq("packagename", packageName),
                    where.eq("chatName", chatName)
            );
            builder.updateColumnValue("read", true);
            builder.update();

            ChatItem chat = getChat(packageName, chatName);
            chat.setUnreadCount(0);
            saveChat(chat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * createOrUpdate inserts or updates the group by id. The status decides whether GROUP_CREATED
     * or GROUP_UPDATED is sent, and no event is sent when it reports neither.
     */
    public void saveGroup(GroupItem group)
    {
        try{
            Dao.CreateOrUpdateStatus status = getDbHelper().getGroupDao().createOrUpdate(group);

            if(status != null){
                if(status.isCreated()){
                    getDbHelper().notifyChange(GroupItem.class, EventCodes.GROUP_CREATED, group);
                }else if(status.isUpdated()){
                    getDbHelper().notifyChange(GroupItem.class, EventCodes.GROUP_UPDATED, group);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * create inserts a new mapping row rather than updating one. A repeated mapping therefore adds
     * a row, which countGroupApps counts and getGroupAppPackages collapses.
     */
    public void saveGroupApp(GroupAppItem app)
    {
        try{
            getDbHelper().getGroupAppDao().create(app);
            getDbHelper().notifyChange(GroupAppItem.class, EventCodes.GROUP_APP_CREATED, app);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void saveKeyword(KeywordItem keyword)
    {
        try{
            getDbHelper().getKeywordDao().create(keyword);
            getDbHelper().notifyChange(KeywordItem.class, EventCodes.KEYWORD_CREATED, keyword);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves every mapping row from the old group name to the new one, so
     * getGroupAppPackages(newName) returns the apps once the group carries newName. A failure here
     * is caught without printing anything.
     */
    public void updateGroupAppName(String oldName, String newName)
    {
        try{
            UpdateBuilder<GroupAppItem, ?> builder = getDbHelper().getGroupAppDao().updateBuilder();
            builder.updateColumnValue("groupName", newName).where().eq("groupName", oldName);
            builder.update();

            getDbHelper().notifyChange(GroupAppItem.class, EventCodes.GROUP_APP_UPDATED, null);
        }catch(Exception e) {
        }
    }

    /**
     * Inserts the noti only. Chat and header rows are written separately through saveChat and
     * saveHeader.
     */
    public void saveNoti(NotiItem noti)
    {
        try{
            getDbHelper().getNotiDao().create(noti);
            getDbHelper().notifyChange(NotiItem.class, EventCodes.NOTI_CREATED, noti);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the keyword row matched by its id.
     */
    public void updateKeyword(KeywordItem item)
    {
        try{
            getDbHelper().getKeywordDao().update(item);

            getDbHelper().notifyChange(KeywordItem.class, EventCodes.KEYWORD_UPDATED, item);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same create-or-update and event selection as saveGroup, for a package header.
     */
    public void saveHeader(NotiItemHeader header)
    {
        try{
            Dao.CreateOrUpdateStatus status = getDbHelper().getHeaderDao().createOrUpdate(header);

            if(status != null){
                if(status.isCreated()){
                    getDbHelper().notifyChange(NotiItemHeader.class, EventCodes.HEADER_CREATED, header);
                }else if(status.isUpdated()){
                    getDbHelper().notifyChange(NotiItemHeader.class, EventCodes.HEADER_UPDATED, header);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the noti row by id, for example to change favorite or read, and sends NOTI_UPDATED
     * with it.
     */
    public void updateNoti(NotiItem noti)
    {
        try{
            getDbHelper().getNotiDao().update(noti);

            getDbHelper().notifyChange(NotiItem.class, EventCodes.NOTI_UPDATED, noti);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps each search text once. Earlier rows with the same text are deleted before the new item
     * is inserted, so the new item becomes the newest entry.
     */
    public void saveRecentSearch(RecentSearchItem item) {
        try{
            QueryBuilder<RecentSearchItem, ?> builder = getDbHelper().getRecentSearchDao().queryBuilder();

            Dao dao = getDbHelper().getRecentSearchDao();
            List<RecentSearchItem> existingItems = dao.query(
                    builder
                        .orderBy("date", false).where()
                        .eq("searchtext", item.getSearchText())
                        .prepare()
                );
            if(existingItems.size() > 0){
                for(int i = 0;i < existingItems.size();i ++){
                    getDbHelper().getRecentSearchDao().delete(existingItems);
                }
            }
            getDbHelper().getRecentSearchDao().create(item);

            getDbHelper().notifyChange(RecentSearchItem.class, EventCodes.RECENT_SEARCH_CREATED, item);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same create-or-update and event selection as saveGroup, for a chat row.
     */
    public void saveChat(ChatItem chat) {
        try{
            Dao.CreateOrUpdateStatus status = getDbHelper().getChatDao().createOrUpdate(chat);

            if(status != null){
                if(status.isCreated()){
                    getDbHelper().notifyChange(ChatItem.class, EventCodes.CHAT_CREATED, chat);
                }else if(status.isUpdated()){
                    getDbHelper().notifyChange(ChatItem.class, EventCodes.CHAT_UPDATED, chat);
                }
            }

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears history package by package, for each distinct package that has a header row.
     * deleteNotisForPackage removes that package's notis, chats and header. Notis of a package
     * without a header row are not reached.
     */
    public void deleteAllNotis()
    {
        try{
            QueryBuilder<NotiItemHeader, ?> builder = getDbHelper().getHeaderDao().queryBuilder();
            builder.distinct().selectColumns("packagename").query();
            List<NotiItemHeader> headers = getDbHelper().getHeaderDao().query(builder.prepare());

            if(headers != null && headers.size() > 0){
                for(NotiItemHeader header : headers) {
                    if(header == null) continue;
                    deleteNotisForPackage(header.getPackageName());
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all package mappings of the group and sends one event with no item.
     */
    public void deleteGroupApps(String groupName)
    {
        try{
            DeleteBuilder<GroupAppItem, ?> dao = getDbHelper().getGroupAppDao().deleteBuilder();
            dao.where().eq("groupName", groupName);
            dao.delete();

            getDbHelper().notifyChange(GroupAppItem.class, EventCodes.GROUP_APP_DELETED, null);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one chat and its notis, then repairs the package header. If no noti of the package
     * is left, the header is removed. Otherwise it takes the newest remaining noti as its latest
     * noti and that noti's title as its title. Deleting the notis before counting is what lets the
     * count reflect this chat's removal.
     */
    public void deleteChat(String packageName, String chatName)
    {
        try{
            DeleteBuilder<ChatItem, ?> dao = getDbHelper().getChatDao().deleteBuilder();

            Where where = dao.where();
            if (DateFormatter.isBlank(chatName)) {
                where.and(
                        where.eq("packagename", packageName),
                        where.or(
                                where.isNull("chatName"),
                                where.eq("chatName", ""))
                );
            } else {
                where.and(
                        where.eq("packagename", packageName),
                        where.eq("chatName", chatName)
                );
            }
            dao.delete();

            deleteNotisForChat(packageName, chatName);

            // Read after both deletes, so the list holds only notis that survive.
            List<NotiItem> notis = this.getRecentNotisByPackage(packageName);

            // Counts every remaining noti row of the package, formal messages without a chat name
            // included. A non-zero count means the package still has notis, so notis.get(0) below
            // is the newest of them.
            int notiCount = countNotisByPackage(packageName);
            if(notiCount == 0){

                //Hide notifications from this app
                this.deleteHeadersByPackage(packageName);

            }else{
                // The list is date-descending, so element 0 is the newest remaining noti.
                NotiItem latestNoti = notis.get(0);

                //Update latest noti & title in package's header
                NotiItemHeader header = getHeader(latestNoti.getPackageName());
                header.setLatestNoti(latestNoti);
                header.setTitle(latestNoti.getTitle());

                this.saveHeader(header);
            }

            // Sent last, after the events already sent by deleteNotisForChat and by the header
            // removal or save.
            getDbHelper().notifyChange(ChatItem.class, EventCodes.CHAT_DELETED, null);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bulk form of deleteChat. Rows are deleted by their ids, then each chat's notis are removed.
     * The header is repaired only for the first chat's package, so the list is expected to hold
     * chats of a single package.
     */
    public void deleteChats(List<ChatItem> chats)
    {
        try{
            // A null or empty list returns at once and sends no event.
            if(chats == null || chats.size() < 1) return;

            getDbHelper().getChatDao().delete(chats);

            for(ChatItem chat : chats){
                deleteNotisForChat(chat.getPackageName(), chat.getChatName());
            }

            List<NotiItem> notis = this.getRecentNotisByPackage(chats.get(0).getPackageName());

            // Every remaining noti of the package counts, formal messages included.
            int notiCount = countNotisByPackage(chats.get(0).getPackageName());
            if(notiCount == 0){

                //Hide notifications from this app
                this.deleteHeadersByPackage(chats.get(0).getPackageName());

            }else{
                NotiItem latestNoti = notis.get(0);

                //Update latest noti & title in package's header
                NotiItemHeader header = getHeader(latestNoti.getPackageName());
                header.setLatestNoti(latestNoti);
                header.setTitle(latestNoti.getTitle());

                this.saveHeader(header);
            }

            getDbHelper().notifyChange(ChatItem.class, EventCodes.CHAT_DELETED, null);

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the group row and its mappings, sends GROUP_DELETED, then renumbers the remaining
     * groups. The renumbering happens after the event, and its updates send none of their own.
     */
    public void deleteGroup(GroupItem group)
    {
        try{
            getDbHelper().getGroupDao().delete(group);
            deleteGroupApps(group.getName());

            getDbHelper().notifyChange(GroupItem.class, EventCodes.GROUP_DELETED, group);
            decrementGroupOrders(group);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the keyword row by id and sends KEYWORD_DELETED with it.
     */
    public void deleteKeyword(KeywordItem item)
    {
        try{
            getDbHelper().getKeywordDao().delete(item);
            getDbHelper().notifyChange(KeywordItem.class, EventCodes.KEYWORD_DELETED, item);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteNotis(List<NotiItem> notis)
    {
        try{
            if(notis == null || notis.size() < 1) return;

            // Removes the given notis by id. All of them are assumed to share the first noti's
            // package and chat.
            getDbHelper().getNotiDao().delete(notis);

            // Sent with no item because several rows were removed.
            getDbHelper().notifyChange(NotiItem.class, EventCodes.NOTI_DELETED, null);

            //Update latest noti & title in the chat
            String chatName = notis.get(0).getChatName();
            List<NotiItem> chatNotis = getRecentNotisForChat(notis.get(0).getPackageName(), chatName);
            // If no noti is left in that chat, deleteChat drops the chat row and refreshes
            // or removes the package header. Otherwise the chat is pointed at its newest remaining
            // noti.
            if(chatNotis.size() == 0){
                this.deleteChat(notis.get(0).getPackageName(), notis.get(0).getChatName());
            }else{
                // Newest remaining noti of the chat. Its title becomes the chat's last message.
                NotiItem latestNoti = chatNotis.get(0);
                ChatItem chat = getChat(latestNoti.getPackageName(), latestNoti.getChatName());
                chat.setLatestNoti(latestNoti);
                chat.setLastMessage(latestNoti.getTitle());
                this.saveChat(chat);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes everything for a package in order: notis, chats, header. Listeners therefore get
     * CHAT_DELETED and HEADER_DELETED before the final NOTI_DELETED.
     */
    public void deleteNotisForPackage(String packageName)
    {
        try{
            DeleteBuilder<NotiItem, ?> dao = getDbHelper().getNotiDao().deleteBuilder();
            dao.where().eq("packagename", packageName);
            dao.delete();
            deleteChatsByPackage(packageName);
            deleteHeadersByPackage(packageName);

            getDbHelper().notifyChange(NotiItem.class, EventCodes.NOTI_DELETED, null);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteNoti(NotiItem item)
    {
        try{
            // Read before the delete, so it can still be the item being removed. The chat below is
            // refreshed only when the deleted noti was the newest in its chat.
            NotiItem latestNoti = getLatestNotiForChat(item.getPackageName(), item.getChatName());

            getDbHelper().getNotiDao().delete(item);

            List<NotiItem> chatNotis = getRecentNotisForChat(item.getPackageName(), item.getChatName());
            // If the deleted noti was the chat's last one, deleteChat removes the chat and repairs
            // the header.
            if(chatNotis.size() == 0){
                this.deleteChat(item.getPackageName(), item.getChatName());
            }else if(latestNoti.getId() == item.getId()){
                NotiItem oldNoti = chatNotis.get(0);
                ChatItem chat = getChat(oldNoti.getPackageName(), oldNoti.getChatName());
                chat.setLatestNoti(oldNoti);
                chat.setLastMessage(oldNoti.getTitle());
                this.saveChat(chat);
            }

            // Sent after any chat or header events raised above.
            getDbHelper().notifyChange(NotiItem.class, EventCodes.NOTI_DELETED, item);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the recent-search row by id and sends RECENT_SEARCH_DELETED with it.
     */
    public void deleteRecentSearch(RecentSearchItem item)
    {
        try{
            getDbHelper().getRecentSearchDao().delete(item);

            getDbHelper().notifyChange(RecentSearchItem.class, EventCodes.RECENT_SEARCH_DELETED, item);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every group in ascending "order", the numbering that decrementGroupOrders keeps without
     * gaps.
     */
    public ArrayList<GroupItem> getAllGroups()
    {
        ArrayList<GroupItem> items = new ArrayList<>();

        try{
            QueryBuilder<GroupItem, ?> builder = getDbHelper().getGroupDao().queryBuilder();
            builder.orderBy("order", true);

            items.addAll(getDbHelper().getGroupDao().query(builder.prepare()));
        }catch(Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Group names in display order, lowercased, so a name compared against this list must be
     * lowercased too.
     */
    public ArrayList<String> getGroupNames()
    {
        ArrayList<String> items = new ArrayList<>();
        try{
            QueryBuilder<GroupItem, ?> builder = getDbHelper().getGroupDao().queryBuilder();
            builder.orderBy("order", true);

            for(GroupItem item : getDbHelper().getGroupDao().query(builder.prepare())){
                items.add(item.getName().toLowerCase());
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Unpaged form of getHeadersWithNotis. It returns all headers newest first, each with its
     * package's newest noti attached.
     */
    public ArrayList<NotiItemHeader> getAllHeaders()
    {
        ArrayList<NotiItemHeader> result = new ArrayList<NotiItemHeader>();
        try{
            QueryBuilder<NotiItemHeader, ?> builder = getDbHelper().getHeaderDao().queryBuilder();
            builder.orderBy("date", false);

            List<NotiItemHeader> headers = getDbHelper().getHeaderDao().query(builder.prepare());

            if(headers != null && headers.size() > 0){
                for(NotiItemHeader header : headers) {
                    if(header == null) continue;
                    header.setLatestNoti(NotificationRepository.getInstance().getLatestNoti(header.getPackageName()));
                    result.add(header);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Finds the chat row with plain equality on chatName. Its latest noti, however, is looked up
     * with the blank-name rule. Returns null when no row matches.
     */
    public ChatItem getChat(String packageName, String chatName)
    {
        ChatItem chat = null;
        try{
            QueryBuilder<ChatItem, ?> builder = getDbHelper().getChatDao().queryBuilder();

            Where where = builder.where();
            where.and(
                    where.eq("packageName", packageName),
                    where.eq("chatName", chatName)
            );

            builder.queryForFirst();
            chat = getDbHelper().getChatDao().queryForFirst(builder.prepare());

            if(chat != null) {
                chat.setLatestNoti(getLatestNotiForChat(packageName, chatName));
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

        return chat;
    }

    /**
     * One page of a package's chats, newest first, pageSize rows from offset. Each chat also gets
     * its newest noti, costing one query per chat.
     */
    public ArrayList<ChatItem> getChats(String packageName, long offset)
    {
        ArrayList<ChatItem> chats = new ArrayList<>();
        try{
            QueryBuilder<ChatItem, ?> builder = getDbHelper().getChatDao().queryBuilder();
            chats.addAll(getDbHelper().getChatDao().query(builder.orderBy("date", false).limit(pageSize).offset(offset).where().eq("packageName", packageName).prepare()));

            for(ChatItem chat : chats){
                chat.setLatestNoti(getLatestNotiForChat(packageName, chat.getChatName()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return chats;
    }

    /**
     * Counts the package's notis whose chatName is not the empty string. Under SQL's three-valued
     * logic, NOT (chatName = '') is not true for NULL, so rows with a NULL chatName are left out
     * as well.
     */
    public int countNamedChatNotisByPackage(String packageName)
    {
        try {
            QueryBuilder<NotiItem, ?> builder = getDbHelper().getNotiDao().queryBuilder();
            builder.setCountOf(true);

            Where where = builder.where();
            where.and(
                    where.eq("packageName", packageName),
                    where.not(
                            where.eq("chatName", "")
                    )
            );

            return (int) getDbHelper().getNotiDao().countOf(builder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Loads the group's mapping rows and counts them in memory, without DISTINCT. A package mapped
     * twice counts 2 here, while getGroupAppPackages lists it once.
     */
    public int countGroupApps(String groupName)
    {
        try{
            QueryBuilder<GroupAppItem, ?> builder = getDbHelper().getGroupAppDao().queryBuilder();
            builder.where().eq("groupName", groupName);

            List<GroupAppItem> results = builder.query();

            return results.size();
        }catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
