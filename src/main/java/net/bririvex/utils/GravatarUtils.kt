/*
 * Fills ImageViews with round avatars. The avatar is either a text drawable coloured from a
 * string, a Gravatar image loaded by Picasso over an initials placeholder, or a status drawable
 * stacked on a circle. Colours come from a string hash cut to 24 bits, so one string always gets
 * one colour.
 */
package net.bririvex.utils

import net.bririvex.utils.StringExtensions.getFirstTwoInitials
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import com.amulyakhare.textdrawable.TextDrawable
import com.squareup.picasso.Picasso
import fr.tkeunebr.gravatar.Gravatar
import java.util.Locale
import net.bririvex.nomad.R
import net.bririvex.nomad.thumbnails.ThumbnailManager

object GravatarUtils {
    fun addStringToImageView(string: String, imageView: ImageView) {
        val stringColor = calculateColorFromString(string)
        imageView.setImageDrawable(TextDrawable.builder().buildRound(string, stringColor))
    }

    fun addGravatarToImageView(imageView: ImageView, email: String?, name: String?) {
        imageView.visibility = View.VISIBLE

        // A null e-mail gives a null URL. Otherwise the address is lowercased, force404 asks
        // Gravatar for a 404 instead of a default image, and 2048 pixels are requested.
        val gravatarUrl = email?.let {Gravatar.init().with(it.lowercase(Locale.getDefault())).force404().size(2048).build()  }
        val imagePlaceholder = buildPlaceholder(email, name)
        // When the name is empty or null and the e-mail is null, there is no placeholder and
        // nothing loads, though the view is already visible.
        imagePlaceholder?.let {
            Picasso.get()
                .load(gravatarUrl)
                .placeholder(it)
                .transform(ThumbnailManager.CircleTransform())
                .into(imageView)
        }
    }

    fun addDrawableToImageView(imageView: ImageView, drawableId: Int, context: Context) {
        imageView.visibility = View.VISIBLE

        val background = AppCompatResources.getDrawable(context, R.drawable.circle)
        val userStatusDrawable : Drawable? = AppCompatResources.getDrawable(context, drawableId)

        // The circle is drawn first, with the status drawable on top.
        val layerDrawable = LayerDrawable(arrayOf(background, userStatusDrawable))
        imageView.setImageDrawable(layerDrawable)
    }

    private fun buildPlaceholder(email: String?, name: String?): Drawable? {
        // Prefer the name; fall back to the e-mail when the name is empty
        val stringForColor = if (TextUtils.isEmpty(name)) email else name
        stringForColor?.let {
            val stringColor = calculateColorFromString(it)
            return TextDrawable.builder().buildRound(it.getFirstTwoInitials(), stringColor)

        }
        return null
    }

    private fun calculateColorFromString(stringForColor : String) : Int {
        val colorNo = getColorCode(stringForColor)
        // Keeps the low 24 bits as RGB, and "%06X" pads them to an opaque #RRGGBB; for example,
        // 0x12345678 gives #345678.
        val color = colorNo and 0x00FFFFFF
        val colorStringParsable = String.format("#%06X", color)
        return Color.parseColor(colorStringParsable)
    }

    // Same rolling hash as String.hashCode (hash * 31 + char)
    private fun getColorCode(string : String) : Int {
        var hash = 0
        for (chr in string) {
            // Shifting left by 5 and subtracting hash multiplies by 31, wrapping on overflow. For
            // "ab" this gives 97, then 3105, so the colour is #000C21.
            hash = hash.shl(5) - hash + chr.code
        }
        return hash
    }
}
