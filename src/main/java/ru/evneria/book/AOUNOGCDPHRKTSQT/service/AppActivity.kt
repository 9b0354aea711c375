package ru.evneria.book.AOUNOGCDPHRKTSQT.service

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of every screen of the app.
 */
open class AppActivity : AppCompatActivity()
