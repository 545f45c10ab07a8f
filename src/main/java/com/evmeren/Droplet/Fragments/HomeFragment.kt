package com.evmeren.Droplet.Fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.ChatServiceListener
import com.evmeren.Droplet.CustomViewPager
import com.evmeren.Droplet.Fragments.Chat.ChatsFragment
import com.evmeren.Droplet.Fragments.Matching.MatchingFragment
import com.evmeren.Droplet.Fragments.Matching.NewMatchDialogFragment
import com.evmeren.Droplet.R
import org.jetbrains.anko.bundleOf

/**
 * The signed-in home: the menu, matching (shown first) and chats pages. A new match shows the
 * new-match dialog, whose "Send message" opens that chat.
 */
class HomeFragment : AnimatedFragment(), ChatServiceListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_main, container, false)

        view.findViewById<CustomViewPager>(R.id.mainViewPager).apply {
            adapter = object : FragmentPagerAdapter(childFragmentManager) {
                override fun getCount() = 3

                override fun getItem(position: Int): Fragment = when (position) {
                    0 -> DiscoverFragment()
                    1 -> MatchingFragment()
                    else -> ChatsFragment()
                }
            }
            offscreenPageLimit = 2
            currentItem = 1
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        ChatService.addListener(this)
    }

    override fun onStop() {
        ChatService.removeListener(this)
        super.onStop()
    }

    override fun didReceiveNewMatch(user: User) {
        val dialog = NewMatchDialogFragment()
        dialog.arguments = bundleOf("userId" to user.uid)
        dialog.setTargetFragment(this, NewMatchDialogFragment.getRequestCode())
        dialog.show(fragmentManager, "NewMatchDialogFragment")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val chatId = data?.getStringExtra("chatId")
        if (requestCode == NewMatchDialogFragment.getRequestCode() && resultCode == Activity.RESULT_OK && chatId != null) {
            findNavController().navigate(R.id.toChatFragment, bundleOf("chatId" to chatId))
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
