package com.evmeren.Droplet.UI

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ScaleXSpan
import android.util.AttributeSet

class CodeEntryEditText : TextInputEditText {
    private var scaleX = 1f
    // Set by the base constructor's setText call; an initializer would run after it and wipe it.
    private lateinit var originalText: SpannableStringBuilder

    constructor (context: Context) : super(context)
    constructor (context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        readAttributes(context, attributeSet)
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // Keeps the unspaced text, which getUnspacedText() returns and the cursor clamp uses.
        originalText = SpannableStringBuilder(text)
        val spacedText = spaceOut(text)
        super.setText(spacedText, BufferType.SPANNABLE)
    }


    // Every two is a space. Don't allow the cursor to be before the first or after the last
    override fun setSelection(index: Int) {
        // After the n-th character of the unspaced text, the cursor sits at n*2-1 in the spaced
        // text. For "1234" (shown "1 2 3 4"), index 2 gives 3. The result is clamped to 0..7.
        super.setSelection(
                Math.min(Math.max((index * 2) - 1, 0), Math.max((originalText.length * 2) - 1 , 0))
        )
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // Any selection change moves the cursor after the last character, counted without spaces
        // or dashes.
        setSelection(originalText.toString().replace(" ", "").replace("-", "").length)
    }

    fun spaceOut(sequence: CharSequence?) : SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        sequence?.let {
            val length = it.length
            builder.apply {
                var index = -1
                // Every character but the last is followed by a space, so "123" becomes "1 2 3".
                // Each space gets a ScaleXSpan: after the increment, index points at the space
                // just appended.
                for (i in 0 until length - 1) {
                    append(it[i])
                    append(" ")
                    index += 2
                    setSpan(ScaleXSpan(scaleX), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                if (length != 0) {
                    append(it[length - 1])
                }
            }
        }
        
        return builder
    }

    fun getUnspacedText() : Editable {
        return originalText
    }

    // No custom attributes are read at the moment.
    fun readAttributes(context: Context, attrs: AttributeSet) {
    }
}
