/*
 * Closed set of screen states: screens without parameters are singleton objects, while system
 * screens carry the data they show.
 */
package com.example.kiotodocumentos

sealed class Screen {
    object Splash : Screen()
    object Welcome : Screen()
    object Login : Screen()
    object AdminSelection : Screen()
    object AdminPanel : Screen()
    object Register : Screen()
    object RecoverAccount : Screen()
    object Order : Screen()
    
    // Pantallas de sistema
    data class UpdateRequired(val message: String, val apkUrl: String) : Screen()
    /**
     * Holds the block reason, so two instances with equal reasons compare equal.
     */
    data class SecurityBlocked(val reason: String) : Screen()
    object NoConnection : Screen()
}
