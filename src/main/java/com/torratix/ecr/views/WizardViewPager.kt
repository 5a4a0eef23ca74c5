/*
 * Runs a multi-step wizard on a ViewPager that the user cannot swipe, so pages change only through
 * code. Each screen is an integer identifier, and the delegate turns it into a fragment. Before
 * the pager moves, the delegate receives the current screen's data and can refuse the move. The
 * delegate is also told when a page is about to show and when scrolling has settled on it.
 * configure must run before any navigation call, because it sets the lateinit delegate and the
 * adapter.
 */
package com.torratix.ecr.views

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

class WizardViewPager(context: Context, attrs: AttributeSet?): ViewPager(context, attrs) {

    /**
     * Callbacks from the wizard to its owner; the two display hooks are optional because they have
     * empty defaults.
     */
    interface Delegate {

        fun screenWillDisplay(identifier: Int, position: Int) {}
        fun screenDidDisplay(identifier: Int, position: Int) {}

        fun fragmentFor(identifier: Int): Fragment
        /**
         * Returning true allows nextScreen or previousScreen to move; returning false keeps the
         * current page.
         */
        fun dataFromScreen(identifier: Int, position: Int, data: Any?): Boolean

        fun wizardFinished()
    }

    interface Screen {
        var wizard: WizardViewPager

        fun onScreenDisplayed() {}
    }

    /**
     * Builds each page lazily by asking the delegate for the fragment of screens[position], then
     * links it back to this wizard if it is a Screen.
     */
    inner class Adapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment = delegate.fragmentFor(screens[position]).apply {
            if (this is Screen) wizard = this@WizardViewPager
        }

        override fun getCount() = screens.size
    }

    var screens: List<Int> = emptyList()
        private set

    private lateinit var delegate: Delegate

    /**
     * Updated by the page listener and kept across state saving, so nextScreen and previousScreen
     * step from the page last reported.
     */
    var currentPosition: Int = 0

    fun configure(fragmentManager: FragmentManager, screens: List<Int>, delegate: Delegate) {
        if (screens.isEmpty()) throw RuntimeException("Wizard require at least one screen.")
        this.screens = screens
        this.delegate = delegate

        // Fragments that the manager already holds are given this wizard too, since the adapter
        // only sets it on fragments it creates.
        fragmentManager.fragments.forEach {
            if (it is Screen)
                it.wizard = this
        }

        offscreenPageLimit = 1
        adapter = Adapter(fragmentManager)
        addOnPageChangeListener(object: OnPageChangeListener {
            // Keeps screenWillDisplay from firing twice in a row for the same position.
            var recentTransitionToPosition = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // An offset of exactly zero means the pager has come to rest on this page.
                if (positionOffset == 0.0f) {
                    delegate.screenDidDisplay(screens[position], position)
                    currentPosition = position
                }
            }

            override fun onPageSelected(position: Int) {
                if (recentTransitionToPosition != position) {
                    recentTransitionToPosition = position
                    delegate.screenWillDisplay(screens[position], position)
                }

                currentPosition = position
                (adapter as Adapter).getItem(position).let {
                    if (it is Screen) it.onScreenDisplayed()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // When the saved position is not 0, this first notification is skipped.
        if (currentPosition == 0) delegate.screenWillDisplay(screens[0], 0) // at the beginning, notify the delegate about the first screen
    }

    fun nextScreen(data: Any? = null, smoothScroll: Boolean = true) {
        if (delegate.dataFromScreen(screens[currentPosition], currentPosition, data)) {
            // With three screens, lastIndex is 2, so approving data on position 2 calls
            // wizardFinished instead of moving.
            if (currentPosition < screens.lastIndex)
                setCurrentItem(currentPosition + 1, smoothScroll)
            else delegate.wizardFinished()
        }
    }

    fun previousScreen(data: Any? = null, smoothScroll: Boolean = true) {
        if (delegate.dataFromScreen(screens[currentPosition], currentPosition, data)) {
            if (currentPosition > 0)
                setCurrentItem(currentPosition - 1, smoothScroll)
        }
    }

    fun reset(smoothScroll: Boolean = true) {
        setCurrentItem(0, smoothScroll)
    }

    fun moveToScreen(identifier: Int, smoothScroll: Boolean = true) {
        // Moves to the first match if an identifier repeats; an absent identifier gives index -1.
        setCurrentItem(screens.indexOfFirst { it == identifier }, smoothScroll)
    }

    companion object {
        private const val EXTRA_SUPER_STATE = "wizard-super-state"
        private const val EXTRA_CURRENT_POSITION = "wizard-current-position"
    }

    /**
     * Both touch handlers return false, so swipes never change the page.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = false

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    /**
     * Stores the ViewPager's own state and the position in one Bundle, which
     * onRestoreInstanceState unpacks with the same keys.
     */
    override fun onSaveInstanceState(): Parcelable? = Bundle().apply {
        putParcelable(EXTRA_SUPER_STATE, super.onSaveInstanceState())
        putInt(EXTRA_CURRENT_POSITION, currentPosition)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            super.onRestoreInstanceState(state.getParcelable(EXTRA_SUPER_STATE))
            currentPosition = state.getInt(EXTRA_CURRENT_POSITION)
        } else super.onRestoreInstanceState(state)
    }
}
