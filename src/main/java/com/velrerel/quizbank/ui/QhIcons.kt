/*
 * Maps readable icon names to drawable resource ids and draws any of them through one composable,
 * so screens pick an icon by name from QhIcons and pass its id to QhIcon. The registry holds plain
 * Int ids, read when the object is first used. QhIcon turns the id into a painter, fixes it to a
 * square of the given size and tints it with the given colour or, by default, the surrounding
 * content colour. Icons are drawn with no content description, so accessibility services skip them
 * and any meaning must come from nearby text.
 */
package com.velrerel.quizbank.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.velrerel.quizbank.R

/**
 * Icon registry — name → `R.drawable.*`. Reference icons through this
 * registry via [QhIcon].
 */
object QhIcons {
    /**
     * Each property name is the PascalCase form of the drawable's suffix after qh_ic_ (x_circle
     * becomes XCircle), and entries are kept in alphabetical order; a new entry needs a matching
     * drawable, since an unknown R.drawable name fails to compile.
     */
    val Alert = R.drawable.qh_ic_alert
    val Anchor = R.drawable.qh_ic_anchor
    val Badge = R.drawable.qh_ic_badge
    val Banknote = R.drawable.qh_ic_banknote
    val Book = R.drawable.qh_ic_book
    val BookOpen = R.drawable.qh_ic_book_open
    val Bookmark = R.drawable.qh_ic_bookmark
    val Calendar = R.drawable.qh_ic_calendar
    val Cap = R.drawable.qh_ic_cap
    val Card = R.drawable.qh_ic_card
    val Chart = R.drawable.qh_ic_chart
    val Check = R.drawable.qh_ic_check
    val CheckCircle = R.drawable.qh_ic_check_circle
    val Chevron = R.drawable.qh_ic_chevron
    val Circle = R.drawable.qh_ic_circle
    val Clipboard = R.drawable.qh_ic_clipboard
    val Close = R.drawable.qh_ic_close
    val Cog = R.drawable.qh_ic_cog
    val Coins = R.drawable.qh_ic_coins
    val Compass = R.drawable.qh_ic_compass
    val Container = R.drawable.qh_ic_container
    val Copy = R.drawable.qh_ic_copy
    val Crown = R.drawable.qh_ic_crown
    val Download = R.drawable.qh_ic_download
    val DraftingCompass = R.drawable.qh_ic_drafting_compass
    val Edit = R.drawable.qh_ic_edit
    val Eye = R.drawable.qh_ic_eye
    val File = R.drawable.qh_ic_file
    val Flag = R.drawable.qh_ic_flag
    val Flame = R.drawable.qh_ic_flame
    val Folder = R.drawable.qh_ic_folder
    val Gauge = R.drawable.qh_ic_gauge
    val Gift = R.drawable.qh_ic_gift
    val Globe = R.drawable.qh_ic_globe
    val Headphones = R.drawable.qh_ic_headphones
    val Layers = R.drawable.qh_ic_layers
    val Library = R.drawable.qh_ic_library
    val Lifebuoy = R.drawable.qh_ic_lifebuoy
    val Lightbulb = R.drawable.qh_ic_lightbulb
    val Link = R.drawable.qh_ic_link
    val Lock = R.drawable.qh_ic_lock
    val Logout = R.drawable.qh_ic_logout
    val Mail = R.drawable.qh_ic_mail
    val Map = R.drawable.qh_ic_map
    val Medal = R.drawable.qh_ic_medal
    val Message = R.drawable.qh_ic_message
    val Messages = R.drawable.qh_ic_messages
    val Mic = R.drawable.qh_ic_mic
    val Moon = R.drawable.qh_ic_moon
    val Navigation = R.drawable.qh_ic_navigation
    val Notebook = R.drawable.qh_ic_notebook
    val Package = R.drawable.qh_ic_package
    val Party = R.drawable.qh_ic_party
    val Pencil = R.drawable.qh_ic_pencil
    val Phone = R.drawable.qh_ic_phone
    val Printer = R.drawable.qh_ic_printer
    val Radio = R.drawable.qh_ic_radio
    val RadioTower = R.drawable.qh_ic_radio_tower
    val Refresh = R.drawable.qh_ic_refresh
    val Rocket = R.drawable.qh_ic_rocket
    val Route = R.drawable.qh_ic_route
    val Ruler = R.drawable.qh_ic_ruler
    val Sailboat = R.drawable.qh_ic_sailboat
    val Scroll = R.drawable.qh_ic_scroll
    val Search = R.drawable.qh_ic_search
    val Settings = R.drawable.qh_ic_settings
    val Share = R.drawable.qh_ic_share
    val Shield = R.drawable.qh_ic_shield
    val Ship = R.drawable.qh_ic_ship
    val ShipWheel = R.drawable.qh_ic_ship_wheel
    val Star = R.drawable.qh_ic_star
    val Sun = R.drawable.qh_ic_sun
    val Target = R.drawable.qh_ic_target
    val Ticket = R.drawable.qh_ic_ticket
    val Timer = R.drawable.qh_ic_timer
    val Trash = R.drawable.qh_ic_trash
    val Trending = R.drawable.qh_ic_trending
    val Trophy = R.drawable.qh_ic_trophy
    val User = R.drawable.qh_ic_user
    val Users = R.drawable.qh_ic_users
    val Volume = R.drawable.qh_ic_volume
    val Waves = R.drawable.qh_ic_waves
    val Wind = R.drawable.qh_ic_wind
    val Wrench = R.drawable.qh_ic_wrench
    val XCircle = R.drawable.qh_ic_x_circle
    /**
     * Last entry alphabetically; new icons go in their sorted place, not simply at the end.
     */
    val Zap = R.drawable.qh_ic_zap
}

/** Icon component: one drawable id + one size + one color. */
@Composable
fun QhIcon(
    @DrawableRes resId: Int,
    size: Dp = IconSize.Normal,
    tint: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes before the size, so padding or click handling it adds sits
    // outside the icon box, and a size already set in that modifier constrains and takes
    // precedence over the size argument. The tint recolours the whole painter, so multicolour
    // drawables render in one colour unless tint is Color.Unspecified.
    Icon(
        painter = painterResource(resId),
        contentDescription = null, // decorative
        modifier = modifier.size(size),
        tint = tint,
    )
}
