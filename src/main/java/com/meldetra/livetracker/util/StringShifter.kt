package com.meldetra.livetracker.util

class StringShifter{
    // Adds [shift] to the code of every character of [text]
    fun shiftChars(text:String,shift:Int):String{
        val shifted = StringBuilder()
        for (char in text) {
            // Char plus Int yields a Char, so 'a' with shift 2 becomes 'c'.
            shifted.append(char + shift)
        }
        return shifted.toString()
    }

}
