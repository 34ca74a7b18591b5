/*
 * Lists the user's saved notes in a two-column grid and handles every action on them: opening,
 * creating, multi-select deletion, password checks for protected notes, and password recovery.
 * Opening or creating a note and pressing back do not act at once; each records a code in
 * pendingAction and shows an interstitial, and the ad listener registered in onResume runs work()
 * when the ad closes or fails. Notes read from Database are kept in notesList, whose isSelected
 * flags hold the multi-select state shared by the adapter, the action mode and delete(). Results
 * from the note editor come back through onActivityResult, which writes to the database and
 * reloads the list.
 */
package com.belrivan.notes.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.belrivan.notes.R
import com.belrivan.notes.Database
import com.belrivan.notes.adapter.NotesAdapter
import com.belrivan.notes.utils.AdsManager
import com.belrivan.notes.utils.Note
import com.belrivan.notes.utils.Prefs
import com.belrivan.notes.utils.UpdateChecker
import com.belrivan.notes.utils.gone
import com.belrivan.notes.utils.openPlayStore
import com.belrivan.notes.utils.string
import com.belrivan.notes.utils.toast
import com.belrivan.notes.utils.visible
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {
    private lateinit var notesAdapter: NotesAdapter
    private lateinit var database: Database
    private var mActionMode: ActionMode? = null
    // Holds every note loaded by getAllNotes; the same list is handed to the adapter, so selection
    // flags set here show up in the grid after notifyDataSetChanged.
    var notesList: ArrayList<Note> = ArrayList()
    private var isMultiSelect = false
    // Deferred step for work(): -2 opens an empty editor, -3 opens the editor on note, -4 shows
    // the exit dialog, and -1 means nothing is pending.
    private var pendingAction = -1
    // Last tapped note, or the note returned by the editor; code -3 passes it to the editor.
    private var note: Note? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mContext = this@MainActivity
        adView
        fab.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_add_black_24dp))
        // The new-note screen opens only after the interstitial closes or fails, through work()
        // with code -2.
        fab.setOnClickListener {
            showInterstitial()
            pendingAction = -2
        }
        database = Database(mContext)
        rvNotes.layoutManager = GridLayoutManager(mContext, 2)
        notesAdapter = NotesAdapter(object : NotesAdapter.OnItemClick {
            override fun onClick(bean: Note) {
                note = bean
                // In multi-select a tap only toggles the note; otherwise a note whose isProtected
                // is "1" must pass passwordDialog(1) before it opens, and any other note opens
                // straight after the ad.
                if (isMultiSelect)
                    selectMultiple(bean)
                else
                    if (bean.isProtected == "1")
                        passwordDialog(1)
                    else {
                        showInterstitial()
                        pendingAction = -3
                    }
            }
        },object: NotesAdapter.OnItemLongClick{
            override fun onLongClick(bean: Note) {
                // Only the first long press enters multi-select, hides the add button and starts
                // the action mode; later long presses just toggle the note like a tap.
                if (!isMultiSelect) {
                    isMultiSelect = true
                    fab.gone()
                    if (mActionMode == null)
                        mActionMode = startActionMode(mActionModeCallback)
                }
                selectMultiple(bean)
            }

        })
        rvNotes.adapter = notesAdapter
        getAllNotes()
        UpdateChecker(this).check()
    }

    // Rebuilds notesList from a fresh cursor, so earlier inserts, updates and deletions show up;
    // each row starts unselected, and the cursor is closed before the list reaches the adapter.
    private fun getAllNotes() {
        notesList.clear()
        val cur = database.fetchAll()
        Log.v("ssss", "" + cur)
        while (cur.moveToNext()) {
            notesList.add(
                Note(
                    cur.getInt(cur.getColumnIndex("_id")),
                    cur.getString(cur.getColumnIndex("name")),
                    cur.getString(cur.getColumnIndex("dates")),
                    cur.getString(cur.getColumnIndex("remark")),
                    false,
                    cur.getString(cur.getColumnIndex("isprotected"))
                )
            )
        }
        cur.close()
        notesAdapter.addList(notesList)
    }

    // Drives the contextual bar shown during multi-select; its delete item picks the dialog by
    // whether any selected note is protected.
    private val mActionModeCallback = object : ActionMode.Callback {
        // Called when the action mode is created; startActionMode() was called
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Inflate a menu resource providing context menu items
            val inflater: MenuInflater = mode.menuInflater
            inflater.inflate(R.menu.menu_multi_select, menu)
            return true
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.action_delete -> {
                    // With a protected note selected, Delete asks for the password and then
                    // removes every selected note, Keep removes only the unprotected ones, and
                    // Cancel leaves selection mode.
                    if (notesList.any { it.isSelected && it.isProtected == "1" }) {
                        AlertDialog.Builder(mContext).setCancelable(true)
                            .setMessage(getString(R.string.msg_delete_with_password))
                            .setPositiveButton(R.string.delete) { di, _ ->
                                di.dismiss()
                                passwordDialog(2)
                            }.setNegativeButton(R.string.keep) { di, _ ->
                                delete(false)
                                di.dismiss()
                            }.setNeutralButton(R.string.cancel) { di, _ ->
                                di.dismiss()
                                closeAction()
                            }.create().show()
                    } else {
                        // No selected note is protected on this path, so delete(false) removes the
                        // whole selection.
                        AlertDialog.Builder(mContext).setCancelable(true)
                            .setMessage(getString(R.string.msg_delete))
                            .setPositiveButton(R.string.delete) { di, _ ->
                                di.dismiss()
                                delete(false)
                            }.setNegativeButton(R.string.cancel) { di, _ ->
                                di.dismiss()
                                mActionMode?.finish()
                            }.create().show()
                    }
                    true
                }
                else -> false
            }
        }

        // Called when the user exits the action mode
        override fun onDestroyActionMode(mode: ActionMode) {
            // mActionMode is cleared before closeAction runs, so its mActionMode?.finish() is
            // skipped instead of finishing the mode that is already being destroyed.
            mActionMode = null
            isMultiSelect = false
            closeAction()
        }
    }

    // Toggles one note and sets the action-mode title to the count of selected notes, or to an
    // empty title when none remain; for example selecting a third note of five gives "3", and
    // unselecting the only selected note gives "".
    fun selectMultiple(bean: Note) {
        bean.isSelected = !bean.isSelected
        mActionMode?.let {
            val title = bean.takeIf { notesList.any { it.isSelected } }
                ?.let { notesList.filter { it.isSelected }.size.toString() } ?: ""

            mActionMode?.setTitle(title)
        }
        notesAdapter.notifyDataSetChanged()
    }

    // Leaves multi-select: shows the add button again, ends the action mode if one is open, and
    // clears every selection flag.
    fun closeAction() {
        fab.visible()
        mActionMode?.finish()
        notesList.forEach { it.isSelected = false }
        notesAdapter.notifyDataSetChanged()
    }

    // Asks for the stored password; action 1 opens the tapped note and any other value deletes all
    // selected notes, protected ones included. A wrong entry only shows a toast and does neither.
    fun passwordDialog(action: Int) {
        val dialogView = View.inflate(mContext, R.layout.dialog_password, null)
        val dialog = AlertDialog.Builder(mContext).setCancelable(true)
            .setTitle(getString(R.string.enter_password)).setView(dialogView)
            .setPositiveButton(R.string.submit, { di, _ ->
                val etPassword = dialogView.findViewById<AppCompatEditText>(R.id.etPassword)
                if (etPassword.text.toString() == Prefs(mContext).password) {
                    if (action == 1) {
                        showInterstitial()
                        pendingAction = -3
                    } else
                        delete(true)
                    di.dismiss()
                } else toast("Wrong password!")

            })
            .setNegativeButton(android.R.string.cancel) { di, _ ->
                di.dismiss()
                closeAction()
            }
            .setNeutralButton(R.string.forgot_password) { di, _ ->
                di.dismiss()
                // Recovery starts from here, and the selection is cleared at the same time.
                forgotDialog()
                closeAction()
            }.create()
        dialog.show()
    }

    // Password recovery: the user picks a security question and types the answer, and both the
    // question position and the answer must equal those stored in Prefs before resetPasswordDialog
    // opens.
    private fun forgotDialog() {
        // Spinner position of the chosen question, updated by the listener below; it starts at the
        // first question.
        var index = 0
        val dialogView = View.inflate(mContext, R.layout.dialog_forgot, null)
        val listArray = resources.getStringArray(R.array.security_questions)
        val list = listArray.asList()
        val spinner = dialogView.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = ArrayAdapter(mContext, android.R.layout.simple_list_item_1, list)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                index = position
            }

        }
        val dialog = AlertDialog.Builder(mContext).setCancelable(true)
            .setTitle(getString(R.string.enter_password)).setView(dialogView)
            .setPositiveButton(R.string.submit, { di, _ ->
                val etAnswer = dialogView.findViewById<AppCompatEditText>(R.id.etAnswer)
                if (Prefs(mContext).questionIndex == index && Prefs(mContext).answer == etAnswer.text.toString()) {
                    resetPasswordDialog()
                    di.dismiss()
                } else {
                    // A failed match clears the answer field so the user can try again.
                    etAnswer.text?.clear()
                    toast("Identity not matched.")
                }
            })
            .setNegativeButton(android.R.string.cancel) { di, _ ->
                di.dismiss()
            }
            .create()
        dialog.show()
    }

    // Lets the user set a new password together with a new security question and answer; all three
    // are written to Prefs only after the checks below pass.
    private fun resetPasswordDialog() {
        var index = 0
        val dialogView = View.inflate(mContext, R.layout.password_layout, null)
        val listArray = resources.getStringArray(R.array.security_questions)
        val list = listArray.asList()
        val spinner = dialogView.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = ArrayAdapter(mContext, android.R.layout.simple_list_item_1, list)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                index = position
            }

        }
        val dialog = AlertDialog.Builder(mContext).setCancelable(true)
            .setTitle(getString(R.string.enter_new_password)).setView(dialogView)
            .setPositiveButton(R.string.save, { di, _ ->
                val etPassword = dialogView.findViewById<AppCompatEditText>(R.id.etPassword)
                val etConfPassword = dialogView.findViewById<AppCompatEditText>(R.id.etConfPassword)
                val etAnswer = dialogView.findViewById<AppCompatEditText>(R.id.etAnswer)
                // A length above 3 means at least four characters; for example "abc" is refused
                // and "abcd" is accepted, provided the confirmation matches.
                if (etPassword.text.toString().length > 3) {
                    if (etPassword.text.toString() == etConfPassword.text.toString()) {
                        Prefs(mContext).password = etPassword.string()
                        Prefs(mContext).questionIndex = index
                        Prefs(mContext).answer = etAnswer.string()
                        di.dismiss()
                        toast("Your password is reset successfully.")
                    } else
                        toast("Password not matched.")

                } else
                    toast("Please enter at least 4 characters.")
            })
            .setNegativeButton(android.R.string.cancel) { di, _ ->
                di.dismiss()
            }
            .create()
        dialog.show()
    }

    // Deletes selected notes from the database and from notesList; with deleteAll false only notes
    // whose isProtected is "0" go, so with three selected of which one is protected, two are
    // removed. The filter builds a separate list first, which lets the loop remove items from
    // notesList without changing the list being walked.
    fun delete(deleteAll: Boolean) {
        (if (deleteAll) notesList.filter { it.isSelected } else notesList.filter { it.isSelected && it.isProtected == "0" }).forEach {
            database.deleteMyNotes(it.id.toString())
            notesList.remove(it)
        }
        notesAdapter.addList(notesList)
        // Selection mode ends after deleting, whether or not every selected note was removed.
        closeAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result carrying a Note extra is handled, whatever its request or result code;
        // results without it change nothing.
        if (data != null && data.hasExtra(Note::class.java.name)) {
            note = data.getSerializableExtra(Note::class.java.name) as Note
            // An id of 0 marks a note that has no database row yet, so it is inserted; any other
            // id updates the existing row.
            if (note?.id == 0) {
                database.insertNotes(note?.title, note?.date, note?.remarks, note?.isProtected)
                toast("Notes saved successfully!!")
            } else {
                database.updateNotes(
                    note?.id,
                    note?.title,
                    note?.date,
                    note?.remarks,
                    note?.isProtected
                )
                toast("Notes updated successfully!!")
            }

            // Reloading from the database picks up the id given to a newly inserted note.
            getAllNotes()
        }
    }

    // Runs the step recorded in pendingAction; for -1 or any other value it does nothing.
    private fun work() {
        when (pendingAction) {
            -2 -> startActivityForResult(
                Intent(
                    mContext,
                    NewNotesActivity::class.java
                ), 111
            )
            -3 -> startActivityForResult(
                Intent(mContext, NewNotesActivity::class.java).putExtra(
                    Note::class.java.name,
                    note
                ), 111
            )
            -4 -> exitDialog()
        }
    }

    override fun onBackPressed() {
        // The back press is deferred like the other actions; the exit dialog appears only after
        // the ad finishes.
        pendingAction = -4
        showInterstitial()
    }

    override fun onResume() {
        super.onResume()
        // The listener is set on every resume so the ad callbacks reach this activity; after
        // work() runs, pendingAction is reset to -1 so a later ad event does not repeat the step.
        AdsManager.setListener(object : AdsManager.OnAdShown {
            override fun onLoaded() {

            }

            override fun onClosed() {
                work()
                pendingAction = -1
            }

            override fun onFailed() {
                work()
                pendingAction = -1
            }
        })
    }

    private fun exitDialog() {
        AlertDialog.Builder(mContext).setCancelable(true)
            .setMessage(getString(R.string.msg_exit))
            .setPositiveButton(android.R.string.yes) { di, _ ->
                di.dismiss()
                // super.onBackPressed runs the default back behaviour directly, bypassing this
                // class's override, which would otherwise show the ad and this dialog again.
                super.onBackPressed()
            }.setNegativeButton(android.R.string.no) { di, _ ->
                di.cancel()
            }.setNeutralButton(R.string.rate) { di, _ ->
                di.cancel()
                openPlayStore("")
            }.create().show()
    }

}
