/*
 * Checks the Marusia interactor's section state and refresh events against the feature and
 * dual-mode settings and against account changes. It also checks the two kinds of DataChannel: one
 * that replays its state and one that delivers events.
 */
package ru.pelraro.marusia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.pelraro.app.AppModule
import ru.pelraro.app.TestWorld
import ru.pelraro.logic.content.impl.CommonDataManager
import ru.pelraro.march.channel.DataChannel
import ru.pelraro.march.interactor.Interactor
import ru.pelraro.portal.PortalManager
import signin.AccountSignIn

@RunWith(RobolectricTestRunner::class)
class MarusiaTest {
    @Test
    fun theSectionShowsOnlyWithTheFeatureAndTheDualModeServiceAndFollowsAccountChanges() {
        // Both the feature and dual mode start on, so attaching must show the section.
        TestWorld.start("feature_MARUSIA" to true, "dual_mode_MARUSIA" to true)
        val interactor = AppModule.marusiaInteractor(CommonDataManager.from(TestWorld.app), PortalManager(TestWorld.app))
        val states = mutableListOf<MarusiaInteractor.SectionState>()
        interactor.sectionState().observe { states += it }
        val refreshes = mutableListOf<Unit>()
        interactor.refreshEvents().observe { refreshes += it }

        (interactor as Interactor).onAttach()
        // Turning dual mode off has an effect once the account changes: the switch to another
        // account makes the section hide.
        TestWorld.app.getSharedPreferences("settings", 0).edit().putBoolean("dual_mode_MARUSIA", false).commit()
        AccountSignIn.signIn(TestWorld.app, "other@mail.example")
        // A refresh requested while attached produces exactly one refresh event.
        interactor.requestRefresh()
        interactor.onDetach()
        // After onDetach, signing back in must add no state, so exactly two states are recorded.
        AccountSignIn.signIn(TestWorld.app, TestWorld.LOGIN)

        assertEquals(listOf(MarusiaInteractor.SectionState.ShowSection, MarusiaInteractor.SectionState.HideSection), states)
        assertEquals(1, refreshes.size)
    }

    @Test
    fun aStateChannelReplaysItsLastValueAndAnEventChannelDeliversEachValueOnce() {
        // DataChannel(true) keeps the last value and replays it to a new observer. Both post and
        // the value setter replace that value, so the late observer sees only 2.
        val state = DataChannel<Int>(true)
        state.post(1)
        state.value = 2
        val late = mutableListOf<Int>()
        state.observe { late += it }
        assertEquals(listOf(2), late)

        val events = DataChannel<Int>(false)
        // A value posted before anyone observes is handed to the first observer only; the second
        // one never sees 7.
        events.post(7)
        val first = mutableListOf<Int>()
        val second = mutableListOf<Int>()
        val stop = events.observe { first += it }
        events.observe { second += it }
        // Calling the function that observe returned removes the first observer, so 8 reaches only
        // the second, while value still holds the last value posted.
        stop()
        events.post(8)
        assertEquals(listOf(7), first)
        assertEquals(listOf(8), second)
        assertSame(8, events.value)
    }
}
