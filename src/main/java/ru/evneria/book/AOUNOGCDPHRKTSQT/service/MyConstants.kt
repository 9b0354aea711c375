/*
 * Holds the app's shared constants and its process-wide mutable state: server paths built from one
 * base address, preference keys for the catbookspref file, ad unit ids, and top-level vars for
 * reader position, page counts, screen size and font choice. The vars live only in memory, so they
 * return to these initial values whenever the process restarts unless code elsewhere restores
 * them.
 */
package ru.evneria.book.AOUNOGCDPHRKTSQT.service

import com.google.android.gms.ads.interstitial.InterstitialAd

//constants
const val VIRENTER = "http://library.example/"
/**
 * Every server path is concatenated at compile time from VIRENTER, so changing that base moves all
 * of them.
 */
const val LOAD_DATA_BOOK_URL = VIRENTER + "content/"
const val CATALOG_URL = VIRENTER + "appscripts/appcollection.php?c="
const val DOMEN =
    "http://www.library.example/allappscripts/newbook/"
const val MARK = "markcheck.php"
const val POLITIC = VIRENTER + "politic.php"

const val APP_PREFERENCES_SHOWCATALOG = "showcatalog"
const val APP_PREFERENCES = "catbookspref"
const val APP_PREFERENCES_REWARDED_TIME = "rewarded_time"
const val LINK1 = "meterclick.php?type=1"
const val LINK2 = "meterclick.php?type=2"
/**
 * Durations are in seconds: 86400 is one day and 604800 is 7 × 86400.
 */
const val oneDay: Long = 86400
const val sevenDays: Long = 604800
const val LINK_PUBLISH =
    "https://play.google.com/store/apps/developer?id=Sample+Publisher"

const val AD_UNIT_ID="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
const val AD_REWARDED_ID="ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY"

//variables
var formattedDate: String? = null
var adWasLoaded = false
var numPages = 0
var curPage = 0
var subPart = 0
var mInterstitialAd: InterstitialAd? = null

//book variables
var bookId = ""
var authorId = ""
var bookCover = ""
const val APP_PREFERENCES_POS = "position"
const val APP_PREFERENCES_MARK = "mark"
var currentChapter = 0
val subPartConst = 3
var screenWidth = 0
var screenHeight = 0
var countPages = false
val ARGUMENT_PAGE_NUMBER = "arg_page_number"
const val APP_PREFERENCES_SORTCATALOG = "sortcatalog"
var connectInternet = true
const val APP_PREFERENCES_PREVIOUSCONNECT = "previousconnect"

//app preferences
const val APP_PREFERENCES_INSTALLED = "installed"
const val APP_PREFERENCES_FONTSIZEINDEX = "fontsizeindex"
const val APP_PREFERENCES_REWARDED_OK = "rewarded_ok"
var switchDayNight = 0
/**
 * These are the allowed font sizes, and indexSizeFont picks one; the default index 2 gives 20, and
 * valid indices run from 0 to 12.
 */
val fontSize = intArrayOf(16, 18, 20, 22, 24, 26, 28, 30, 32, 36, 38, 40, 42)
var indexSizeFont = 2
