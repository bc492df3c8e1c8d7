// Stand-in for the lapism SearchView library's search bar: a logo beside a text field whose
// search action (IME action or Enter) submits the query and whose typing reports each change.
package com.lapism.searchview.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.lapism.searchview.Search

class SearchBar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val logo = ImageView(context)
    val text = EditText(context)
    private var listener: Search.OnQueryTextListener? = null

    var hint: CharSequence?
        get() = text.hint
        set(value) { text.hint = value }

    init {
        addView(logo)
        addView(text, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        text.isSingleLine = true
        text.imeOptions = EditorInfo.IME_ACTION_SEARCH
        text.setOnEditorActionListener { _, actionId, event ->
            val submit = actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            submit && listener?.onQueryTextSubmit(text.text) == true
        }
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listener?.onQueryTextChange(s)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    fun setLogoIcon(resource: Int) = logo.setImageResource(resource)

    fun setOnQueryTextListener(listener: Search.OnQueryTextListener) {
        this.listener = listener
    }
}
