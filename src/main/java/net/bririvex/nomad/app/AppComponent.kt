/*
 * Dagger component built from AppModule that provides singleton-scoped bindings and injects
 * members into the application and three presenters.
 */
package net.bririvex.nomad.app

import android.app.Application
import dagger.Component
import javax.inject.Singleton
import net.bririvex.nomad.account.announcements.AnnouncementsPresenter
import net.bririvex.nomad.account.menu.MenuPresenter
import net.bririvex.nomad.main.NavigationBottomBarPresenter

@Component(modules = [AppModule::class])
@Singleton
interface AppComponent {

    fun inject(application: Application)
    /**
     * These overloads share one name; Dagger tells them apart by parameter type.
     */
    fun injectController(menuPresenter: MenuPresenter)
    fun injectController(announcementsPresenter: AnnouncementsPresenter)
    fun injectController(navigationBottomBar: NavigationBottomBarPresenter)
}
