// Stand-in for the Material FloatingActionButton, which no registry here serves: a plain
// ImageButton subclass.
package com.google.android.material.floatingactionbutton

import android.content.Context
import android.widget.ImageButton

open class FloatingActionButton(context: Context) : ImageButton(context)
