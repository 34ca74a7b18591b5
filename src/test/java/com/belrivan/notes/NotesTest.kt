/*
 * Drives the note list and the editor end to end under Robolectric. Tests seed rows through
 * Database or Prefs, build activities, and click views, menu items and dialog buttons. They then
 * check toasts, the laid-out rows and the raw table rows. idle advances the main looper clock so
 * that delayed work runs, such as the failure each interstitial load posts a second after it
 * starts. The dialog helpers act on the latest dialog, so calls must follow the order in which the
 * app opens its dialogs.
 */
package com.belrivan.notes

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.belrivan.notes.activities.MainActivity
import com.belrivan.notes.activities.NewNotesActivity
import com.belrivan.notes.utils.AdsManager
import com.belrivan.notes.utils.Note
import com.belrivan.notes.utils.Prefs
import com.belrivan.notes.utils.currentFormattedDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created on first use; the tests expect an empty table at the start, so the first inserted
     * row gets _id 1.
     */
    private val db by lazy { Database(app) }
    /**
     * Set by openEditor and read by returnTo, so returnTo must follow an openEditor in the same
     * test.
     */
    private lateinit var request: Intent

    // The splash starts the interstitial before the list opens; the list then waits for its callback.
    @Before
    fun startAds() = AdsManager.init()

    /**
     * The default 100 ms covers posted UI work but stays short of the one-second ad callback that
     * adCallback waits for.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun adCallback() = idle(1000)
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    private fun rows(main: MainActivity) = main.findViewById<RecyclerView>(R.id.rvNotes).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Each row becomes its five columns joined by "|" in table order, e.g.
     * "1|Shopping|01-Dec-2026|milk|0". The sequence ends when moveToNext returns false.
     */
    private fun notes() = db.fetchAll().let { c -> generateSequence { if (c.moveToNext()) (0..4).joinToString("|") { c.getString(it) } else null }.toList() }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun type(id: Int, text: String) = dialog().findViewById<EditText>(id)!!.setText(text)
    private fun pick(question: Int) = dialog().findViewById<Spinner>(R.id.spinner)!!.setSelection(question).also { idle() }
    private fun press(button: Int) = dialog().getButton(button).performClick().also { idle() }

    /**
     * The one-second advance lets the ad callback fire before the intent the list started for a
     * result is taken and kept in request.
     */
    private fun openEditor(main: MainActivity): NewNotesActivity {
        adCallback()
        request = shadowOf(main).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(NewNotesActivity::class.java, request).setup().get().also { idle() }
    }

    /**
     * Delivers the editor's result code and intent to the list as the answer to the original
     * request.
     */
    private fun returnTo(main: MainActivity, editor: NewNotesActivity) {
        shadowOf(main).receiveResult(request, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        idle()
    }

    private fun NewNotesActivity.write(title: String, note: String) {
        findViewById<EditText>(R.id.etTitle).setText(title)
        findViewById<EditText>(R.id.etNote).setText(note)
    }

    private fun NewNotesActivity.save() = findViewById<View>(R.id.fab).performClick()

    /**
     * Confirms the first dialog the unlock item opens, then fills the setup form with both
     * password fields, question 1 and the answer "Rex", and submits it.
     */
    private fun setPassword(editor: NewNotesActivity, password: String, confirm: String) {
        shadowOf(editor).clickMenuItem(R.id.unlock)
        press(BUTTON_POSITIVE)
        type(R.id.etPassword, password)
        type(R.id.etConfPassword, confirm)
        pick(1)
        type(R.id.etAnswer, "Rex")
        press(BUTTON_POSITIVE)
    }

    /**
     * A long click on the first position starts selection, and later positions are added by plain
     * clicks. positions must not be empty.
     */
    private fun select(main: MainActivity, vararg positions: Int) {
        rows(main)[positions[0]].performLongClick()
        positions.drop(1).forEach { rows(main)[it].performClick() }
        idle()
    }

    /**
     * The delete item is looked up on the window's decor view, where the action bar lives.
     */
    private fun deleteSelected(main: MainActivity) = main.window.decorView.findViewById<View>(R.id.action_delete).performClick().also { idle() }

    /**
     * Rows appear in insertion order in a two-column grid. The protected row keeps its title but
     * shows "*****" for its text, with the lock overlay visible.
     */
    @Test
    fun theListShowsEveryNoteInTwoColumnsAndMasksLockedOnes() {
        db.insertNotes("Shopping", "01-Dec-2026", "milk", "0")
        db.insertNotes("Bank", "02-Dec-2026", "pin 1234", "1")
        val main = main()
        assertEquals(2, (main.findViewById<RecyclerView>(R.id.rvNotes).layoutManager as GridLayoutManager).spanCount)
        val (open, locked) = rows(main)
        assertEquals(listOf("Shopping", "01-Dec-2026", "milk"), listOf(R.id.tvTitle, R.id.tvDate, R.id.tvMsg).map { text(open, it) })
        assertEquals(View.GONE, open.findViewById<View>(R.id.rlLocked).visibility)
        assertEquals(listOf("Bank", "*****"), listOf(R.id.tvTitle, R.id.tvMsg).map { text(locked, it) })
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.rlLocked).visibility)
    }

    /**
     * A new note gets _id 1, today's date and isprotected "0".
     */
    @Test
    fun addSavesTitleAndTextWithTodaysDateAndListsTheNote() {
        val main = main()
        main.findViewById<View>(R.id.fab).performClick()
        val editor = openEditor(main)
        editor.write("Shopping", "milk")
        editor.save()
        returnTo(main, editor)
        assertEquals("Notes saved successfully!!", toast())
        assertEquals(listOf("1|Shopping|${currentFormattedDate()}|milk|0"), notes())
        assertEquals("Shopping", text(rows(main).single(), R.id.tvTitle))
    }

    /**
     * Saving with nothing typed only toasts and keeps the editor open. Back with nothing typed
     * stores no row, while Back with text alone stores the note under an empty title.
     */
    @Test
    fun anEmptyNoteIsRefusedWhileBackSavesWhatWasTyped() {
        val main = main()
        main.findViewById<View>(R.id.fab).performClick()
        val empty = openEditor(main)
        empty.save()
        assertEquals("Empty note cannot be saved.", toast())
        assertFalse(empty.isFinishing)
        empty.onBackPressed()
        returnTo(main, empty)
        assertEquals(emptyList<String>(), notes())
        main.findViewById<View>(R.id.fab).performClick()
        val editor = openEditor(main)
        editor.write("", "only text")
        editor.onBackPressed()
        returnTo(main, editor)
        assertEquals(listOf("1||${currentFormattedDate()}|only text|0"), notes())
    }

    /**
     * The update keeps _id 1 rather than inserting a row, and the date becomes today's.
     */
    @Test
    fun tappingANoteEditsThatRow() {
        db.insertNotes("Shopping", "01-Dec-2026", "milk", "0")
        val main = main()
        rows(main)[0].performClick()
        val editor = openEditor(main)
        assertEquals("milk", editor.findViewById<EditText>(R.id.etNote).text.toString())
        editor.write("Shopping", "milk, eggs")
        editor.save()
        returnTo(main, editor)
        assertEquals("Notes updated successfully!!", toast())
        assertEquals(listOf("1|Shopping|${currentFormattedDate()}|milk, eggs|0"), notes())
        assertEquals("milk, eggs", text(rows(main)[0], R.id.tvMsg))
    }

    /**
     * With no stored password, the first unlock leads through setup, which stores the password,
     * question index and answer; after that, lock and unlock just toggle. A note saved while
     * locked returns isProtected "1" in the Note extra, keyed by the class name.
     */
    @Test
    fun lockingFirstSetsAPasswordThenTheMenuToggles() {
        val editor = Robolectric.buildActivity(NewNotesActivity::class.java).setup().get()
        setPassword(editor, "1234", "1234")
        assertEquals("Password saved successfully.", toast())
        assertEquals(listOf("1234", 1, "Rex"), Prefs(app).run { listOf(password, questionIndex, answer) })
        shadowOf(editor).clickMenuItem(R.id.lock)
        assertEquals("Unlocked", toast())
        shadowOf(editor).clickMenuItem(R.id.unlock)
        assertEquals("Locked", toast())
        editor.write("Bank", "pin")
        editor.save()
        assertEquals("1", (shadowOf(editor).resultIntent.getSerializableExtra(Note::class.java.name) as Note).isProtected)
    }

    /**
     * Three characters fail even when typed twice, and four fail when the two copies differ.
     * Neither attempt stores a password or locks the editor.
     */
    @Test
    fun aPasswordNeedsFourCharactersTypedTwice() {
        val editor = Robolectric.buildActivity(NewNotesActivity::class.java).setup().get()
        setPassword(editor, "123", "123")
        assertEquals("Please enter at least 4 characters.", toast())
        setPassword(editor, "1234", "1243")
        assertEquals("Password not matched.", toast())
        assertEquals("", Prefs(app).password)
        assertEquals("0", editor.isLocked)
    }

    /**
     * A wrong password only toasts, and no activity starts even after the ad delay. The right one
     * opens the editor on the note's text.
     */
    @Test
    fun aLockedNoteOpensOnlyWithTheRightPassword() {
        Prefs(app).password = "1234"
        db.insertNotes("Bank", "02-Dec-2026", "pin", "1")
        val main = main()
        rows(main)[0].performClick()
        type(R.id.etPassword, "0000")
        press(BUTTON_POSITIVE)
        assertEquals("Wrong password!", toast())
        adCallback()
        assertNull(shadowOf(main).nextStartedActivity)
        rows(main)[0].performClick()
        type(R.id.etPassword, "1234")
        press(BUTTON_POSITIVE)
        assertEquals("pin", openEditor(main).findViewById<EditText>(R.id.etNote).text.toString())
    }

    /**
     * The neutral button opens recovery. A wrong answer to question 1 is refused; the right one
     * leads to a new password form whose value replaces the stored one.
     */
    @Test
    fun forgotPasswordChecksTheQuestionAndAnswerBeforeAResetIsAllowed() {
        Prefs(app).run { password = "1234"; questionIndex = 1; answer = "Rex" }
        db.insertNotes("Bank", "02-Dec-2026", "pin", "1")
        val main = main()
        rows(main)[0].performClick()
        press(BUTTON_NEUTRAL)
        pick(1)
        type(R.id.etAnswer, "Max")
        press(BUTTON_POSITIVE)
        assertEquals("Identity not matched.", toast())
        rows(main)[0].performClick()
        press(BUTTON_NEUTRAL)
        pick(1)
        type(R.id.etAnswer, "Rex")
        press(BUTTON_POSITIVE)
        type(R.id.etPassword, "5678")
        type(R.id.etConfPassword, "5678")
        press(BUTTON_POSITIVE)
        assertEquals("Your password is reset successfully.", toast())
        assertEquals("5678", Prefs(app).password)
    }

    /**
     * Selecting positions 0 and 2 shows 2 in the action bar title. Confirming removes a and c,
     * leaving b with its original _id 2.
     */
    @Test
    fun deleteRemovesTheSelectedNotesFromTheDatabaseAndTheList() {
        db.insertNotes("a", "d", "1", "0")
        db.insertNotes("b", "d", "2", "0")
        db.insertNotes("c", "d", "3", "0")
        val main = main()
        select(main, 0, 2)
        assertEquals("2", main.window.decorView.findViewById<TextView>(android.support.v7.appcompat.R.id.action_bar_title).text.toString())
        deleteSelected(main)
        press(BUTTON_POSITIVE)
        assertEquals(listOf("2|b|d|2|0"), notes())
        assertEquals(listOf("b"), rows(main).map { text(it, R.id.tvTitle) })
    }

    /**
     * With an open and a locked note selected, neutral keeps both and negative deletes only the
     * open note. Positive asks for the password before deleting the locked one too.
     */
    @Test
    fun withLockedNotesSelectedCancelKeepsAllKeepSparesThemAndDeleteAsksThePassword() {
        Prefs(app).password = "1234"
        db.insertNotes("open", "d", "1", "0")
        db.insertNotes("locked", "d", "2", "1")
        val main = main()
        select(main, 0, 1)
        deleteSelected(main)
        press(BUTTON_NEUTRAL)
        assertEquals(2, notes().size)
        select(main, 0, 1)
        deleteSelected(main)
        press(BUTTON_NEGATIVE)
        assertEquals(listOf("2|locked|d|2|1"), notes())
        assertEquals(listOf("locked"), rows(main).map { text(it, R.id.tvTitle) })
        select(main, 0)
        deleteSelected(main)
        press(BUTTON_POSITIVE)
        type(R.id.etPassword, "1234")
        press(BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), notes())
        assertEquals(0, rows(main).size)
    }

    /**
     * Each Back shows its prompt only after the ad callback. Neutral opens the store page,
     * negative keeps the list open and positive finishes it.
     */
    @Test
    fun backOnTheListOffersRateNoAndYes() {
        val main = main()
        main.onBackPressed()
        adCallback()
        press(BUTTON_NEUTRAL)
        assertEquals("market://details?id=com.belrivan.notes", shadowOf(main).nextStartedActivity.dataString)
        main.onBackPressed()
        adCallback()
        press(BUTTON_NEGATIVE)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        adCallback()
        press(BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
    }
}
