/*
 * Activity that hosts the welcome tour. It sets the activity_tour layout and asks TourComponent to
 * add the tour fragment. It also passes instance-state saving and restoring through
 * TourComponent's saveTourState and restoreTourState. buildTourFragment supplies a
 * WelcomeTourFragment created with false.
 */
package net.bririvex.nomad.tour

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.bririvex.nomad.R
import net.bririvex.nomad.login.tour.WelcomeTourFragment

class WelcomeTourWrapperActivity : AppCompatActivity(), TourComponent {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tour)
        addTourFragment(supportFragmentManager)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Runs after super, so the tour state is written into the same bundle the activity saves.
        saveTourState(outState, supportFragmentManager)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        restoreTourState(savedInstanceState, supportFragmentManager)
    }

    override fun buildTourFragment(): WelcomeTourFragment {
        return WelcomeTourFragment.newInstance(false)
    }
}
