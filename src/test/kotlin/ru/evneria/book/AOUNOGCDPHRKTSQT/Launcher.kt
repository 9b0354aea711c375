package ru.evneria.book.AOUNOGCDPHRKTSQT

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.evneria.book.AOUNOGCDPHRKTSQT.AppTest.Companion.content
import ru.evneria.book.AOUNOGCDPHRKTSQT.service.*

/**
 * The app's start in its host, Robolectric (README): the host's part, then the launcher intent, then
 * what the screen reached shows. -Daccess=1 starts on a device where catalog access was granted.
 * Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        // A server already running is reused.
        AppTest.startServer()
        AppTest.freshApp()
        // Run with -Daccess=1 to start as after the catalog access dialog.
        if (System.getProperty("access") == "1") {
            RuntimeEnvironment.getApplication().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putInt(APP_PREFERENCES_SHOWCATALOG, 1).commit()
        }
        val screen = AppTest.launch()
        // until the list has come from the server, or every image shown has been loaded
        AppTest.waitFor { (content(screen) as? ListView)?.adapter?.isEmpty == false || content(screen) !is ListView && loaded(content(screen)) }
        println("Screen reached: ${screen.javaClass.simpleName}")
        show(content(screen), "  ")
    }

    // Hidden views count as loaded, and their children are not checked.
    private fun loaded(view: View): Boolean = view.visibility != View.VISIBLE || when (view) {
        is ImageView -> view.drawable != null
        is ViewGroup -> (0 until view.childCount).all { loaded(view.getChildAt(it)) }
        else -> true
    }

    private fun show(view: View, indent: String) {
        // Hidden subtrees print nothing.
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is ListView -> for (i in 0 until view.adapter.count) (view.adapter.getItem(i) as Map<*, *>).let {
                println(indent + "row: " + it["text"].toString().replace("\n", " / ") + " [" + view.resources.getResourceEntryName(it["icon"] as Int) + "]")
            }
            is TextView -> if (view.text.isNotEmpty()) println(indent + "text: " + view.text.toString().replace("\n", " / "))
            is ImageView -> println(indent + "image: " + view.drawable.intrinsicWidth + "x" + view.drawable.intrinsicHeight)
            is ViewPager -> for (i in 0 until view.childCount) if (view.getChildAt(i).left == view.scrollX) show(view.getChildAt(i), indent)
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
        }
    }
}
