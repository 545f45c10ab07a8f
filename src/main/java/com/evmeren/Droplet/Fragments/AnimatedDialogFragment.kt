/*
 * A base DialogFragment that reports its runtime class name as the current analytics screen on
 * resume, caches view lookups and adjusts transition animations. For the anim_slide_in_up
 * transition it attaches a listener that lifts the view's translationZ while the view slides in.
 * When this fragment exits because its parent fragment is being removed, it plays an alpha
 * animation that changes nothing, timed to the parent's own pending animation, so the child stays
 * visible until the parent finishes. findCachedView fills the view cache lazily, and onDestroyView
 * empties it.
 */
package com.evmeren.Droplet.Fragments

import android.content.res.Resources
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.view.ViewCompat
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.evmeren.Droplet.Activities.LaunchActivity
import com.evmeren.Droplet.R

open class AnimatedDialogFragment: DialogFragment() {

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Fallback length in milliseconds, used when the parent's animation length cannot be read.
     */
    private val animationDuration = 250L

    override fun onResume() {
        super.onResume()
        (activity as? LaunchActivity)?.let {
            // Outside LaunchActivity nothing is reported.
            it.mFirebaseAnalytics.setCurrentScreen(it, javaClass.simpleName, javaClass.simpleName)
        }
    }

    // Creates nice sliding effect
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val parent = parentFragment
        return when (nextAnim) {
            R.anim.anim_slide_in_up -> {
                AnimationUtils.loadAnimation(context, nextAnim).apply {
                    setAnimationListener(ZAnimationListener(this@AnimatedDialogFragment))
                }
            }
            else -> {
                // This applies only on exit while the parent is being removed. Entering, having no
                // parent, or having a parent that stays falls through to the default animation.
                if (!enter && parent != null && parent.isRemoving) {
                    // Workaround for nested fragment animations: keep the parent visible for the duration of its animation
                    AlphaAnimation(1.0f, 1.0f).apply {
                        duration = getNextAnimDuration(parent, animationDuration)
                    }
                } else {
                    super.onCreateAnimation(transit, enter, nextAnim)
                }
            }
        }
    }

    // Reads the parent's pending animation through reflection to learn its duration
    private fun getNextAnimDuration(fragment: Fragment, defaultDuration: Long): Long {
        return try {
            // Reads the private field mNextAnim as an animation resource id. A missing field,
            // blocked access or an id that does not resolve to an animation each fall back to
            // defaultDuration.
            val mNextAnim = Fragment::class.java.getDeclaredField("mNextAnim")
            mNextAnim.isAccessible = true
            val animId = mNextAnim.getInt(fragment)
            AnimationUtils.loadAnimation(fragment.activity, animId)?.duration ?: defaultDuration
        } catch (e: NoSuchFieldException) {
            defaultDuration
        } catch (e: IllegalAccessException) {
            defaultDuration
        } catch (e: Resources.NotFoundException) {
            defaultDuration
        }
    }

    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }

        // A cached null counts as a miss, so an id that is not in the layout is searched again on
        // every call.
        var view = viewCache!![id]
        if (view == null) {
            // With no view, before onCreateView or after onDestroyView, it returns null and caches
            // nothing.
            val root = this.view ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    open fun clearViews() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    // Raises the fragment above its parent while it slides in, then restores its translationZ
    private class ZAnimationListener(private val fragment: AnimatedDialogFragment): Animation.AnimationListener {
        /**
         * Holds the view's own translationZ from the start of the animation until it is restored
         * after the end.
         */
        private var savedTranslationZ = 0f

        override fun onAnimationStart(animation: Animation) {
            fragment.view?.let {
                // Saved before the view is raised, so onAnimationEnd can put back the exact
                // earlier value.
                savedTranslationZ = ViewCompat.getTranslationZ(it)
                ViewCompat.setTranslationZ(it, 1f) // bring current fragment in front of parent
            }
        }

        override fun onAnimationEnd(animation: Animation) {
            fragment.view?.let {
                // The saved value comes back 100 ms after the animation ends rather than at once.
                it.postDelayed(object: Runnable {
                    override fun run() {
                        ViewCompat.setTranslationZ(it, savedTranslationZ) // set back to saved
                    }
                }, 100)
            }
        }

        override fun onAnimationRepeat(animation: Animation) {
        }
    }
}
