/*
 * Drives the members tab of MainActivity against the API server, using users made through AppTest.
 * Each test launches as one user, selects the tab and runs the main looper until the Volley
 * replies arrive. A remove clicks the first row's button and confirms the dialog, after which a
 * new fragment replaces the screen, so tests fetch it again instead of reusing the old one. Links
 * between users are made directly on the server.
 */
package com.meldetra.livetracker

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.meldetra.livetracker.ui.mymember.MyMemberFragment
import com.meldetra.livetracker.ui.track.TrackFragment
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MembersTest : AppTest() {

    /**
     * Selecting the tab only commits a fragment; waiting until one is resumed ensures its view
     * exists before the test reaches into it.
     */
    private fun members(main: MainActivity): MyMemberFragment {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_member
        waitUntil { main.supportFragmentManager.fragments.any { it is MyMemberFragment && it.isResumed } }
        return main.screen()
    }

    private fun list(screen: MyMemberFragment) = screen.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Rows come from laying the list out in AppTest.rows, so only the rows that fit its 1000x4000
     * area are read.
     */
    private fun names(screen: MyMemberFragment): List<String> =
        rows(list(screen)).map { it.findViewById<TextView>(R.id.textViewName).text.toString() }

    private fun remove(main: MainActivity, screen: MyMemberFragment) {
        rows(list(screen))[0].findViewById<Button>(R.id.buttonRemove).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Passes once the old fragment has been replaced and the new one's list has an adapter.
        waitUntil { main.screen<MyMemberFragment>() !== screen && list(main.screen()).adapter != null }
    }

    /**
     * The member shows in the owner's list after the Added in button and the owner shows in the
     * member's list on opening. After each remove the new screen keeps the same adapter type with
     * no rows.
     */
    @Test
    fun bothListsShowTheirUsersAndReloadAfterARemove() {
        val owner = register("Ann")
        val member = register("Bob")
        link(member, owner)

        val ownerApp = launchAs(owner)
        var screen = members(ownerApp)
        screen.requireView().findViewById<Button>(R.id.buttonAddedIn).performClick()
        waitUntil { list(screen).adapter?.itemCount == 1 }
        assertEquals(listOf("Bob"), names(screen))
        val row = rows(list(screen))[0]
        assertEquals(member.second.getString("contact_no"), row.findViewById<TextView>(R.id.textViewPhone).text.toString())
        row.findViewById<TextView>(R.id.textViewPhone).performClick()
        // Tapping the phone number starts an intent whose data is that number as a tel: address.
        assertEquals("tel:" + member.second.getString("contact_no"), shadowOf(ownerApp).nextStartedActivity.dataString)
        remove(ownerApp, screen)
        screen = ownerApp.screen()
        assertTrue(list(screen).adapter is com.meldetra.livetracker.adapter.MyMemberAdapter)
        assertEquals(0, list(screen).adapter!!.itemCount)

        // Linked again, since the remove left the owner's list empty.
        link(member, owner)
        val memberApp = launchAs(member)
        screen = members(memberApp)
        waitUntil { list(screen).adapter?.itemCount == 1 }
        assertEquals(listOf("Ann"), names(screen))
        rows(list(screen))[0].findViewById<Button>(R.id.buttonTrack).performClick()
        waitUntil { memberApp.supportFragmentManager.fragments.last() is TrackFragment }
        // The Track button opens TrackFragment for the tapped user and carries that user's id in
        // userid.
        assertEquals(owner.second.getString("id"), memberApp.screen<TrackFragment>().userid)

        screen = members(memberApp)
        waitUntil { list(screen).adapter?.itemCount == 1 }
        remove(memberApp, screen)
        screen = memberApp.screen()
        assertTrue(list(screen).adapter is com.meldetra.livetracker.adapter.UserAdapter)
        assertEquals(0, list(screen).adapter!!.itemCount)
    }

    /**
     * The first tap makes a code. After the shown text is cleared, a second tap must bring back
     * the same code, and Share opens a chooser whose inner intent's text begins with it.
     */
    @Test
    fun ownTrackCodeIsMadeOnceThenShownAgainAndShared() {
        val main = launchAs(register("Cat"))
        val screen = members(main)
        val view = screen.requireView()
        val code = view.findViewById<TextView>(R.id.textViewTrackCode)
        view.findViewById<FloatingActionButton>(R.id.floatingActionButton).performClick()
        waitUntil { code.text.isNotEmpty() }
        val pin = code.text.toString()
        assertEquals(LinearLayout.VISIBLE, view.findViewById<LinearLayout>(R.id.codeView).visibility)

        code.text = ""
        view.findViewById<FloatingActionButton>(R.id.floatingActionButton).performClick()
        waitUntil { code.text.isNotEmpty() }
        assertEquals(pin, code.text.toString())

        view.findViewById<LinearLayout>(R.id.linearLayoutShare).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Your track code is $pin"))
    }

    @Test
    fun leavingBeforeTheTrackCodeArrivesIsHarmless() {
        val main = launchAs(register("Ida"))
        // Each round leaves the screen before the code reply comes, first while the code is made
        // and then while it is found again; the test passes if waiting out the replies throws
        // nothing.
        repeat(2) { // the code is made, then found again
            members(main).requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton).performClick()
            main.switchFragment(TrackFragment())
            main.supportFragmentManager.executePendingTransactions()
            waitForAnswers()
        }
    }

    @Test
    fun enteringATrackCodeAddsItsOwnerToTheList() {
        val owner = register("Dan")
        val pin = api("GET", "invite_member/" + owner.second.getInt("id"), token = owner.first).second
            .getJSONObject("details").getString("pin")
        val main = launchAs(register("Eve"))
        val screen = members(main)
        val view = screen.requireView()
        // With the code field empty, submit only shows a toast.
        view.findViewById<Button>(R.id.buttonSubmit).performClick()
        assertEquals("Please enter track code.", ShadowToast.getTextOfLatestToast())

        view.findViewById<EditText>(R.id.editTextCode).setText(pin)
        view.findViewById<Button>(R.id.buttonSubmit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "You are added Successfully." }
        // After the success toast the list reloads and shows the code's owner.
        waitUntil { list(screen).adapter?.itemCount == 1 }
        assertEquals(listOf("Dan"), names(screen))

        // Shown by hand so that Cancel has something to hide.
        view.findViewById<LinearLayout>(R.id.codeView).visibility = LinearLayout.VISIBLE
        view.findViewById<Button>(R.id.buttonCancle).performClick()
        assertEquals(LinearLayout.GONE, view.findViewById<LinearLayout>(R.id.codeView).visibility)
    }

    @Test
    fun memberPhotoComesFromTheServer() {
        val owner = register("Fay", image = photo("fay.png"))
        val member = register("Gus")
        link(member, owner)
        val screen = members(launchAs(member))
        waitUntil { list(screen).adapter?.itemCount == 1 }
        val photo = rows(list(screen))[0].findViewById<CircleImageView>(R.id.imageView3)
        // The served 2x2 photo is told apart from the 48x48 placeholder by its width.
        waitUntil { (photo.drawable as? BitmapDrawable)?.bitmap?.width == 2 }
    }
}
