/*
 * Keeps an observable list of chat items for one package in step with ChatRepository, so observers
 * added through the callback setter see each change. Saving an item triggers a full reload, paging
 * appends, and the deletes prune the list before the repository. Either delete sets isUserDelete,
 * which stays true until the next full reload.
 */
package com.obvavel.lab.notistory.viewmodel

import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList
import androidx.lifecycle.ViewModel

import com.obvavel.lab.notistory.database.ChatRepository
import com.obvavel.lab.notistory.database.model.ChatItem

class ChatRoomListViewModel : ViewModel() {
    val chatRoomList: ObservableArrayList<ChatItem> by lazy {
        ObservableArrayList<ChatItem>()
    }

    var isUserDelete = false

    fun setChatRoomListChangedCallback(listener: ObservableList.OnListChangedCallback<ObservableArrayList<ChatItem>>) {
        chatRoomList.addOnListChangedCallback(listener)
    }

    /**
     * A null packageName throws only after the repository write has already happened.
     */
    fun addOrUpdateChatItem(chatItem: ChatItem) {
        ChatRepository.getInstance().addOrUpdateChat(chatItem)

        val targetPackage = chatItem.packageName!!

        requestChatRoomList(targetPackage)
    }

    /**
     * Appends without clearing, so repeating an offset duplicates items.
     */
    fun requestChatRoomList(packageName: String, offset: Int) {
        val newItems = ChatRepository.getInstance().getChatRoomList(packageName, offset)

        chatRoomList.addAll(newItems)
    }

    fun deleteChatRoomList(packageName: String, chatName: String) {
        isUserDelete = true

        val deleteItem = ChatRepository.getInstance().getChatItemWithChatID(packageName, chatName)

        // Removes only the first entry with a matching id, then stops.
        for (i in 0 until chatRoomList.size) {
            if (chatRoomList[i].id == deleteItem.id) {
                chatRoomList.removeAt(i)
                break
            }
        }

        ChatRepository.getInstance().deleteChatItem(packageName, chatName)
    }

    fun deleteChatRoomList(list: List<ChatItem>?) {
        isUserDelete = true

        var deleteItems = list

        // With a null list nothing is removed locally, but null still goes to deleteChatItems.
        if (deleteItems == null) {
            deleteItems = ArrayList()
        }

        for (item in deleteItems) {
            chatRoomList.remove(item)
        }

        ChatRepository.getInstance().deleteChatItems(list)
    }

    fun requestChatRoomList(packageName: String) {
        isUserDelete = false

        chatRoomList.clear()

        val newItems = ChatRepository.getInstance().reloadChatRoomList(packageName)
        chatRoomList.addAll(newItems)
    }
}
