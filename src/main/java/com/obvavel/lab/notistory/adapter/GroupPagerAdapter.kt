/*
 * Serves a ViewPager whose pages are the prepared NotiListFragment instances, each paired by index
 * with a group name for its tab title. The page count comes from the fragment list, while titles
 * come from the group list. update swaps both lists, and getItemPosition reports every page as
 * gone. Together these make notifyDataSetChanged rebuild the pages from the new lists.
 */
package com.obvavel.lab.notistory.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.obvavel.lab.notistory.database.model.GroupItem
import com.obvavel.lab.notistory.fragment.NotiListFragment

class GroupPagerAdapter : FragmentStatePagerAdapter {
    private lateinit var groupItems: ArrayList<GroupItem>
    private lateinit var fragments: ArrayList<NotiListFragment>

    constructor(fm: FragmentManager): super(fm) {
    }

    constructor(fm: FragmentManager, groupItemList: ArrayList<GroupItem>, frgPageList: ArrayList<NotiListFragment>) : this(fm){
        groupItems = groupItemList
        fragments = frgPageList
    }

    override fun getCount(): Int {
        return fragments.size
    }


    override fun getItem(position: Int): NotiListFragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): String? {
        var title: String? = null

        // A position with no group gets a null title. For example, with 3 groups and 4 fragments,
        // position 3 returns null.
        if(groupItems.size != 0 && position < groupItems.size){
            title = groupItems[position].name
        }

        return title
    }

    // 그룹 목록과 페이지 목록 교체
    fun update(groupItemList: ArrayList<GroupItem>, frgPageList: ArrayList<NotiListFragment>) {
        groupItems = groupItemList
        fragments = frgPageList
    }

    // 항상 POSITION_NONE을 반환해 갱신 시 페이지를 다시 만든다
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
