package com.evmeren.Droplet.Fragments

import android.content.res.Resources
import android.support.v4.app.Fragment
import android.support.v4.view.ViewCompat
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.evmeren.Droplet.Activities.LaunchActivity
import com.evmeren.Droplet.R

/**
 * Base for fragments placed by transactions with custom animations. Slide-in-up raises the
 * fragment over its parent, and a nested child stays visible while its parent animates out.
 */
open class AnimatedFragment: Fragment() {

    private var viewCache: HashMap<Int, View?>? = null

    private val animationDuration = 250L

    override fun onResume() {
        super.onResume()
        (activity as? LaunchActivity)?.let {
            it.mFirebaseAnalytics.setCurrentScreen(it, javaClass.simpleName, javaClass.simpleName)
        }
    }

    // Creates nice sliding effect
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val parent = parentFragment
        return when (nextAnim) {
            // Only slide-in-up gets the elevation listener. Other resources use the default
            // handling unless the parent is being removed.
            R.anim.anim_slide_in_up -> {
                AnimationUtils.loadAnimation(context, nextAnim).apply {
                    setAnimationListener(ElevationAnimationListener(this@AnimatedFragment))
                }
            }
            else -> {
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
            // mNextAnim is a private support-library Fragment field read by reflection. A missing
            // field, denied access, or an id that cannot be loaded (0 included) all return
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

    /**
     * Lazy id-to-view cache. Null lookups are stored but retried, since null is treated as a miss.
     * Returns null without caching while the fragment has no view.
     */
    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }

        var view = viewCache!![id]
        if (view == null) {
            val root = this.view ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    /**
     * The fragment's view. Throws while the fragment has none.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    open fun clearViews() {
        viewCache?.clear()
    }

    /**
     * The cache is cleared on destroy, so views from a destroyed hierarchy are not handed out
     * after recreation.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    // Raises the fragment above its parent while it slides in, then restores its translationZ and elevation
    private class ElevationAnimationListener(private val fragment: AnimatedFragment): Animation.AnimationListener {
        private var savedTranslationZ = 0f
        private var savedElevation = 0f

        override fun onAnimationStart(animation: Animation) {
            fragment.view?.let {
                savedTranslationZ = ViewCompat.getTranslationZ(it)
                savedElevation = ViewCompat.getElevation(it)
                ViewCompat.setTranslationZ(it, 1f) // bring current fragment in front of parent
                // On-screen Z is elevation plus translationZ, so 1000 keeps this view well above
                // siblings during the slide.
                ViewCompat.setElevation(it, 1000f) // bring current fragment in front of parent
            }
        }

        override fun onAnimationEnd(animation: Animation) {
            fragment.view?.let {
                // translationZ and elevation go back to their saved values 100 ms after the animation ends.
                it.postDelayed(object: Runnable {
                    override fun run() {
                        ViewCompat.setTranslationZ(it, savedTranslationZ) // set back to saved
                        ViewCompat.setElevation(it, savedElevation)
                        Log.d("DropletDebug", "Animation Ended, resetting translationZ")
                    }
                }, 100)
            }
        }

        override fun onAnimationRepeat(animation: Animation) {
        }
    }
}
