// Stand-in for the Material ChipGroup, which no registry here serves: a plain ViewGroup subclass.
package com.google.android.material.chip

import android.content.Context
import android.widget.LinearLayout

open class ChipGroup(context: Context) : LinearLayout(context)
