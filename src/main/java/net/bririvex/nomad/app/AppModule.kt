/*
 * Dagger module that binds the BririvexApp it is given as the singleton Application.
 */
package net.bririvex.nomad.app

import android.app.Application
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(val application: BririvexApp) {

    @Provides
    @Singleton
    fun provideApplication(): Application {
        return application
    }
}
