/*
 * Builds the options menu shared by the activities that extend this class and handles each of its
 * items: catalog sorting, access and refresh, help dialogs, sharing, the reward screen and the
 * publisher page. Both the menu builder and the handler read the same private preferences file.
 * The stored show-catalog flag decides which catalog items are visible. The catalog actions write
 * the sort code, show-catalog flag and last-connect time back to that file before they open the
 * catalog or the start screen. Branches that return nothing fall through to the superclass
 * handler.
 */
package ru.evneria.book.AOUNOGCDPHRKTSQT.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.style.ImageSpan
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.Instant
import ru.evneria.book.AOUNOGCDPHRKTSQT.R
import ru.evneria.book.AOUNOGCDPHRKTSQT.ads.RewardActivity
import ru.evneria.book.AOUNOGCDPHRKTSQT.catalog.CatalogActivity
import ru.evneria.book.AOUNOGCDPHRKTSQT.load.StartActivity

open class MenuActivity : AppActivity() {

    /**
     * The lint suppression is needed because MenuBuilder.setOptionalIconsVisible is restricted
     * library API; the type check below applies it only when the menu really is a MenuBuilder, and
     * otherwise the icons stay hidden.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        val sharedPref = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        // The flag is stored as an int, where 1 means access was granted through the Access
        // dialog; a missing key reads as 0, so a fresh install sees only the access item.
        val showCatalog: Boolean  = (sharedPref.getInt(APP_PREFERENCES_SHOWCATALOG, 0) == 1)
        if (menu != null) {
            // After access is granted, the access item is hidden; before that, sort and refresh
            // are hidden, so only one of the two sets is ever shown.
            if (showCatalog) {
                menu.findItem(R.id.action_catalog).isVisible = false
            } else {
                menu.findItem(R.id.sort_catalog).isVisible = false
                menu.findItem(R.id.refresh_catalog).isVisible = false
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        val catNames = resources.getStringArray(R.array.type_sorting)
        val sPref = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
        // The stored index, 0 by default, pre-selects the matching entry of type_sorting in the
        // choice dialog; it is a var because the click listener overwrites it.
        var sortCode = sPref.getInt(APP_PREFERENCES_SORTCATALOG, 0)
        when(item.itemId){
            R.id.sort_catalog->{
                MaterialAlertDialogBuilder(this)
                    .setIcon(R.drawable.catbooks)
                    .setTitle(R.string.sort_catalog)
                    .setSingleChoiceItems(catNames, sortCode) { dialog, which ->
                        sortCode = which
                        // Picking an entry saves it at once, with no confirm button, and reopens
                        // the catalog with CLEAR_TASK plus NEW_TASK, so the catalog becomes the
                        // only activity in a fresh task.
                        val editor: SharedPreferences.Editor = sPref.edit()
                        editor.putInt(APP_PREFERENCES_SORTCATALOG, sortCode)
                        editor.apply()
                        val intent = Intent(
                            this@MenuActivity,
                            CatalogActivity::class.java
                        )
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        dialog.cancel()
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            }
            R.id.refresh_catalog->{
                val editor: SharedPreferences.Editor = sPref.edit()
                // The value 10 is written as the previous-connect time instead of the current
                // epoch second that the access branch stores; the start screen then opens as the
                // root of a new task.
                val date: Long  = 10
                editor.putLong(APP_PREFERENCES_PREVIOUSCONNECT, date)
                editor.apply()
                val intent = Intent(this@MenuActivity, StartActivity::class.java)
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            R.id.action_catalog->{
                MaterialAlertDialogBuilder(this)
                    .setIcon(R.drawable.catbooks)
                    .setTitle(R.string.action_catalog)
                    .setMessage(R.string.msg_catalog)
                    .setPositiveButton("Access") { _, _ ->
                        val editor: SharedPreferences.Editor = sPref.edit()
                        // Granting access sets the flag that onCreateOptionsMenu checks, resets
                        // the sort to the first entry and stamps now as the last connect; apply
                        // saves in the background, but the new values are already visible to the
                        // next activity.
                        editor.putInt(APP_PREFERENCES_SHOWCATALOG, 1)

                        editor.putInt(APP_PREFERENCES_SORTCATALOG, 0)
                        val date = Instant.now().epochSecond
                        editor.putLong(APP_PREFERENCES_PREVIOUSCONNECT, date)
                        editor.apply()
                        val intent =
                            Intent(this@MenuActivity, CatalogActivity::class.java)
                        // No task flags are set here, unlike the sort and refresh branches, so
                        // this activity stays on the back stack below the catalog.
                        startActivity(intent)
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
                // The dialog is asynchronous, so true is returned right away and the Access click
                // runs later.
                return true
            }
            R.id.action_rewarded->{
                val intent =
                    Intent(this@MenuActivity, RewardActivity::class.java)
                startActivity(intent)
                return true
            }
            R.id.action_share->{
                // The subject is subject_share followed by the app name, the text is text_share
                // followed by the package name, and a chooser titled with the app name lets the
                // user pick the target.
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type="text/plain"
                sharingIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(R.string.subject_share) + getString(R.string.app_name)
                )
                sharingIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(R.string.text_share) + applicationContext.packageName
                )
                startActivity(
                    Intent.createChooser(
                        sharingIntent,
                        getString(R.string.app_name)
                    )
                )
                return true
            }
            R.id.action_about_catalog->{
                // Without catalog access the message stays empty, and the dialog keeps only its
                // title and icon.
                var msg: Spannable = SpannableString.valueOf("")
                val showCatalog: Boolean  = (sPref.getInt(APP_PREFERENCES_SHOWCATALOG, 0) == 1)
                if(showCatalog) {
                    msg = SpannableString.valueOf(getString(R.string.helpfull_info_text_catalog))
                    // Each ImageSpan swaps one character of helpfull_info_text_catalog for an
                    // icon; the offsets are fixed, so edits or translations that change the text's
                    // length shift them, and every offset must stay within the text or setSpan
                    // throws.
                    msg.setSpan(ImageSpan(this,R.drawable.download_book),
                        241, 242, SPAN_INCLUSIVE_EXCLUSIVE)
                    msg.setSpan(ImageSpan(this,R.drawable.loaded_book),
                        305, 306, SPAN_INCLUSIVE_EXCLUSIVE)
                    msg.setSpan(ImageSpan(this,R.drawable.opened_book),
                        380, 381, SPAN_INCLUSIVE_EXCLUSIVE)
                    msg.setSpan(ImageSpan(this,R.drawable.refresh_book),
                        428, 429, SPAN_INCLUSIVE_EXCLUSIVE)
                }
                MaterialAlertDialogBuilder(this)
                    .setIcon(R.drawable.catbooks)
                    .setTitle(R.string.action_about)
                    .setMessage(msg)
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            }
            R.id.action_about_book->{
                MaterialAlertDialogBuilder(this)
                    .setIcon(R.drawable.catbooks)
                    .setTitle(R.string.action_about)
                    .setMessage(R.string.helpfull_info_text_book)
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            }
            R.id.action_publish->{
                // Opens LINK_PUBLISH with whichever app handles ACTION_VIEW for that URI.
                val intent = Intent(Intent.ACTION_VIEW,
                    Uri.parse(LINK_PUBLISH))
                startActivity(intent)
                return true
            }
        }
        // The sort, refresh and both help branches reach this line, so the superclass still
        // receives those item ids.
        return super.onOptionsItemSelected(item)
    }

}
