/*
 * A list adapter that shows one of two announcement sections, new or previously read, taken from a
 * map keyed by localized header strings. The caller swaps in the map and sets a per-section loaded
 * flag through the set…Loaded methods, resets the flags with onDataLoading, and picks the section
 * with the switch methods; each of these calls notifyDataSetChanged. An empty section still
 * reports one row, which shows a progress bar until that section's flag is true and an empty-state
 * message after. Announcement rows get text, a tint and visibilities, plus button listeners that
 * forward to the presenter, which clear() drops so later clicks do nothing.
 */
package net.bririvex.nomad.account.announcements

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import net.bririvex.nomad.R
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.data.api.retrofit.models.notification.Announcement

class AnnouncementsAdapter(fContext: Context, private val fInflater: LayoutInflater, private var fAnnouncementsMap: HashMap<String, MutableList<Announcement>>,
                           private var fPresenter: AccountContracts.AnnouncementsContract.Presenter?) : BaseAdapter() {
    /**
     * Map keys must equal these localized strings: index 0 is the new section and index 1 the read
     * one. A map keyed any other way shows only placeholder rows.
     */
    private val fHeadersList: List<String> = listOf(fContext.getString(R.string.new_notifications_header), fContext.getString(R.string.previous_notifications_header))
    /**
     * Indexed the same way as fHeadersList and chosen by emptyViewText.
     */
    private val fEmptyViewLabels: List<String> = listOf(fContext.getString(R.string.no_new_announcements_message), fContext.getString(R.string.no_read_announcements_message))
    /**
     * Per-section flags: while false, an empty section shows a spinner; once true, it shows the
     * empty message.
     */
    private var fNewAnnouncementsLoaded: Boolean = false
    private var fOldAnnouncementsLoaded: Boolean = false
    /**
     * Selects the section that getCount, getItem and all row styling read.
     */
    private var fIsInNewAnnouncementsSection: Boolean = true

    private val emptyViewText: String
        get() = fEmptyViewLabels[if (fIsInNewAnnouncementsSection) 0 else 1]

    fun switchToNewAnnouncementsSection() {
        fIsInNewAnnouncementsSection = true
        notifyDataSetChanged()
    }

    fun switchToOldAnnouncementsSection() {
        fIsInNewAnnouncementsSection = false
        notifyDataSetChanged()
    }

    /**
     * Only the flags are reset and the map is kept, so existing rows stay visible while empty
     * sections go back to spinners.
     */
    fun onDataLoading() {
        fNewAnnouncementsLoaded = false
        fOldAnnouncementsLoaded = false
        notifyDataSetChanged()
    }

    /**
     * The whole map is replaced, not just the read list, so the caller must pass a map that holds
     * both sections.
     */
    fun setOldAnnouncementsLoaded(oldAnnouncementLoaded: Boolean, announcementsMap: HashMap<String, MutableList<Announcement>>) {
        fOldAnnouncementsLoaded = oldAnnouncementLoaded
        fAnnouncementsMap = announcementsMap
        notifyDataSetChanged()
    }

    fun setNewAnnouncementsLoaded(newAnnouncementLoaded: Boolean, announcementsMap: HashMap<String, MutableList<Announcement>>) {
        fNewAnnouncementsLoaded = newAnnouncementLoaded
        fAnnouncementsMap = announcementsMap
        notifyDataSetChanged()
    }

    /**
     * Listeners already bound use a safe call on fPresenter, so clicks after this are ignored.
     */
    fun clear() {
        fPresenter = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var lconvertView = convertView

        if (lconvertView == null) lconvertView = fInflater.inflate(R.layout.announcements_listviewitem, null)

        // A null item marks the placeholder row, meaning the section list is missing or the
        // position is out of range.
        val lItem = getItem(position)
        if (lItem == null) setupEmptyView(lconvertView)
        else setupAnnouncementView(lconvertView, lItem)

        return lconvertView!!
    }

    override fun getItem(position: Int): Announcement? {
        // Any exception becomes null. For example, with an empty new list getCount returns 1,
        // getItem(0) throws IndexOutOfBounds and yields null, and getView draws the placeholder.
        return try {
            if (fIsInNewAnnouncementsSection) fAnnouncementsMap[fHeadersList[0]]?.get(position)
            else fAnnouncementsMap[fHeadersList[1]]?.get(position)
        } catch (pException: Exception) {
            null
        }

    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // An empty section still shows one row for the progress bar or the empty message
    override fun getCount(): Int {
        var lNotificationsList: List<Announcement>?
        lNotificationsList = if (fIsInNewAnnouncementsSection) fAnnouncementsMap[fHeadersList[0]]
        else fAnnouncementsMap[fHeadersList[1]]

        // Turns a missing list into an empty one, so one check covers both cases.
        if (lNotificationsList == null || lNotificationsList.isEmpty()) lNotificationsList = mutableListOf()

        // For example, 3 announcements give 3 rows and none gives 1 placeholder row.
        return if (lNotificationsList.isEmpty()) 1 else lNotificationsList.size
    }

    private fun setupEmptyView(lconvertView: View?) {
        //Card Layout
        val lAnnouncementLayout = lconvertView!!.findViewById<ViewGroup>(R.id.announcement_item_layout)
        // A recycled view may have shown an announcement card, so every part's visibility is set
        // again here.
        lAnnouncementLayout.visibility = View.INVISIBLE

        val lProgressBar = lconvertView.findViewById<ProgressBar>(R.id.announcement_progress_bar)
        lProgressBar.visibility = View.VISIBLE
        lconvertView.findViewById<ViewGroup>(R.id.emptyViewLayout).visibility = View.INVISIBLE

        // Once the current section has finished loading, the empty-state message replaces the
        // spinner.
        if (isDataLoaded) {
            lProgressBar.visibility = View.INVISIBLE

            val lEmptyView = lconvertView.findViewById<ViewGroup>(R.id.emptyViewLayout)
            lEmptyView.visibility = View.VISIBLE
            val lEmptyViewTextView = lconvertView.findViewById<TextView>(R.id.emptyView)
            lEmptyViewTextView.text = emptyViewText
        }
    }

    private val isDataLoaded: Boolean
        get() = if (fIsInNewAnnouncementsSection) fNewAnnouncementsLoaded else fOldAnnouncementsLoaded

    private fun setupAnnouncementView(pConvertView: View?, pItem: Announcement) {
        val lAnnouncementCode = pItem.code
        val lAnnouncementString = pItem.settings.description

        setupText(pConvertView!!, lAnnouncementCode, lAnnouncementString)

        setupBorderColor(pConvertView)

        setupVisibilities(pConvertView)

        setupButtonsClickListeners(pConvertView, pItem)
    }

    private fun setupText(pConvertView: View, pAnnouncementCode: String, pAnnouncementString: String) {
        // The code "PHOTOGRAM_JOB" turns the button pair from No/Yes into Dismiss/Learn more.
        val isPhotogramFeature = pAnnouncementCode == "PHOTOGRAM_JOB"

        pConvertView.findViewById<Button>(R.id.announcementsCancelButton).text = pConvertView.resources
                .getString(if (isPhotogramFeature) R.string.notifications_dismiss else R.string.dialog_no)
        pConvertView.findViewById<Button>(R.id.announcementsOkButton).text = pConvertView.resources
                .getString(if (isPhotogramFeature) R.string.announcements_learn_more else R.string.dialog_yes)
        pConvertView.findViewById<TextView>(R.id.announcementText).text = pAnnouncementString
    }

    private fun setupButtonsClickListeners(pConvertView: View, pItem: Announcement) {
        // Each bind replaces the listeners of a recycled view, so a click acts on the announcement
        // it currently shows.
        pConvertView.findViewById<Button>(R.id.announcementsOkButton).setOnClickListener { fPresenter?.executeActionForAnnouncement(pItem) }
        pConvertView.findViewById<Button>(R.id.announcementsCancelButton).setOnClickListener { fPresenter?.dismissAnnouncements(pItem) }
    }

    private fun setupVisibilities(pConvertView: View) {
        val layout = pConvertView.findViewById<ViewGroup>(R.id.announcement_item_layout)
        layout.visibility = View.VISIBLE

        val lProgressBar = pConvertView.findViewById<ProgressBar>(R.id.announcement_progress_bar)
        lProgressBar.visibility = View.INVISIBLE

        val lEmptyView = pConvertView.findViewById<ViewGroup>(R.id.emptyViewLayout)
        lEmptyView.visibility = View.INVISIBLE

        val cancelButton = pConvertView.findViewById<Button>(R.id.announcementsCancelButton)
        // GONE removes the cancel button from the layout in the read section, leaving only the OK
        // button.
        cancelButton.visibility = if (fIsInNewAnnouncementsSection) View.VISIBLE else View.GONE
    }

    private fun setupBorderColor(pConvertView: View) {
        // New announcements take the accent color; read ones are tinted light grey.
        if (fIsInNewAnnouncementsSection) setColorFilters(pConvertView, R.color.VWVersionColor)
        else setColorFilters(pConvertView, R.color.light_grey)
    }

    private fun setColorFilters(pConvertView: View, pColorId: Int) {
        val lColorFilterMode = PorterDuff.Mode.SRC_ATOP
        // Turns the color resource id into the ARGB value used by both filters and the separator.
        val color = pConvertView.resources.getColor(pColorId)

        val layout = pConvertView.findViewById<ViewGroup>(R.id.announcement_item_layout)
        // SRC_ATOP tints only the pixels the background already draws, so its shape and
        // transparency are kept.
        layout.background.setColorFilter(color, lColorFilterMode)

        val separator = pConvertView.findViewById<View>(R.id.separator)
        separator.setBackgroundColor(color)

        val icon = pConvertView.findViewById<ImageView>(R.id.notification_icon)
        icon.setColorFilter(color, lColorFilterMode)
    }
}
