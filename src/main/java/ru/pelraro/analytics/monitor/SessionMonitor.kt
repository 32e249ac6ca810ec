package ru.pelraro.analytics.monitor

import android.app.Activity
import android.app.Application
import android.os.Bundle
import ru.pelraro.appmetricstracker.api.TimeTracker

abstract class BaseSessionMonitor {
    enum class State(val eventName: String) {
        COLD("cold_start"),
        WARM("warm_start")
    }

    var initState = State.COLD
        protected set
}

/**
 * Follows the activities of one visit to the app: COLD for the first visit of a fresh process,
 * WARM when the app is entered again after it was left; which activity class was entered first and
 * how often each class was entered.
 */
class SessionMonitor : BaseSessionMonitor(), Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0
    private var firstActivity: Class<out Activity>? = null
    private val entries = mutableMapOf<Class<out Activity>, Int>()

    fun wasFirstEnteredActivity(cls: Class<out Activity>) = firstActivity == cls

    fun enteredActivityOnce(cls: Class<out Activity>) = entries[cls] == 1

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // firstActivity is null until the first start of a visit, so this stamps the first
        // creation again on every visit.
        if (firstActivity == null) TimeTracker.putTimestamp("first_activity_create")
    }

    override fun onActivityStarted(activity: Activity) {
        // Only the start that lifts the count from zero sets firstActivity. Starts within the
        // visit leave it unchanged.
        if (startedActivities++ == 0 && firstActivity == null) firstActivity = activity.javaClass
        // A class entered twice in one visit counts 2, so enteredActivityOnce turns false.
        entries[activity.javaClass] = (entries[activity.javaClass] ?: 0) + 1
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop during a configuration change, such as rotation, ends no visit, so state and
        // counts are kept. Otherwise the last stop makes the next visit WARM.
        if (--startedActivities == 0 && !activity.isChangingConfigurations) {
            initState = State.WARM
            firstActivity = null
            entries.clear()
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
