// Stand-in for the Material Chip, which no registry here serves: a plain CheckBox subclass.
package com.google.android.material.chip

import android.content.Context
import android.widget.CheckBox

open class Chip(context: Context) : CheckBox(context)
