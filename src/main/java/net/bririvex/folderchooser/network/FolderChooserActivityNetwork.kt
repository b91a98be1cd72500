/*
 * Network-backed folder chooser screen that switches its UI between online and offline modes,
 * driven by the view model's connectivity LiveData. Resuming tells the view model it is active and
 * starts observing, and stopping reports it inactive. Offline disables the select button,
 * navigation and breadcrumbs, hides the list, the no-subfolders text and the spinner, and shows
 * the offline empty layout. Online reverses this, then either re-renders held data or subscribes
 * to the roots provider.
 */
package net.bririvex.folderchooser.network

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import net.bririvex.folderchooser.R
import net.bririvex.folderchooser.presenter.FolderChooserViewModelNetwork
import net.bririvex.folderchooser.ui.FolderChooserActivityBase
import net.bririvex.widgets.BreadcrumbBar
import net.bririvex.widgets.emptylayout.EmptyLayout
import net.bririvex.widgets.navigationdropdown.NavigationView

class FolderChooserActivityNetwork : FolderChooserActivityBase<FolderChooserViewModelNetwork>() {

	override val viewModel: FolderChooserViewModelNetwork by lazy {
		ViewModelProviders.of(this).get(FolderChooserViewModelNetwork::class.java)
	}

	/**
	 * A null state matches neither branch, so the UI stays unchanged until a real value arrives.
	 */
	private val connectivityObserver = Observer<ConnectivityState?> {
		when (it) {
			ConnectivityState.ONLINE -> {
				onOnline()
			}
			ConnectivityState.OFFLINE -> {
				onOffline()
			}
		}
	}

	override fun onBackPressed() {
		// While offline, back goes to the base's generic handler instead of its normal back
		// override.
		if (viewModel.connectivityState.value == ConnectivityState.OFFLINE) {
			super.genericOnBackPressed()
		} else {
			super.onBackPressed()
		}
	}

	override fun onResume() {
		super.onResume()
		viewModel.onViewActive()
		// LiveData delivers its latest value once this owner is active, so the UI switches to the
		// current mode right after resuming.
		viewModel.connectivityState.observe(this, connectivityObserver)
	}

	override fun onStop() {
		super.onStop()
		viewModel.onViewInactive()
	}

	override fun init(firstRun: Boolean) {
		// firstRun is ignored here, and data loading waits until connectivity reports online.
		super.initUIFromExistingState()
	}

	private fun onNetworkAvailable() {
		// Re-renders from held state if the data-dependent views exist, otherwise subscribes to
		// fetch the roots first.
		if (isDataDependentUiInitialized()) {
			super.renderUIFromCurrentState()
		} else {
			super.subscribeRootsProvider()
		}
	}

	private fun onOffline() {
		disableClickableUi()
		hideNetworkConnectedUi()
		val emptyLayout = findViewById<EmptyLayout>(R.id.emptyView)
		emptyLayout.setOfflineMode()
		emptyLayout.hideText()
		emptyLayout.visibility = View.VISIBLE
	}

	private fun onOnline() {
		enableClickableUi()
		// Only the list is shown again, while the no-subfolders text and spinner keep the hidden
		// state set offline.
		showNetworkConnectedUi()
		findViewById<EmptyLayout>(R.id.emptyView).visibility = View.GONE
		onNetworkAvailable()
	}

	private fun enableClickableUi() {
		changeEnableClickableUi(true)
	}

	private fun disableClickableUi() {
		changeEnableClickableUi(false)
	}

	private fun changeEnableClickableUi(isClickable: Boolean) {
		findViewById<Button>(R.id.buttonSelect).apply {
			this.isEnabled = isClickable
			this.alpha = calculateNewAlpha(isClickable)
		}
		findViewById<NavigationView>(R.id.navigationView).isEnabled = isClickable
		findViewById<BreadcrumbBar>(R.id.breadcrumbBar).isEnabled = isClickable
	}

	private fun showNetworkConnectedUi() {
		findViewById<RecyclerView>(R.id.chooser_recycler_view).visibility = View.VISIBLE
	}

	private fun hideNetworkConnectedUi() {
		changeVisibilityOfNetworkConnectedUi(View.GONE)
	}

	private fun changeVisibilityOfNetworkConnectedUi(visibility: Int) {
		findViewById<RecyclerView>(R.id.chooser_recycler_view).visibility = visibility
		findViewById<TextView>(R.id.no_subfolders_found).visibility = visibility
		findViewById<ProgressBar>(R.id.progressBar_cyclic).visibility = visibility
	}

	private fun calculateNewAlpha(isClickable: Boolean): Float {
		// A disabled button is dimmed to half opacity, so false gives 0.5f and true gives 1f.
		return if (isClickable) 1f else 0.5f
	}
}
