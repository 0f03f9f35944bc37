package dev.hermes.androset

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dev.hermes.androset.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start. On a phone the launcher starts MainActivity; here Robolectric is the host. It prints
 * what the dashboard shows and saves a screenshot to target/androset.png. Not part of the test
 * run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // A phone without root: the stand-in shell starts from nothing granted.
        Host.state.deleteRecursively()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle(activity)
        val status = activity.findViewById<TextView>(R.id.statusLine)
        println(activity.findViewById<TextView>(R.id.backendBadge).text)
        println(status.text)
        activity.findViewById<TextView>(R.id.blockedLine).takeIf { it.visibility == View.VISIBLE }
            ?.let { println(it.text) }
        val list = activity.findViewById<RecyclerView>(R.id.list)
        val adapter = list.adapter!!
        for (position in 0 until adapter.itemCount) {
            val row = adapter.createViewHolder(list, adapter.getItemViewType(position))
                .also { adapter.bindViewHolder(it, position) }.itemView
            row.findViewById<TextView>(R.id.sectionTitle)?.let { println("\n${it.text}") }
            row.findViewById<TextView>(R.id.title)
                ?.let { println("  ${it.text}  ${row.findViewById<TextView>(R.id.valueBadge).text}") }
        }

        val window = activity.window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        File("target/androset.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\nscreenshot: target/androset.png")
    }
}
