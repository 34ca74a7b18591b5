/*
 * Editor screen for one note: it takes an optional Note from the launching intent, lets the user
 * edit title and body, and returns a freshly built Note with RESULT_OK. Both the incoming and the
 * outgoing extra are keyed by Note's class name. Lock state lives in the string isLocked, is
 * toggled through the options menu and is copied into isProtected on save. Locking needs a stored
 * password; with none, a menu tap opens a confirmation, then a password dialog whose success
 * stores the credentials and locks the note. Pressing back saves if either field has text.
 */
package com.belrivan.notes.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.AppCompatEditText
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.belrivan.notes.R
import com.belrivan.notes.utils.Note
import com.belrivan.notes.utils.Prefs
import com.belrivan.notes.utils.currentFormattedDate
import com.belrivan.notes.utils.string
import com.belrivan.notes.utils.toast
import kotlinx.android.synthetic.main.activity_new_notes.*

class NewNotesActivity : BaseActivity() {

    // Incoming note; save reads only its id and builds a new Note for the rest.
    var note: Note? = null
    // "1" means locked and "0" unlocked; the menu visibility and save both read it.
    var isLocked = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_notes)

        mContext = this

        // ads
        adView

        // Get the note from the intent, or start a new one
        this.note = if (intent.hasExtra(Note::class.java.name)) {
            // The key is the fully qualified class name, the same key save uses for the result.
            intent.getSerializableExtra(Note::class.java.name) as Note
        } else {
            Note()
        }

        etTitle.setText(note?.title)
        etNote.setText(note?.remarks)
        // The Elvis default makes a missing note value count as unlocked.
        isLocked = note?.isProtected ?: "0"

        fab.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_save_black_24dp))
        fab.setOnClickListener {
            val titleLength = etTitle.string().length
            // Saving is refused only when title and body are both empty; either one alone is
            // enough.
            if (titleLength == 0) {
                if (etNote.string().isEmpty()) {
                    toast("Empty note cannot be saved.")
                    return@setOnClickListener
                }
            }

            save()
        }
    }

    /**
     * Returns the edited note to the caller and finishes.
     */
    private fun save() {
        val mIntent = Intent()
        val extra = Note::class.java.name
        val note = Note()
        // Keeps the caller's id so the result can be matched to an existing note; a new note gets
        // 0.
        note.id = this.note?.id ?: 0
        note.title = etTitle.string()
        note.remarks = etNote.string()
        // The date is replaced with the current one on every save, edits included.
        note.date = currentFormattedDate()
        note.isProtected = isLocked
        setResult(Activity.RESULT_OK, mIntent.putExtra(extra, note))
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val result = super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.display_menu, menu)
        return result
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val result = super.onPrepareOptionsMenu(menu)
        // Item ids name the current state, not the action: the lock item shows while locked and
        // tapping it unlocks, and the reverse holds for the unlock item.
        menu?.findItem(R.id.lock)?.isVisible = isLocked == "1"
        menu?.findItem(R.id.unlock)?.isVisible = isLocked == "0"
        return result
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val result = super.onOptionsItemSelected(item)

        // With no stored password, any item tap starts the password setup instead of toggling the
        // lock.
        if (Prefs(mContext).password.isEmpty()) {
            confirmationDialog()
        } else {
            when (item?.itemId) {
                R.id.lock -> unlock()
                R.id.unlock -> lock()
            }
        }

        invalidateOptionsMenu()
        return result
    }

    private fun lock() {
        isLocked = "1"
        invalidateOptionsMenu()
        toast("Locked")
    }

    private fun unlock() {
        isLocked = "0"
        invalidateOptionsMenu()
        toast("Unlocked")
    }

    /**
     * Asks for confirmation before setting a password.
     */
    private fun confirmationDialog() {
        AlertDialog.Builder(mContext)
                .setCancelable(true)
                .setTitle(getString(R.string.msg_sure_to_lock))
                .setPositiveButton(R.string.proceed) { di, _ ->
                    di.dismiss()
                    setPasswordDialog()
                }.setNegativeButton(android.R.string.cancel) { di, _ ->
                    di.dismiss()
                }.create().show()
    }

    /**
     * Lets the user set a password with a security question and answer.
     */
    private fun setPasswordDialog() {

        // Captured by the spinner listener and read when Save is tapped; it stays 0, the first
        // question, if no selection is reported.
        var questionIndex = 0
        val passwordView = View.inflate(mContext, R.layout.password_layout, null)

        val items = resources.getStringArray(R.array.security_questions)
        val questions = items.asList()

        val spinner = passwordView.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = ArrayAdapter(mContext, android.R.layout.simple_list_item_1, questions)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                questionIndex = position
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }

        AlertDialog.Builder(mContext)
                .setCancelable(true)
                .setTitle(getString(R.string.enter_new_password))
                .setView(passwordView)
                .setPositiveButton(R.string.save) { di, _ ->
                    val etNewPwd = passwordView.findViewById<AppCompatEditText>(R.id.etPassword)
                    val etConfNewPwd = passwordView.findViewById<AppCompatEditText>(R.id.etConfPassword)
                    val etAnswer = passwordView.findViewById<AppCompatEditText>(R.id.etAnswer)

                    // Greater than 3 means at least four characters: "abc" is rejected, "abcd"
                    // passes to the match check.
                    if (etNewPwd.text.toString().length > 3) {
                        if (etNewPwd.text.toString() == etConfNewPwd.text.toString()) {
                            // Password, question index and answer are stored as separate prefs;
                            // the answer is not validated and may be empty.
                            Prefs(mContext).password = etNewPwd.string()
                            Prefs(mContext).questionIndex = questionIndex
                            Prefs(mContext).answer = etAnswer.string()
                            di.dismiss()
                            // Locking right away completes the action the user started from the
                            // menu.
                            lock()
                            toast("Password saved successfully.")
                        } else {
                            toast("Password not matched.")
                        }
                    } else {
                        toast("Please enter at least 4 characters.")
                    }
                }.setNegativeButton(android.R.string.cancel) { di, _ ->
                    di.dismiss()
                }.create().show()
    }

    override fun onBackPressed() {
        // With both fields empty no result is set, so the caller receives the default canceled
        // result and the note is not returned.
        if (etTitle.string().isNotEmpty() || etNote.string().isNotEmpty()) save()
        super.onBackPressed()
    }
}
